/*
 * Converts colours between CIE XYZ, Lab, LCh, Luv, linear RGB, sRGB and CMYK, and scores the
 * difference between two Lab colours with the ΔE76, ΔE94, CMC and ΔE2000 formulas. XYZ moves
 * between white points through a Bradford matrix built on each call, and every RGB and CMYK path
 * passes through that adaptation. Raw sensor readings become XYZ in one of two ways: a ten-term
 * second-order polynomial whose coefficients arrive as little-endian doubles, or spectral samples
 * weighted by observer tables picked by index. The CMYK conversions read their curve and grid
 * tables from raw resources on every call and interpolate linearly in them. All members are
 * static, and no state is shared between calls.
 */
package com.zenvetra.nixsensor_lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ColorUtils {
	/**
	 * These three factors multiply the divisors in deltaE94; with the value 1 they leave each term
	 * unchanged.
	 */
	private static final double DELTA_E_KL_DEFAULT = 1;
	private static final double DELTA_E_KC_DEFAULT = 1;
	private static final double DELTA_E_KH_DEFAULT = 1;
	/**
	 * deltaE94G and deltaE94T pass each triple as k_L, k_C, k_H in that order, so K1 becomes k_C
	 * and K2 becomes k_H.
	 */
	private static final double DELTA_E94_KL_GRAPHICS = 1;
	private static final double DELTA_E94_K1_GRAPHICS = 0.045;
	private static final double DELTA_E94_K2_GRAPHICS = 0.015;
	private static final double DELTA_E94_KL_TEXTILES = 2;
	private static final double DELTA_E94_K1_TEXTILES = 0.048;
	private static final double DELTA_E94_K2_TEXTILES = 0.014;

	/**
	 * This is the threshold on a normalized ratio that chooses between the cube-root branch and
	 * the linear branch, about 0.008856.
	 */
	private static final double eps=216/24389.0; // 6^3/29^3
	/**
	 * This is the slope of the linear branch, about 903.3. Because 116·eps^(1/3) − 16 = 24 − 16 =
	 * 8 and kappa·eps = 8, both branches meet at L = 8, which is the cutoff that labToXyz and
	 * luvToXyz test.
	 */
	private static final double kappa=24389/27.0; // 29^3/3^3

	/**
	 * Builds the full 3×3 Bradford matrix for this pair of whites on every call, then applies it.
	 * Both whites are XYZ triples. If origWp equals destWp, the result equals the input up to
	 * rounding.
	 */
	public static double[] adaptXyz(double[] xyz, double[] origWp, double[] destWp) {
		double[][] bfmat=bradfordTransform(origWp, destWp);
		return matrixVectorProduct(bfmat,xyz);
	}

	/**
	 * Maps both whites through the fixed Bradford matrix M and puts the ratio dst/src of each
	 * component on a diagonal D. It then returns M⁻¹·D·M. A zero component in eSrc makes that
	 * ratio infinite or NaN.
	 */
	public static double[][] bradfordTransform(double[] wSrc, double[] wDst) {
		double[][] mBrdfrd = {{0.8951, 0.2664, -0.1614},
				{-0.7502, 1.7135, 0.0367},
				{0.0389, -0.0685, 1.0296}};
		// Only the diagonal is filled below; the off-diagonal zeros keep the per-channel scaling
		// independent.
		double[][] temp = (new double[][] {{0,0,0},{0,0,0},{0,0,0}});
		double[] eSrc = matrixVectorProduct(mBrdfrd, wSrc);
		double[] eDst = matrixVectorProduct(mBrdfrd, wDst);

		for (int i=0; i<3; i++) {
			temp[i][i] = eDst[i]/eSrc[i];
		}

		return matrixMultiply3x3(
				matrixMultiply3x3(matrixInvert3x3(mBrdfrd), temp),mBrdfrd
		);
	}

	/**
	 * Clamps each component into [0, white[i]] in place and returns the same array, so the
	 * caller's array is changed. Example: {-0.1, 0.5, 1.2} with white {0.95, 1, 1.09} becomes {0,
	 * 0.5, 1.09}.
	 */
	public static double[] clipXyz(double[] xyz, double[] white) {
		for (int i=0; i<3; i++) {
			xyz[i] = (xyz[i]<0) ? 0 : ((xyz[i]>white[i]) ? white[i] : xyz[i]);
		}
		return xyz;
	}

	/**
	 * Both tables are read from resources again on every call. The table overload never reads the
	 * null matrix or the null output curve it is given here.
	 */
	public static double[] cmykToXyz(Context context, double[] cmyk, double[] dst_white, Boolean black) {
		int input_curve[][] = getA2B1InputCurves(context);
		int CLUT[][] = getA2B1CLUT(context);

		return cmykToXyz(cmyk, dst_white, black, null, input_curve, CLUT, null);
	}

	/**
	 * Computes each colour's chroma and a factor g from the mean chroma, which stretches a* before
	 * the chromas C1_pie and C2_pie and the hues are taken. Hues are in radians in [0, 2π).
	 * delta_L holds the mean of the two L values and is used only in S_L, while del_L holds their
	 * difference. kl, kc and kh are fixed at 1.
	 */
	public static double deltaE00(double[] lab1, double[] lab2) {
		double del_L, c_bar, c1, c2;
		double h1, h2, delta_h, del_H;
		double delta_L, del_C;
		double a = lab1[1], a_pie, b = lab1[2], b_pie;
		double c_bar_pie, c_bar_pie_7, T = 0;
		double h_bar, C1_pie, C2_pie;
		double g;

		delta_L = (lab1[0] + lab2[0])/2.0;

		c1 = Math.sqrt( Math.pow(lab1[1],2) + Math.pow(lab1[2],2) );
		c2 = Math.sqrt( Math.pow(lab2[1],2) + Math.pow(lab2[2],2) );

		c_bar = ( c1 + c2) / 2.0 ;

		c_bar_pie_7 = Math.pow(c_bar, 7);

		g = 0.5 * ( 1 - Math.sqrt(c_bar_pie_7/ (c_bar_pie_7 + Math.pow(25, 7)) )  );

		a_pie = (1+g)*a;

		b_pie = b;

		C1_pie = Math.sqrt( Math.pow(a_pie,2) + Math.pow(b_pie,2) );

		// a_pie is reused here for the second colour's stretched a*. The h2 line below reads this
		// value, so the order of these lines matters.
		a_pie = (1+g)*lab2[1];

		b_pie = lab2[2];

		C2_pie = Math.sqrt( Math.pow(a_pie,2) + Math.pow(b_pie,2) );

		c_bar_pie = ( C1_pie + C2_pie )/2.0;

		h1 = Math.atan2(lab1[2], (1+g)*a);
		if( h1 < 0 ) h1 += (2 * Math.PI);

		h2 = Math.atan2(lab2[2], a_pie);
		if( h2 < 0 ) h2 += (2 * Math.PI);

		// When the two hues are more than π apart, delta_h is wrapped back by a full turn.
		// Example: h1 = 350° and h2 = 10° give delta_h = −340°; since h2 ≤ h1, 360° is added,
		// giving 20°.
		if( Math.abs(h1-h2) >  Math.PI ){
			h_bar = ( h1+h2)/2.0 + Math.PI;
			delta_h = h2 - h1;

			if( h2 <= h1 ) delta_h += (2 * Math.PI);
			else delta_h -= (2 * Math.PI);

		}else{
			h_bar = ( h1+h2)/2.0 ;
			delta_h = h2 - h1;
		}

		// T is the hue-dependent weight that scales S_H. It uses the mean hue h_bar in radians,
		// with its offsets converted from degrees.
		T = 1 - .17 * Math.cos ( h_bar - degToRad(30) ) + .24 * Math.cos (2*h_bar) +
				.32 * Math.cos ( 3*h_bar + degToRad(6) ) - .2 * Math.cos ( 4*h_bar - degToRad(63) );

		del_L = lab2[0] - lab1[0];
		del_C = C2_pie - C1_pie;
		// The hue difference is turned into a chroma-scaled length, 2·√(C1'·C2')·sin(Δh/2). It is
		// zero whenever either chroma is zero.
		del_H = 2*Math.sqrt(C1_pie*C2_pie)*Math.sin(delta_h/2.0);

		// R_T rotates the chroma and hue terms against each other. The exponent converts h_bar to
		// degrees, so the Gaussian peaks when h_bar is 275°.
		double R_T = -2*Math.sqrt( Math.pow(c_bar_pie,7) /(Math.pow(c_bar_pie,7) + Math.pow(25, 7)) )*
				Math.sin(degToRad(60) * Math.exp(-(Math.pow(radToDeg(h_bar) - 275 ,2) /  Math.pow(25, 2))));

		// S_L is 1 when the mean L is exactly 50 and grows as the mean moves away from 50.
		double S_L = 1 + ( .015 * Math.pow( (delta_L - 50) , 2)) / Math.sqrt(20+ Math.pow( (delta_L - 50),2));
		double S_C = 1 + .045 *  c_bar_pie;
		double S_H = 1 + .015 *  c_bar_pie * T;
		double kl=1,kc=1,kh=1;

		del_L = del_L /(kl*S_L);
		del_C = del_C /(kc*S_C);
		del_H = del_H /(kh*S_H);

		// The R_T·ΔC·ΔH cross term is the only part that mixes components; without it the result
		// is a weighted Euclidean distance.
		double DE00 = Math.sqrt(  Math.pow(del_L,2) +  Math.pow(del_C,2) +  Math.pow(del_H,2) + R_T *(del_C)*(del_H)  );

		return DE00;
	}

	/**
	 * Plain Euclidean distance over L, a and b. Example: (50, 0, 0) against (53, 4, 0) gives √(9 +
	 * 16) = 5.
	 */
	public static double deltaE76(double[] lab1, double[] lab2) {
		double dst = 0;
		for (int i=0; i<3; i++) {
			dst += Math.pow((lab2[i] - lab1[i]),2);
		}
		dst = Math.sqrt(dst);
		return dst;
	}

	/**
	 * sc and sh use only the first colour's chroma, so swapping lab1 and lab2 can change the
	 * result. Lightness is divided only by k_L. Example: (50, 0, 0) against (50, 3, 4) gives c1 =
	 * 0, deltaC = −5 and deltaH = 9 + 16 − 25 = 0, so the result is 5.
	 */
	public static double deltaE94(double[] lab1, double[] lab2, double k_L,
								  double k_C, double k_H) {
		double deltaL = lab1[0] - lab2[0];
		double deltaA = lab1[1] - lab2[1];
		double deltaB = lab1[2] - lab2[2];
		double c1 = Math.sqrt(Math.pow(lab1[1], 2) + Math.pow(lab1[2], 2));
		double c2 = Math.sqrt(Math.pow(lab2[1], 2) + Math.pow(lab2[2], 2));
		double deltaC = c1 - c2;
		// squared hue difference
		double deltaH = Math.pow(deltaA, 2) + Math.pow(deltaB, 2)
				- Math.pow(deltaC, 2);
		double sc = 1 + k_C * c1;
		double sh = 1 + k_H * c1;
		deltaL /= (k_L * DELTA_E_KL_DEFAULT);
		deltaC /= (sc * DELTA_E_KC_DEFAULT);
		// deltaH is already squared, so it is divided by sh squared and added below without
		// squaring it again.
		deltaH /= Math.pow(sh * DELTA_E_KH_DEFAULT, 2);
		return Math.sqrt(Math.pow(deltaL,2)+Math.pow(deltaC,2)+deltaH);
	}

	/**
	 * Graphics weights: k_L = 1, k_C = 0.045, k_H = 0.015.
	 */
	public static double deltaE94G(double[] lab1, double[] lab2) {
		return ColorUtils.deltaE94(lab1, lab2, DELTA_E94_KL_GRAPHICS,
				DELTA_E94_K1_GRAPHICS, DELTA_E94_K2_GRAPHICS);
	}

	/**
	 * Textile weights: k_L = 2 halves the lightness term before it is squared.
	 */
	public static double deltaE94T(double[] lab1, double[] lab2) {
		return ColorUtils.deltaE94(lab1, lab2, DELTA_E94_KL_TEXTILES,
				DELTA_E94_K1_TEXTILES, DELTA_E94_K2_TEXTILES);
	}

	/**
	 * l and c divide the lightness and chroma terms. SL, SC and SH depend only on the first
	 * colour's L, chroma and hue, so the argument order matters.
	 */
	public static double deltaECmc(double[] lab1, double[] lab2, double l, double c) {
		double deltaL = lab1[0] - lab2[0];
		double deltaA = lab1[1] - lab2[1];
		double deltaB = lab1[2] - lab2[2];
		double c1 = Math.sqrt(Math.pow(lab1[1], 2) + Math.pow(lab1[2], 2));
		double c2 = Math.sqrt(Math.pow(lab2[1], 2) + Math.pow(lab2[2], 2));
		double deltaC = c1 - c2;
		double deltaH = Math.pow(deltaA, 2) + Math.pow(deltaB, 2)
				- Math.pow(deltaC, 2);
		double h1 = Math.atan2(lab1[2], lab1[1]);
		// Moves negative atan2 results into [0, 2π) so that the hue range test below compares like
		// with like.
		if (!(h1 >= 0)) {
			h1 += 2*Math.PI;
		}
		// F is 0 when c1 is 0, which makes SH equal SC. F rises toward 1 as the chroma grows.
		double F = Math.sqrt(Math.pow(c1, 4) / (Math.pow(c1, 4) + 1900.0));
		double T;
		// Hues from 164° through 345° inclusive take the first weighting; all others, including
		// hues that wrap past 0°, take the second.
		if ((h1 >= degToRad(164)) && (h1 <= degToRad(345))) {
			T = 0.56 + Math.abs(0.2 * Math.cos(h1 + degToRad(168)));
		} else {
			T = 0.36 + Math.abs(0.4 * Math.cos(h1 + degToRad(35)));
		}
		double SL, SC, SH;
		// Below L = 16 a constant 0.511 replaces the rational formula. Example: L = 10 gives SL =
		// 0.511.
		if (lab1[0] < 16) {
			SL = 0.511;
		} else {
			SL = (0.040975 * lab1[0]) / (1 + 0.01765 * lab1[0]);
		}
		SC = ((0.0638 * c1) / (1 + 0.0131 * c1)) + 0.638;
		SH = SC * (F * T + 1 - F);

		return Math.sqrt(Math.pow(deltaL / (l * SL), 2)
				+ Math.pow(deltaC / (c * SC), 2) + (deltaH / Math.pow(SH, 2)));
	}

	/**
	 * Fills one row per text line by splitting on single spaces, skipping token 0 and parsing
	 * tokens 1 to 3 as ints. The table has 9⁴ = 6561 rows. A file with fewer lines leaves zero
	 * rows, and one with more lines throws ArrayIndexOutOfBoundsException. An IOException is
	 * printed and the partly filled table is returned.
	 */
	private static int[][] getA2B1CLUT(Context context) {
		int[][] CLUT = new int[9*9*9*9][3];
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.a2b1_clut);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			int i=0;
			while ((line = reader.readLine()) != null) {
				String[] arr  = line.split(" ");
				CLUT[i][0] = Integer.parseInt(arr[1]);
				CLUT[i][1] = Integer.parseInt(arr[2]);
				CLUT[i][2] = Integer.parseInt(arr[3]);
				i++;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return CLUT;
	}

	/**
	 * There are 256 rows, and tokens 1 to 4 give one curve for each CMYK input channel. Rows the
	 * file does not reach stay zero.
	 */
	private static int[][] getA2B1InputCurves(Context context) {
		int[][] input_curves = new int[256][4];
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.a2b1_input_curves);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			int i=0;
			while ((line = reader.readLine()) != null) {
				String[] arr  = line.split(" ");
				input_curves[i][0] = Integer.parseInt(arr[1]);
				input_curves[i][1] = Integer.parseInt(arr[2]);
				input_curves[i][2] = Integer.parseInt(arr[3]);
				input_curves[i][3] = Integer.parseInt(arr[4]);
				i++;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return input_curves;
	}

	/**
	 * There are 33³ = 35937 rows, and tokens 1 to 4 give four output values for each grid node.
	 */
	private static int[][] getB2A1CLUT(Context context) {
		int[][] CLUT = new int[33*33*33][4];
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.b2a1_clut);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			int i=0;
			while ((line = reader.readLine()) != null) {
				String[] arr  = line.split(" ");
				CLUT[i][0] = Integer.parseInt(arr[1]);
				CLUT[i][1] = Integer.parseInt(arr[2]);
				CLUT[i][2] = Integer.parseInt(arr[3]);
				CLUT[i][3] = Integer.parseInt(arr[4]);
				i++;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return CLUT;
	}

	/**
	 * There are 256 rows with three curves, one for each scaled Lab input channel.
	 */
	private static int[][] getB2A1InputCurves(Context context) {
		int[][] input_curves = new int[256][3];
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.b2a1_input_curves);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			int i=0;
			while ((line = reader.readLine()) != null) {
				String[] arr  = line.split(" ");
				input_curves[i][0] = Integer.parseInt(arr[1]);
				input_curves[i][1] = Integer.parseInt(arr[2]);
				input_curves[i][2] = Integer.parseInt(arr[3]);
				i++;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return input_curves;
	}

	/**
	 * There are 256 rows with four curves, one for each CMYK output channel.
	 */
	private static int[][] getB2A1OutputCurves(Context context) {
		int[][] output_curves = new int[256][4];
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.b2a1_output_curves);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			int i=0;
			while ((line = reader.readLine()) != null) {
				String[] arr  = line.split(" ");
				output_curves[i][0] = Integer.parseInt(arr[1]);
				output_curves[i][1] = Integer.parseInt(arr[2]);
				output_curves[i][2] = Integer.parseInt(arr[3]);
				output_curves[i][3] = Integer.parseInt(arr[4]);
				i++;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return output_curves;
	}

	/**
	 * atan2 returns a value in (−π, π], negative hues are shifted up by 2π, and the hue is
	 * returned in degrees. Example: (50, 0, −10) gives C = 10 and hue 270°.
	 */
	public static double[] labToLch(double[]lab) {
		double lch[] = new double[3];

		lch[0] = lab[0];
		lch[1] = Math.sqrt(Math.pow(lab[1],2)+Math.pow(lab[2],2));
		lch[2] = Math.atan2(lab[2],lab[1]);
		if (lch[2] < 0) {
			lch[2] += 2*Math.PI;
		} else if (lch[2] >= 2*Math.PI) {
			lch[2] -= 2*Math.PI;
		}
		lch[2] = radToDeg(lch[2]);

		return lch;
	}

	/**
	 * Expects the hue in degrees, as labToLch produces.
	 */
	public static double[] lchToLab(double[] lch) {
		double lab[] = new double[3];
		double h = degToRad(lch[2]);
		lab[0] = lch[0];
		lab[1] = lch[1]*Math.cos(h);
		lab[2] = lch[1]*Math.sin(h);
		return lab;
	}

	/**
	 * Applies the same polar conversion to u and v that lchToLab applies to a and b.
	 */
	public static double[] lchToLuv(double[] l) {
		return lchToLab(l);
	}

	public static double[] luvToLch(double[] l) {
		return labToLch(l);
	}

	/**
	 * Fills inv with the transposed cofactors (the adjugate), so inv[i][0] holds the cofactor of
	 * m[0][i]. The determinant is the expansion along the first row of m. There is no singularity
	 * check, so a determinant of 0 yields infinities or NaN.
	 */
	public static double[][] matrixInvert3x3(double[][] m) {
		double inv[][] = new double[3][3];
		inv[0][0] = (m[1][1]*m[2][2] - m[1][2]*m[2][1]);
		inv[1][0] = -(m[1][0]*m[2][2] - m[1][2]*m[2][0]);
		inv[2][0] = (m[1][0]*m[2][1] - m[1][1]*m[2][0]);
		inv[0][1] = -(m[0][1]*m[2][2] - m[0][2]*m[2][1]);
		inv[1][1] = (m[0][0]*m[2][2] - m[0][2]*m[2][0]);
		inv[2][1] = -(m[0][0]*m[2][1] - m[0][1]*m[2][0]);
		inv[0][2] = (m[0][1]*m[1][2] - m[0][2]*m[1][1]);
		inv[1][2] = -(m[0][0]*m[1][2] - m[0][2]*m[1][0]);
		inv[2][2] = (m[0][0]*m[1][1] - m[0][1]*m[1][0]);

		double det = ((m[0][0]*inv[0][0]) + (m[0][1]*inv[1][0]) + (m[0][2]*inv[2][0]));

		for (int i=0; i<3; i++) {
			for (int j=0; j<3; j++) {
				inv[i][j] = inv[i][j]/det;
			}
		}

		return inv;
	}

	/**
	 * Writes into a fresh array, so the same matrix can be passed as both m1 and m2.
	 */
	public static double[][] matrixMultiply3x3(double[][] m1, double[][] m2) {
		double mul[][] = new double[3][3];
		for (int i=0; i<3; i++) {
			for (int j=0; j<3; j++) {
				mul[i][j] = 0;
				for (int k=0; k<3; k++) {
					mul[i][j] += m1[i][k]*m2[k][j];
				}
			}
		}
		return mul;
	}

	/**
	 * The result has v.length entries, and only the column count is checked. Rows of m beyond
	 * v.length are ignored, and fewer rows throw ArrayIndexOutOfBoundsException.
	 */
	public static double[] matrixVectorProduct(double[][] m, double[] v) {
		double[] mul = new double[v.length];
		if (m[0].length != v.length) {
			throw new IllegalArgumentException("v length must match number of columns in m!");
		}
		for (int i=0; i<v.length; i++) {
			mul[i] = 0;
			for (int j=0; j<v.length; j++) {
				mul[i] += m[i][j]*v[j];
			}
		}
		return mul;
	}

	/**
	 * Each xy chromaticity becomes an XYZ column with Y = 1: (x/y, 1, (1−x−y)/y). The white is
	 * converted the same way. Solving a·sv = white gives the per-primary scales, so RGB (1, 1, 1)
	 * maps to that white with Y = 1. A y of 0 in any input divides by zero.
	 */
	public static double[][] rgbMatrix(double[] r, double[] g, double[] b, double[] w) {
		double[][] m = new double[3][3];
		double[][] a = new double[3][3];
		double[] xyz = new double[3];

		a[0][0] = r[0]/r[1];
		a[1][0] = 1;
		a[2][0] = (1-r[0]-r[1])/r[1];

		a[0][1] = g[0]/g[1];
		a[1][1] = 1;
		a[2][1] = (1-g[0]-g[1])/g[1];

		a[0][2] = b[0]/b[1];
		a[1][2] = 1;
		a[2][2] = (1-b[0]-b[1])/b[1];

		xyz[0] = w[0]/w[1];
		xyz[1] = 1;
		xyz[2] = (1-w[0]-w[1])/w[1];

		double[] sv = matrixVectorProduct(matrixInvert3x3(a), xyz);

		for (int i=0; i<3; i++) {
			for (int j=0; j<3; j++) {
				m[i][j] = sv[j]*a[i][j];
			}
		}
		return m;
	}

	/**
	 * A cie_degree of 0 to 17 picks a weight triple, and any other value returns zeros. Each array
	 * must hold at least 43 weights. When the samples are 10 apart, weight i lines up with the
	 * sample for wavelength 360 + 10i. Indices outside the array clamp to the first or last
	 * sample. Example: wl[0] = 400 gives stepwl = −4, so weights 0 to 4 all read spectral[0] and
	 * weight 5 reads spectral[1].
	 */
	public static double[] spectral10ToXyz(short wl[], float spectral[], int cie_degree) {
		double[] obs_x;
		double[] obs_y;
		double[] obs_z;
		switch (cie_degree) {
			case 0:
				obs_x=Spectral10Data.xWeights0;
				obs_y=Spectral10Data.yWeights0;
				obs_z=Spectral10Data.zWeights0;
				break;
			case 1:
				obs_x=Spectral10Data.xWeights1;
				obs_y=Spectral10Data.yWeights1;
				obs_z=Spectral10Data.zWeights1;
				break;
			case 2:
				obs_x=Spectral10Data.xWeights2;
				obs_y=Spectral10Data.yWeights2;
				obs_z=Spectral10Data.zWeights2;
				break;
			case 3:
				obs_x=Spectral10Data.xWeights3;
				obs_y=Spectral10Data.yWeights3;
				obs_z=Spectral10Data.zWeights3;
				break;
			case 4:
				obs_x=Spectral10Data.xWeights4;
				obs_y=Spectral10Data.yWeights4;
				obs_z=Spectral10Data.zWeights4;
				break;
			case 5:
				obs_x=Spectral10Data.xWeights5;
				obs_y=Spectral10Data.yWeights5;
				obs_z=Spectral10Data.zWeights5;
				break;
			case 6:
				obs_x=Spectral10Data.xWeights6;
				obs_y=Spectral10Data.yWeights6;
				obs_z=Spectral10Data.zWeights6;
				break;
			case 7:
				obs_x=Spectral10Data.xWeights7;
				obs_y=Spectral10Data.yWeights7;
				obs_z=Spectral10Data.zWeights7;
				break;
			case 8:
				obs_x=Spectral10Data.xWeights8;
				obs_y=Spectral10Data.yWeights8;
				obs_z=Spectral10Data.zWeights8;
				break;
			case 9:
				obs_x=Spectral10Data.xWeights9;
				obs_y=Spectral10Data.yWeights9;
				obs_z=Spectral10Data.zWeights9;
				break;
			case 10:
				obs_x=Spectral10Data.xWeights10;
				obs_y=Spectral10Data.yWeights10;
				obs_z=Spectral10Data.zWeights10;
				break;
			case 11:
				obs_x=Spectral10Data.xWeights11;
				obs_y=Spectral10Data.yWeights11;
				obs_z=Spectral10Data.zWeights11;
				break;
			case 12:
				obs_x=Spectral10Data.xWeights12;
				obs_y=Spectral10Data.yWeights12;
				obs_z=Spectral10Data.zWeights12;
				break;
			case 13:
				obs_x=Spectral10Data.xWeights13;
				obs_y=Spectral10Data.yWeights13;
				obs_z=Spectral10Data.zWeights13;
				break;
			case 14:
				obs_x=Spectral10Data.xWeights14;
				obs_y=Spectral10Data.yWeights14;
				obs_z=Spectral10Data.zWeights14;
				break;
            case 15:
                obs_x=Spectral10Data.xWeights15;
                obs_y=Spectral10Data.yWeights15;
                obs_z=Spectral10Data.zWeights15;
                break;
            case 16:
                obs_x=Spectral10Data.xWeights16;
                obs_y=Spectral10Data.yWeights16;
                obs_z=Spectral10Data.zWeights16;
                break;
            case 17:
                obs_x=Spectral10Data.xWeights17;
                obs_y=Spectral10Data.yWeights17;
                obs_z=Spectral10Data.zWeights17;
                break;
			default:
				return new double[]{0,0,0};
		}

		// Integer division truncates toward zero, so a wl[0] that differs from 360 by a value that
		// is not a multiple of 10 shifts the alignment.
		int stepwl = (360-wl[0])/10;
		double[] xyz = new double[]{0,0,0};
		for (int i=0; i<43; i++) {
			int widx = i+stepwl;
			widx = (widx<0) ? 0 : ((widx>(wl.length-1)) ? (wl.length-1) : widx);
			xyz[0] += obs_x[i]*spectral[widx];
			xyz[1] += obs_y[i]*spectral[widx];
			xyz[2] += obs_z[i]*spectral[widx];
		}
		// The weighted sums are divided by 100 to give the returned scale.
		for (int i=0; i<3; i++) {
			xyz[i] = xyz[i]/100.0;
		}
		return xyz;
	}

	/**
	 * Uses the same table selection as spectral10ToXyz, but each channel value i is weighted
	 * directly by weight i. Both spectral and every weight array must hold at least eight entries.
	 */
	public static double[] spectral8ChToXyz(float spectral[], int cie_degree) {
		double[] obs_x;
		double[] obs_y;
		double[] obs_z;

		switch (cie_degree) {
			case 0:
				obs_x=Spectral8ChData.xWeights0;
				obs_y=Spectral8ChData.yWeights0;
				obs_z=Spectral8ChData.zWeights0;
				break;
			case 1:
				obs_x=Spectral8ChData.xWeights1;
				obs_y=Spectral8ChData.yWeights1;
				obs_z=Spectral8ChData.zWeights1;
				break;
			case 2:
				obs_x=Spectral8ChData.xWeights2;
				obs_y=Spectral8ChData.yWeights2;
				obs_z=Spectral8ChData.zWeights2;
				break;
			case 3:
				obs_x=Spectral8ChData.xWeights3;
				obs_y=Spectral8ChData.yWeights3;
				obs_z=Spectral8ChData.zWeights3;
				break;
			case 4:
				obs_x=Spectral8ChData.xWeights4;
				obs_y=Spectral8ChData.yWeights4;
				obs_z=Spectral8ChData.zWeights4;
				break;
			case 5:
				obs_x=Spectral8ChData.xWeights5;
				obs_y=Spectral8ChData.yWeights5;
				obs_z=Spectral8ChData.zWeights5;
				break;
			case 6:
				obs_x=Spectral8ChData.xWeights6;
				obs_y=Spectral8ChData.yWeights6;
				obs_z=Spectral8ChData.zWeights6;
				break;
			case 7:
				obs_x=Spectral8ChData.xWeights7;
				obs_y=Spectral8ChData.yWeights7;
				obs_z=Spectral8ChData.zWeights7;
				break;
			case 8:
				obs_x=Spectral8ChData.xWeights8;
				obs_y=Spectral8ChData.yWeights8;
				obs_z=Spectral8ChData.zWeights8;
				break;
			case 9:
				obs_x=Spectral8ChData.xWeights9;
				obs_y=Spectral8ChData.yWeights9;
				obs_z=Spectral8ChData.zWeights9;
				break;
			case 10:
				obs_x=Spectral8ChData.xWeights10;
				obs_y=Spectral8ChData.yWeights10;
				obs_z=Spectral8ChData.zWeights10;
				break;
			case 11:
				obs_x=Spectral8ChData.xWeights11;
				obs_y=Spectral8ChData.yWeights11;
				obs_z=Spectral8ChData.zWeights11;
				break;
			case 12:
				obs_x=Spectral8ChData.xWeights12;
				obs_y=Spectral8ChData.yWeights12;
				obs_z=Spectral8ChData.zWeights12;
				break;
			case 13:
				obs_x=Spectral8ChData.xWeights13;
				obs_y=Spectral8ChData.yWeights13;
				obs_z=Spectral8ChData.zWeights13;
				break;
			case 14:
				obs_x=Spectral8ChData.xWeights14;
				obs_y=Spectral8ChData.yWeights14;
				obs_z=Spectral8ChData.zWeights14;
				break;
			case 15:
				obs_x=Spectral8ChData.xWeights15;
				obs_y=Spectral8ChData.yWeights15;
				obs_z=Spectral8ChData.zWeights15;
				break;
			case 16:
				obs_x=Spectral8ChData.xWeights16;
				obs_y=Spectral8ChData.yWeights16;
				obs_z=Spectral8ChData.zWeights16;
				break;
			case 17:
				obs_x=Spectral8ChData.xWeights17;
				obs_y=Spectral8ChData.yWeights17;
				obs_z=Spectral8ChData.zWeights17;
				break;
			default:
				return new double[]{0,0,0};
		}

		double[] xyz = new double[]{0,0,0};
		for (int i=0; i<8; i++) {
			xyz[0] += obs_x[i]*spectral[i];
			xyz[1] += obs_y[i]*spectral[i];
			xyz[2] += obs_z[i]*spectral[i];
		}
		for (int i=0; i<3; i++) {
			xyz[i] = xyz[i]/100.0;
		}
		return xyz;
	}

	/**
	 * All three tables are read from resources on every call. The identity matrix passes Lab
	 * through unchanged.
	 */
	public static double[] xyzToCMYK(Context context, double[] xyz, double[] dst_white, Boolean black) {
		int input_curves[][] = getB2A1InputCurves(context);
		int CLUT[][] = getB2A1CLUT(context);
		int[][] output_curves = getB2A1OutputCurves(context);

		return ColorUtils.xyzToCMYK(xyz, dst_white, black, new double[][]{{1,0,0},{0,1,0},{0,0,1}}, input_curves, CLUT, output_curves);
	}

	/**
	 * Derives u′ and v′ for both the sample and the white. L comes from the Y ratio, with a cube
	 * root above eps and linear below. An XYZ of all zeros makes the denominators zero, so u and v
	 * become NaN. Example: xyz equal to wp gives L = 100 and u = v = 0.
	 */
	public static double[] xyzToLuv(double[] xyz, double[] wp){
		double[] luv = new double[3];
		double yr = xyz[1]/wp[1];
		double up = (4*xyz[0])/(xyz[0]+15*xyz[1]+3*xyz[2]);
		double upr = (4*wp[0])/(wp[0]+15*wp[1]+3*wp[2]);
		double vp = (9*xyz[1])/(xyz[0]+15*xyz[1]+3*xyz[2]);
		double vpr = (9*wp[1])/(wp[0]+15*wp[1]+3*wp[2]);

		if(yr > eps){
			luv[0] = 116*Math.pow(yr, 1/3f) - 16;
		}else{
			luv[0] = kappa*yr;
		}
		luv[1] = 13*luv[0]*(up-upr);
		luv[2] = 13*luv[0]*(vp-vpr);
		return luv;
	}

	/**
	 * Takes Y from L, using the cube above L = 8 and linear below. It then solves X through the
	 * helper terms a and b and gets Z as X·a + b.
	 */
	public static double[] luvToXyz(double[] luv, double[] wp){
		double[] xyz = new double[3];
		Arrays.fill(xyz, 0);
		double upr = (4*wp[0])/(wp[0]+15*wp[1]+3*wp[2]);
		double vpr = (9*wp[1])/(wp[0]+15*wp[1]+3*wp[2]);
		if(luv[0] > 8){
			xyz[1] = Math.pow((luv[0]+16)/116.0, 3);
		}else{
			xyz[1] = luv[0]/kappa;
		}

		double a = (((52*luv[0])/(luv[1]+luv[0]*13*upr))-1)/3.0;
		double b = -5*xyz[1];
		xyz[0] = (((((39*luv[0])/(luv[2]+luv[0]*13*vpr))-5)*xyz[1]) - b)/(a + (1/3.0));
		xyz[2] = (xyz[0] * a) + b;
		return xyz;
	}

	/**
	 * fx and fz take the cube branch when their cube exceeds eps, while Y takes it when L > 8. The
	 * constants make these cutoffs agree. Example: L = 100 with a = b = 0 gives fy = 1 and returns
	 * wp itself.
	 */
	public static double[] labToXyz(double[] lab, double[] wp) {
		double[] xyz=new double[3];
		double fy = (lab[0]+16)/116.0;
		double fx = fy + (lab[1]/500.0);
		double fz = fy - (lab[2]/200.0);
		double xr = (Math.pow(fx, 3)>eps) ? Math.pow(fx, 3) : ((116*fx)-16)/kappa;
		double yr = (lab[0]>8.0) ? Math.pow((lab[0]+16)/116, 3) : lab[0]/kappa;
		double zr = (Math.pow(fz, 3)>eps) ? Math.pow(fz, 3) : ((116*fz)-16)/kappa;

		xyz[0] = xr * wp[0];
		xyz[1] = yr * wp[1];
		xyz[2] = zr * wp[2];

		return xyz;
	}

	/**
	 * Returns (x, y) = (X, Y) divided by X + Y + Z, which is NaN when the sum is zero. Example:
	 * the D65 white (0.95047, 1, 1.08883) gives about (0.3127, 0.3290).
	 */
	public static double[] xyzChromaticity(double[] xyz) {
		return new double[]{xyz[0]/(xyz[0]+xyz[1]+xyz[2]), xyz[1]/(xyz[0]+xyz[1]+xyz[2])};
	}

	/**
	 * Converts linear RGB through the primaries' matrix, whose white has Y = 1, then adapts from
	 * that white to dst_wp.
	 */
	public static double[] rgbToXyz(double[] rgb, double[] r, double[] g, double[] b, double[] w, double[] dst_wp) {
		double[] sv;
		double[] xyz_w = new double[3];
		xyz_w[0] = w[0]/w[1];
		xyz_w[1] = 1;
		xyz_w[2] = (1-w[0]-w[1])/w[1];

		sv = matrixVectorProduct(rgbMatrix(r,g,b,w), rgb);
		return ColorUtils.adaptXyz(sv, xyz_w, dst_wp);
	}

	/**
	 * Maps each 0–255 channel to 0–1 and decodes it: values up to 0.04045 are divided by 12.92,
	 * and larger ones use the 2.4 power curve. Example: 10 → 0.0392 → about 0.00304. The D65 white
	 * is passed as chromaticity because rgbToXyz expects xy.
	 */
	public static double[] sRGBtoXYZ(short[] srgb, double[] dst_wp) {
		double[] rgb=new double[3];
		double[] r=new double[]{0.64,0.33}, g=new double[]{0.30,0.60}, b=new double[]{0.15,0.06};
		double[] w_xyz=new double[]{0.95047,1.00000,1.08883};

		for (int i=0; i<3; i++) {
			rgb[i]=(double)srgb[i]/255.0;
			if (rgb[i]>0.04045) {
				rgb[i]=Math.pow((rgb[i]+0.055)/1.055, 2.4);
			} else {
				rgb[i]=rgb[i]/12.92;
			}
		}
		return ColorUtils.rgbToXyz(rgb, r, g, b, xyzChromaticity(w_xyz), dst_wp);
	}

	/**
	 * Reverses rgbToXyz: it adapts from src_wp to the primaries' white, then applies the inverted
	 * primaries matrix. The output is linear and unclamped.
	 */
	public static double[] xyzToRgb(double[] xyz, double[] src_wp, double[] r, double[] g, double[] b, double[] w) {
		double[] sv;
		double[] xyz_w = new double[3];
		xyz_w[0] = w[0]/w[1];
		xyz_w[1] = 1;
		xyz_w[2] = (1-w[0]-w[1])/w[1];

		sv = adaptXyz(xyz, src_wp, xyz_w);

		return matrixVectorProduct(matrixInvert3x3(rgbMatrix(r,g,b,w)), sv);
	}

	/**
	 * Encodes each channel, multiplying by 12.92 up to 0.0031308 and using the 1/2.4 power above.
	 * It then scales to 255, adds 0.5 so that the truncating cast rounds, and clamps. Example:
	 * linear 0.5 → 0.7354 → 188.0 → 188.
	 */
	public static short[] xyzTosRGB(double[] xyz, double[] src_wp) {
		short[] srgb=new short[3];
		double[] r=new double[]{0.64,0.33}, g=new double[]{0.30,0.60}, b=new double[]{0.15,0.06};
		double[] w_xyz=new double[]{0.95047,1.00000,1.08883};

		double[] rgb = xyzToRgb(xyz, src_wp, r, g, b, xyzChromaticity(w_xyz));

		for (int i=0; i<3; i++) {
			if (rgb[i]>0.0031308) {
				rgb[i]=1.055*Math.pow(rgb[i], 1.0/2.4)-0.055;
			} else {
				rgb[i]=rgb[i]*12.92;
			}
			rgb[i]=255*rgb[i]+0.5;
			rgb[i]=(rgb[i]<0)? 0:((rgb[i]>255)?255:rgb[i]);
			srgb[i]=(short)rgb[i];
		}
		return srgb;
	}

	/**
	 * Uses f = ∛r when the ratio r exceeds eps, otherwise (κ·r + 16)/116. Example: xyz equal to wp
	 * gives f = 1, so L = 100 and a = b = 0.
	 */
	public static double[] xyzToLab(double[] xyz, double[] wp) {
		double[] f=new double[3], xyz_r=new double[3], lab=new double[3];
		for (int i=0; i<3; i++) {
			xyz_r[i]=xyz[i]/wp[i];
			f[i]=(xyz_r[i]>eps) ? Math.pow(xyz_r[i], 1.0/3.0) : (xyz_r[i]*kappa+16)/116;
		}
		lab[0]=116*f[1]-16; // L
		lab[1]=500*(f[0]-f[1]); // a
		lab[2]=200*(f[1]-f[2]); // b
		return lab;
	}

	// Second-order polynomial of the raw sensor values, with little-endian coefficients per output channel
	public static double[] calibrateXYZ(int[] xyz, byte[]sx, byte[]sy, byte[]sz) {
		// Ten coefficients per output, in the order used below: gx², gx·gy, gx·gz, gx, gy², gy·gz,
		// gy, gz², gz, then the constant.
		double[] PolynomialCoefficientValuesforX = new double[10];
		double[] PolynomialCoefficientValuesforY = new double[10];
		double[] PolynomialCoefficientValuesforZ = new double[10];

		double[] dest_xyz = new double[3];
		ByteBuffer bb1 = ByteBuffer.wrap(sx);
		ByteBuffer bb2 = ByteBuffer.wrap(sy);
		ByteBuffer bb3 = ByteBuffer.wrap(sz);

		// Each array must hold at least 80 bytes for ten doubles, or getDouble throws
		// BufferUnderflowException.
		bb1 = bb1.order(ByteOrder.LITTLE_ENDIAN);
		bb2 = bb2.order(ByteOrder.LITTLE_ENDIAN);
		bb3 = bb3.order(ByteOrder.LITTLE_ENDIAN);

		// Each getDouble advances the buffer's position, so the coefficients are consumed in array
		// order.
		for (int i=0; i<PolynomialCoefficientValuesforX.length; i++) {
			PolynomialCoefficientValuesforX[i]=bb1.getDouble();
			PolynomialCoefficientValuesforY[i]=bb2.getDouble();
			PolynomialCoefficientValuesforZ[i]=bb3.getDouble();
		}
		// Each term starts with a double coefficient, so the int readings are widened before they
		// are multiplied together and int overflow cannot occur.
		int gx = xyz[0], gy = xyz[1], gz = xyz[2];

		dest_xyz[0] = PolynomialCoefficientValuesforX[0]*gx*gx
				+PolynomialCoefficientValuesforX[1]*gx*gy
				+PolynomialCoefficientValuesforX[2]*gx*gz
				+PolynomialCoefficientValuesforX[3]*gx
				+PolynomialCoefficientValuesforX[4]*gy*gy
				+PolynomialCoefficientValuesforX[5]*gy*gz
				+PolynomialCoefficientValuesforX[6]*gy
				+PolynomialCoefficientValuesforX[7]*gz*gz
				+PolynomialCoefficientValuesforX[8]*gz+PolynomialCoefficientValuesforX[9];

		dest_xyz[1] = PolynomialCoefficientValuesforY[0]*gx*gx
				+PolynomialCoefficientValuesforY[1]*gx*gy
				+PolynomialCoefficientValuesforY[2]*gx*gz
				+PolynomialCoefficientValuesforY[3]*gx
				+PolynomialCoefficientValuesforY[4]*gy*gy
				+PolynomialCoefficientValuesforY[5]*gy*gz
				+PolynomialCoefficientValuesforY[6]*gy
				+PolynomialCoefficientValuesforY[7]*gz*gz
				+PolynomialCoefficientValuesforY[8]*gz+PolynomialCoefficientValuesforY[9];

		dest_xyz[2] = PolynomialCoefficientValuesforZ[0]*gx*gx
				+PolynomialCoefficientValuesforZ[1]*gx*gy
				+PolynomialCoefficientValuesforZ[2]*gx*gz
				+PolynomialCoefficientValuesforZ[3]*gx
				+PolynomialCoefficientValuesforZ[4]*gy*gy
				+PolynomialCoefficientValuesforZ[5]*gy*gz
				+PolynomialCoefficientValuesforZ[6]*gy
				+PolynomialCoefficientValuesforZ[7]*gz*gz
				+PolynomialCoefficientValuesforZ[8]*gz+PolynomialCoefficientValuesforZ[9];

		return dest_xyz;
	}

	/**
	 * Each CMYK component is expected in 0..1. It is scaled to 0..255, interpolated in its
	 * 256-entry input curve, and the 16-bit curve value is mapped onto the 0..8 grid coordinate.
	 * Example: 0.5 → 127.5 → the average of entries 127 and 128; if that average is 32767.5, the
	 * coordinate is 4.0. Values outside 0..1 index outside the curve.
	 */
	public static double[] cmykToXyz(double[] cmyk, double[] dst_white, Boolean black, double[][] _labMatrix,
									 int[][] input_curve, int[][] CLUT, int[][] output_curve) {
		double A0B0C0D0, A1B0C0D0, A0B1C0D0, A1B1C0D0, A0B0C1D0, A1B0C1D0, A0B1C1D0, A1B1C1D0;
		double A0B0C0D1, A1B0C0D1, A0B1C0D1, A1B1C0D1, A0B0C1D1, A1B0C1D1, A0B1C1D1, A1B1C1D1;

		double lab[] = new double[3];
		double xyz[];
		double cmyk_scaled[] = new double[4];

		double[] blackxyz = new double[]{0,0,0};
		double[] blacklab = new double[]{16,0,0};
		double[] cie_white = new double[]{0.9642, 1, 0.82491};

		for (int i=0; i<4; i++) {
			cmyk_scaled[i] = cmyk[i]*255.0;
			int l = (int)Math.floor(cmyk_scaled[i]);
			int r = (int)Math.ceil(cmyk_scaled[i]);
			double delta = cmyk_scaled[i]-l;

			cmyk_scaled[i] = input_curve[l][i]*(1-delta)+input_curve[r][i]*delta;
			cmyk_scaled[i] = (cmyk_scaled[i]*8.0)/65535.0;
		}

		// When a coordinate is a whole number, floor and ceil coincide and its delta is 0, so the
		// paired corners read the same node.
		int cl = (int)Math.floor(cmyk_scaled[0]);
		int dl = (int)Math.floor(cmyk_scaled[1]);
		int kl = (int)Math.floor(cmyk_scaled[2]);
		int wl = (int)Math.floor(cmyk_scaled[3]);

		int cr = (int)Math.ceil(cmyk_scaled[0]);
		int dr = (int)Math.ceil(cmyk_scaled[1]);
		int kr = (int)Math.ceil(cmyk_scaled[2]);
		int wr = (int)Math.ceil(cmyk_scaled[3]);

		double delta_c = cmyk_scaled[0]-cl;
		double delta_d = cmyk_scaled[1]-dl;
		double delta_k = cmyk_scaled[2]-kl;
		double delta_w = cmyk_scaled[3]-wl;

		// With all sizes 9, i4Dto1D treats the first coordinate as the most significant base-9
		// digit.
		int a0b0c0d0 = i4Dto1D(cl, dl, kl, wl, 9, 9, 9, 9);
		int a1b0c0d0 = i4Dto1D(cr, dl, kl, wl, 9, 9, 9, 9);
		int a0b1c0d0 = i4Dto1D(cl, dr, kl, wl, 9, 9, 9, 9);
		int a1b1c0d0 = i4Dto1D(cr, dr, kl, wl, 9, 9, 9, 9);
		int a0b0c1d0 = i4Dto1D(cl, dl, kr, wl, 9, 9, 9, 9);
		int a1b0c1d0 = i4Dto1D(cr, dl, kr, wl, 9, 9, 9, 9);
		int a0b1c1d0 = i4Dto1D(cl, dr, kr, wl, 9, 9, 9, 9);
		int a1b1c1d0 = i4Dto1D(cr, dr, kr, wl, 9, 9, 9, 9);

		int a0b0c0d1 = i4Dto1D(cl, dl, kl, wr, 9, 9, 9, 9);
		int a1b0c0d1 = i4Dto1D(cr, dl, kl, wr, 9, 9, 9, 9);
		int a0b1c0d1 = i4Dto1D(cl, dr, kl, wr, 9, 9, 9, 9);
		int a1b1c0d1 = i4Dto1D(cr, dr, kl, wr, 9, 9, 9, 9);
		int a0b0c1d1 = i4Dto1D(cl, dl, kr, wr, 9, 9, 9, 9);
		int a1b0c1d1 = i4Dto1D(cr, dl, kr, wr, 9, 9, 9, 9);
		int a0b1c1d1 = i4Dto1D(cl, dr, kr, wr, 9, 9, 9, 9);
		int a1b1c1d1 = i4Dto1D(cr, dr, kr, wr, 9, 9, 9, 9);

		// quadrilinear interpolation in the CLUT
		for (int ch=0; ch<3; ch++) {
			A0B0C0D0 = CLUT[a0b0c0d0][ch];
			A1B0C0D0 = CLUT[a1b0c0d0][ch];
			A0B1C0D0 = CLUT[a0b1c0d0][ch];
			A1B1C0D0 = CLUT[a1b1c0d0][ch];
			A0B0C1D0 = CLUT[a0b0c1d0][ch];
			A1B0C1D0 = CLUT[a1b0c1d0][ch];
			A0B1C1D0 = CLUT[a0b1c1d0][ch];
			A1B1C1D0 = CLUT[a1b1c1d0][ch];

			A0B0C0D1 = CLUT[a0b0c0d1][ch];
			A1B0C0D1 = CLUT[a1b0c0d1][ch];
			A0B1C0D1 = CLUT[a0b1c0d1][ch];
			A1B1C0D1 = CLUT[a1b1c0d1][ch];
			A0B0C1D1 = CLUT[a0b0c1d1][ch];
			A1B0C1D1 = CLUT[a1b0c1d1][ch];
			A0B1C1D1 = CLUT[a0b1c1d1][ch];
			A1B1C1D1 = CLUT[a1b1c1d1][ch];

			// Blends along the first axis, then the second, the third and the fourth. The sixteen
			// weight products sum to 1, so equal corner values pass through unchanged.
			lab[ch] = (((A0B0C0D0*(1-delta_c) + A1B0C0D0*delta_c)*(1-delta_d) +
							((A0B1C0D0*(1-delta_c) + A1B1C0D0*delta_c)*delta_d))*(1-delta_k) +
					(((A0B0C1D0*(1-delta_c) + A1B0C1D0*delta_c)*(1-delta_d) +
							((A0B1C1D0*(1-delta_c) + A1B1C1D0*delta_c)*delta_d))*delta_k))*(1-delta_w) +

					(((A0B0C0D1*(1-delta_c) + A1B0C0D1*delta_c)*(1-delta_d) +
							((A0B1C0D1*(1-delta_c) + A1B1C0D1*delta_c)*delta_d))*(1-delta_k) +
							(((A0B0C1D1*(1-delta_c) + A1B0C1D1*delta_c)*(1-delta_d) +
									((A0B1C1D1*(1-delta_c) + A1B1C1D1*delta_c)*delta_d))*(delta_k))
					)*delta_w;
		}

		// Decodes 16-bit values: L maps 0..65535 onto 0..100, and a and b map onto −128..128.
		// Example: a raw a of 32768 gives about 0.002.
		lab[0] = (lab[0]*100.0)/65535.0;
		lab[1] = (lab[1]*256.0)/65535.0 - 128;
		lab[2] = (lab[2]*256.0)/65535.0 - 128;

		xyz = labToXyz(lab, cie_white); // labwhite

		// scaling = 1/(1 − Yb) and offset = 1 − scaling. Here Yb is the Y of L = 16, about 0.021,
		// so scaling is about 1.021. This sends Y = Yb to 0 and leaves the white unchanged. A null
		// black throws on unboxing.
		if (black) {
			double[] cief_blackxyz = labToXyz(blacklab, cie_white);

			double[] cief_blackref = (blackxyz);

			double scaling = (1-cief_blackref[1])/(1-cief_blackxyz[1]);
			double offset = 1-scaling;

			for (int i=0; i<3; i++) {
				xyz[i] = scaling*xyz[i]+offset*cie_white[i];
			}
		}

		// The table output is relative to the fixed white above and is adapted to dst_white only
		// at the end.
		xyz = adaptXyz(xyz, cie_white, dst_white);

		return xyz;
	}

	/**
	 * Adapts to the fixed white, optionally remaps black, converts to Lab and applies _labMatrix.
	 * It then runs through the input curves, the 33-node grid and the output curves. The result
	 * has four channels scaled by 1/255.
	 */
	public static double[] xyzToCMYK(double[] xyz, double[] dst_white, Boolean black, double[][] _labMatrix,
									 int[][] input_curve, int[][] CLUT, int[][] output_curve) {
		double c[] = new double[4];
		double lab[];

		double[] white = new double[]{0.9642, 1, 0.82491};
		double[] blackxyz = new double[]{0,0,0};
		double[] blacklab = new double[]{16,0,0};

		xyz = adaptXyz(xyz, dst_white, white);

		// This inverts the black mapping in cmykToXyz. scaling is about 0.979 and offset about
		// 0.021, so Y = 0 rises to about 0.021, the Y of L = 16.
		if (black) {
			double[] cief_blackxyz = labToXyz(blacklab, white);
			double[] cief_blackref = blackxyz;
			double scaling = (1-cief_blackxyz[1])/(1-cief_blackref[1]);
			double offset = 1-scaling;

			for (int i=0; i<3; i++) {
				xyz[i] = scaling*xyz[i]+offset*white[i];
			}
		}

		lab = xyzToLab(xyz, white);
		lab = matrixVectorProduct(_labMatrix, lab);

		// Clamps, then scales to 0..255 curve coordinates. L 0..100 maps to 0..255, and a and b
		// map −128..128 to 0..255. Example: a = 0 gives 127.5.
		lab[0] = lab[0]<0 ? 0 : ((lab[0]>100) ? 100 : lab[0]); lab[0] = (lab[0]*255)/100.0;
		lab[1] = lab[1]<-128 ? -128 : ((lab[1]>128) ? 128 : lab[1]); lab[1] = ((lab[1]+128)*255)/256.0;
		lab[2] = lab[2]<-128 ? -128 : ((lab[2]>128) ? 128 : lab[2]); lab[2] = ((lab[2]+128)*255)/256.0;

		for (int i=0; i<3; i++) {
			int l = (int)Math.floor(lab[i]);
			int r = (int)Math.ceil(lab[i]);
			double delta = lab[i] - l;

			lab[i] = (input_curve[l][i]*(1-delta))+(input_curve[r][i]*(delta));
			// A curve value of 255 maps to 32, the last node of the 33-point grid.
			lab[i] = (lab[i]*32)/255.0;
		}

		int rl = (int)Math.floor(lab[0]);
		int gl = (int)Math.floor(lab[1]);
		int bl = (int)Math.floor(lab[2]);

		int rr = (int)Math.ceil(lab[0]);
		int gr = (int)Math.ceil(lab[1]);
		int br = (int)Math.ceil(lab[2]);

		double delta_r = lab[0] - rl;
		double delta_g = lab[1] - gl;
		double delta_b = lab[2] - bl;

		// With sizes 33 the index is bl + 33·gl + 1089·rl, which ranges from 0 to 35936.
		int x0y0z0_0 = i3Dto1D(rl, gl, bl, 33, 33, 33);
		int x0y0z0_1 = i3Dto1D(rr, gl, bl, 33, 33, 33);
		int x0y0z1_0 = i3Dto1D(rl, gr, bl, 33, 33, 33);
		int x0y0z1_1 = i3Dto1D(rr, gr, bl, 33, 33, 33);
		int x0y1z0_0 = i3Dto1D(rl, gl, br, 33, 33, 33);
		int x0y1z0_1 = i3Dto1D(rr, gl, br, 33, 33, 33);
		int x0y1z1_0 = i3Dto1D(rl, gr, br, 33, 33, 33);
		int x0y1z1_1 = i3Dto1D(rr, gr, br, 33, 33, 33);

		// Trilinear blend of the eight surrounding nodes, done separately for each of the four
		// channels.
		for (int ch=0; ch<4; ch++) {
			double dl1 = CLUT[x0y0z0_0][ch];
			double dl2 = CLUT[x0y0z0_1][ch];
			double dl3 = CLUT[x0y0z1_0][ch];
			double dl4 = CLUT[x0y0z1_1][ch];
			double dl5 = CLUT[x0y1z0_0][ch];
			double dl6 = CLUT[x0y1z0_1][ch];
			double dl7 = CLUT[x0y1z1_0][ch];
			double dl8 = CLUT[x0y1z1_1][ch];

			c[ch] = (
					(dl1*(1-delta_r) + dl2*delta_r)*(1-delta_g) +
							((dl3*(1-delta_r)) + dl4*delta_r)*delta_g
			)*(1-delta_b) +
					(
							((dl5*(1-delta_r) + dl6*delta_r)*(1-delta_g) +
									((dl7*(1-delta_r)) + dl8*delta_r)*delta_g)
					)*(delta_b);
		}

		// Each grid result is used as an index into the 256-entry output curve, so it must lie in
		// 0..255.
		for (int ch=0; ch<4; ch++) {
			int l = (int)Math.floor(c[ch]);
			int r = (int)Math.ceil(c[ch]);
			double delta = c[ch]-l;

			c[ch] = output_curve[l][ch]*(1-delta)+output_curve[r][ch]*delta;
			c[ch]/= 255.0;
		}

		return c;
	}

	public static double degToRad(double deg) {
		return (deg*Math.PI)/180.0;
	}

	/**
	 * size_x is not read. The index is z + y·size_y + x·size_y·size_z.
	 */
	public static int i3Dto1D(int x, int y, int z, int size_x, int size_y, int size_z) {
		return z+y*size_y+x*(size_y*size_z);
	}

	/**
	 * size_w is not read. With all sizes equal to 9, (1, 2, 3, 4) gives 4 + 27 + 162 + 729 = 922.
	 */
	private static int i4Dto1D(int x, int y, int z, int w, int size_x, int size_y, int size_z, int size_w) {
		return w+z*size_x+y*(size_x*size_z)+x*(size_x*size_y*size_z);
	}

	public static double radToDeg(double rad) {
		return (rad/Math.PI)*180;
	}
}
