/*
 * Holds one paint colour's name, code, fandeck, stripe, LRV, Lab and CMYK values, and moves them
 * between a content-provider row, ContentValues and an object stream. load reads a single row at a
 * URI into a new instance, and getContentValues puts the same columns back under the same keys.
 * writeObject and readObject encode a subset of the fields in one fixed order, so the two must
 * change together.
 */
package com.evvotec.android.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.database.common.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PaletteColor implements Serializable {

	public static final long serialVersionUID = 4938138037246696422L;

	/**
	 * id, colorId and pallateId are not filled by load, not put by getContentValues and not
	 * streamed.
	 */
	public int id = 0;
	public int rgb;
	public String name;
	public String code;
	public String stripe;
	public String fandeck;
	public int fandeckId;
	public String lrv;
	public Float labL;
	public Float labA;
	public Float labB;
	public Float cmykC;
	public Float cmykM;
	public Float cmykY;
	public Float cmykK;
	public String custom;
	public int colorId;
	public int pallateId;
	/**
	 * Marked transient, so default Java serialisation skips it; load sets it to the queried URI.
	 */
	public transient Uri uri;
	
    /**
     * Returns null when the query yields no cursor, or the cursor is closed or empty. Otherwise
     * only the first row is read.
     */
    public static PaletteColor load(Context context, Uri colorsUri){
    	String[] projection = {
    		"color_name", 
    		"color_code",
    		"rgb",
    		"lrv",
    		"lab_l",
    		"lab_a",
    		"lab_b",
    		"cmyk_c",
    		"cmyk_m",
    		"cmyk_y",
    		"cmyk_k",
    		"fandeckId",
    		"fandeckName",
    		"stripeName",
    		"custom"                  
    	};
    	
    	// Declared outside the try so that finally can close the cursor and the method can return
    	// color.
    	Cursor c = null;
    	PaletteColor color = null;
		try {
			c = context.getContentResolver().query(colorsUri, projection, null, null, null);
			if(c != null){
	        	if (!c.isClosed() && c.moveToFirst()) {
			        color = new PaletteColor();
			        color.uri = colorsUri;
	        		// Column indices here follow the order of the projection array, so adding or
	        		// reordering a column means changing both.
	        		color.setName(c.getString(0));
	        		color.setCode(c.getString(1));
	        		color.setRGB(c.getInt(2));         
	        		color.setLRV(c.getString(3));
	        		color.setLAB_L(Utils.getFloatColumn(c, 4)); 
	        		color.setLAB_A(Utils.getFloatColumn(c, 5)); 
	        		color.setLAB_B(Utils.getFloatColumn(c, 6)); 
	        		color.setCMYK_C(Utils.getFloatColumn(c, 7));                
	        		color.setCMYK_M(Utils.getFloatColumn(c, 8));  
	        		color.setCMYK_Y(Utils.getFloatColumn(c, 9));  
	        		color.setCMYK_K(Utils.getFloatColumn(c, 10));                 
	        		color.setFandeckId(c.getInt(11));
	        		color.setFandeck(c.getString(12));
	        		color.setStripe(c.getString(13));
	        		color.setCustom(c.getString(14));
	        	}
			}
        }catch(Exception ex){
			// Failures are logged and reported to Crashlytics, not rethrown. Callers get null, or
			// a partly filled instance if the failure comes after the object is created.
			Log.i("SpaApp", "PaletteColor load Exception " + ex, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }finally {
			// Closes the cursor on every path, including after an exception.
			if(c != null){
				if(!c.isClosed())
					c.close();
			}
        }		
		return color;
    }
     	
    /**
     * Uses the same column names that load queries, so the two lists must stay in step.
     */
    public ContentValues getContentValues(){
    	ContentValues cv = new ContentValues();
		cv.put("color_code", 	code);	
		cv.put("color_name", 	name);
		cv.put("rgb", 	rgb);	
		cv.put("lrv", 	lrv);	
		cv.put("lab_l", labL);
		cv.put("lab_a", labA);
		cv.put("lab_b", labB);
		cv.put("cmyk_c", cmykC);	
		cv.put("cmyk_m", cmykM);	
		cv.put("cmyk_y", cmykY);	
		cv.put("cmyk_k", cmykK);	
		cv.put("fandeckId", fandeckId);	
		cv.put("fandeckName", fandeck);	
		cv.put("stripeName", stripe);	
		cv.put("custom", custom);	
		return cv;
    }

    public Uri getUri(){
    	return uri;
    }
    
	public int getRGB() {
		return rgb;
	}
	public void setRGB(int rgb) {
		this.rgb = rgb;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getStripe() {
		return stripe;
	}
	public void setStripe(String stripe) {
		this.stripe = stripe;
	}
	public String getFandeck() {
		return fandeck;
	}
	public void setFandeck(String fandeck) {
		this.fandeck = fandeck;
	}
	public int getFandeckId() {
		return fandeckId;
	}
	public void setFandeckId(int fandeckId) {
		this.fandeckId = fandeckId;
	}
	public String getLRV() {
		return lrv;
	}
	public void setLRV(String lrv) {
		this.lrv = lrv;
	}
	public Float getLAB_L() {
		return labL;
	}
	public void setLAB_L(Float labL) {
		this.labL = labL;
	}
	public Float getLAB_A() {
		return labA;
	}
	public void setLAB_A(Float labA) {
		this.labA = labA;
	}
	public Float getLAB_B() {
		return labB;
	}
	public void setLAB_B(Float labB) {
		this.labB = labB;
	}
	public Float getCMYK_C() {
		return cmykC;
	}
	public void setCMYK_C(Float cmykC) {
		this.cmykC = cmykC;
	}
	public Float getCMYK_M() {
		return cmykM;
	}
	public void setCMYK_M(Float cmykM) {
		this.cmykM = cmykM;
	}
	public Float getCMYK_Y() {
		return cmykY;
	}
	public void setCMYK_Y(Float cmykY) {
		this.cmykY = cmykY;
	}
	public Float getCMYK_K() {
		return cmykK;
	}
	public void setCMYK_K(Float cmykK) {
		this.cmykK = cmykK;
	}
	public String getCustom() {
		return custom;
	}
	public void setCustom(String custom) {
		this.custom = custom;
	}
	 
	/**
	 * Writes rgb and fandeckId as ints and the rest as objects, in this order. The fandeck name is
	 * not written.
	 */
	public void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(rgb);
		stream.writeObject(name);	
		stream.writeObject(code);	
		stream.writeObject(stripe);	
		stream.writeInt(fandeckId);	
		stream.writeObject(lrv);	
		stream.writeObject(labL);	
		stream.writeObject(labA);	
		stream.writeObject(labB);	
		stream.writeObject(cmykC);	
		stream.writeObject(cmykM);	
		stream.writeObject(cmykY);	
		stream.writeObject(cmykK);	
		stream.writeObject(custom);	
	}
	
	/**
	 * Reads fields back in the exact order writeObject wrote them. Any mismatch can make a cast
	 * fail or put values into the wrong fields.
	 */
	public void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		rgb = stream.readInt();
		name = (String)stream.readObject();
		code = (String)stream.readObject();
		stripe = (String)stream.readObject();
		fandeckId = stream.readInt();
		lrv = (String)stream.readObject();	
		labL = (Float)stream.readObject();	
		labA = (Float)stream.readObject();	
		labB = (Float)stream.readObject();	
		cmykC = (Float)stream.readObject();	
		cmykM = (Float)stream.readObject();	
		cmykY = (Float)stream.readObject();	
		cmykK = (Float)stream.readObject();	
		custom = (String)stream.readObject();
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
