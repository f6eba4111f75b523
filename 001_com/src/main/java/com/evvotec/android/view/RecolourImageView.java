/*
 * The Paint screen's picture: shows a photo fitted into the view and lets the user recolour it.
 * FILL: a tap floods the connected area around the touched pixel whose colours lie within the
 * fill threshold ("sensitivity") of the touched colour, and paints it in the active colour with
 * the photo's light and shadow, blended over the photo by the coverage ("intensity"). The last
 * fill stays adjustable: changing the threshold or coverage redoes it. ERASER: strokes restore
 * the photo under a round brush. Every fill and stroke is one undo step. Threshold and coverage
 * run from 0 to 1 and read -1 while no fill is adjustable.
 */
package com.evvotec.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvotec.android.customviews.colorreplace.FloodFillColorReplace;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Three pixel arrays work together. base is the photo with every step replayed except the
 * adjustable fill, and composite is base with that fill painted on. shown holds a copy of
 * composite for drawing. current is always either the last step (when that step is a Fill) or
 * null, which lets a threshold or coverage change repaint from base without replaying the other
 * steps.
 */
public class RecolourImageView extends View {

    /**
     * With ERASER a stroke starts at touch down; with FILL nothing happens until the finger lifts.
     */
    public enum Tool { FILL, ERASER }

    /**
     * notifyListener fires both callbacks together after any change that can change which fill is
     * adjustable; the getters then return -1 when none is.
     */
    public interface Listener {
        void recolourImageViewDidUpdateFillThreshold(RecolourImageView view);

        void recolourImageViewDidUpdateCoverage(RecolourImageView view);
    }

    /**
     * These are only the starting values for new fills; the setters overwrite fillThreshold and
     * coverage even when no fill is adjustable, so the next fill uses the last values set.
     */
    private static final float DEFAULT_FILL_THRESHOLD = 0.1f;
    private static final float DEFAULT_COVERAGE = 1f;
    /** Brush radius per brush size step, in dp of the view. */
    private static final int BRUSH_RADIUS_DP = 8;
    /**
     * Brush sizes run from 1 to this value.
     */
    private static final int MAX_BRUSH_SIZE = 3;

    private Listener listener;
    private Tool tool = Tool.FILL;
    /**
     * Opaque ARGB, or null until a colour is set; taps with FILL do nothing while it is null.
     */
    private Integer color;
    private int brushSize = 2;
    private float fillThreshold = DEFAULT_FILL_THRESHOLD;
    private float coverage = DEFAULT_COVERAGE;
    /**
     * Every edit clears this; only setIsSaved sets it.
     */
    private boolean saved;

    private int width, height;
    /** The photo as loaded, the composite before the adjustable fill, and what is shown. */
    private int[] photo, base, composite;
    private Bitmap shown;
    /**
     * The undo history in order, holding Fill and Erase steps.
     */
    private final List<Step> steps = new ArrayList<>();
    private Fill current;
    /**
     * The stroke in progress; it joins steps only in endStroke.
     */
    private Erase stroke;
    /**
     * Photo coordinates of the last brush dab, where the next line of dabs starts.
     */
    private float lastX, lastY;

    /**
     * matrix maps photo pixels into the view; inverse maps touches back to photo pixels.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public RecolourImageView(Context context) {
        super(context);
    }

    public RecolourImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
    }

    public Tool getTool() {
        return tool;
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

    /** The colour later fills use. */
    public void setColor(ColorPicker colorPicker) {
        // color_value carries no alpha, so it is made opaque; e.g. 0x3366CC becomes 0xFF3366CC.
        color = colorPicker == null ? null : 0xFF000000 | colorPicker.color_value;
    }

    /** Tapping the active eraser again steps through the brush sizes. */
    public void reClickEraser() {
        // Cycles 1 → 2 → 3 → 1; e.g. size 3 gives 3 % 3 + 1 = 1.
        brushSize = brushSize % MAX_BRUSH_SIZE + 1;
    }

    public boolean hasImage() {
        return photo != null;
    }

    public boolean isImageChanged() {
        return !steps.isEmpty();
    }

    public boolean isSaved() {
        return saved;
    }

    public void setIsSaved(boolean saved) {
        this.saved = saved;
    }

    public float getFillThreshold() {
        return current == null ? -1 : current.threshold;
    }

    public void setFillThreshold(float threshold) {
        fillThreshold = threshold;
        if (current != null) {
            current.threshold = threshold;
            // A new threshold changes the flooded region and its mean luminance, so both are found
            // again before the repaint.
            current.findRegion();
            saved = false;
            redoCurrent();
        }
    }

    public float getCoverage() {
        return current == null ? -1 : current.coverage;
    }

    public void setCoverage(float coverage) {
        this.coverage = coverage;
        if (current != null) {
            // Coverage changes only the blend, so the existing region is kept.
            current.coverage = coverage;
            saved = false;
            redoCurrent();
        }
    }

    /** Shows a new photo with no edits. */
    public void setImage(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        photo = new int[width * height];
        bitmap.getPixels(photo, 0, width, 0, 0, width, height);
        // shown is sized to the photo. If the view is not laid out yet, updateMatrix returns early
        // and onSizeChanged sets the matrix later.
        shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        steps.clear();
        current = null;
        stroke = null;
        saved = false;
        recompose();
        updateMatrix();
        notifyListener();
    }

    public void undo() {
        if (photo == null || steps.isEmpty()) {
            return;
        }
        steps.remove(steps.size() - 1);
        saved = false;
        // Once the last step is removed, the new last step becomes adjustable again if it is a
        // Fill. base must then be rebuilt without it, which is why recompose replays from the
        // photo.
        Step last = steps.isEmpty() ? null : steps.get(steps.size() - 1);
        current = last instanceof Fill ? (Fill) last : null;
        recompose();
        notifyListener();
    }

    public void undoAll() {
        steps.clear();
        current = null;
        stroke = null;
        // recompose needs photo and shown, which exist only after setImage.
        if (photo != null) {
            recompose();
        }
        notifyListener();
    }

    /** The photo with all edits and the sharing logo, delivered at once on the calling thread. */
    public Promise<Bitmap, Throwable, Void> sharingImage(RecolourImageView view, Context context) {
        DeferredObject<Bitmap, Throwable, Void> deferred = new DeferredObject<>();
        // Uses the state of the view passed in, not of this view.
        if (view.photo == null) {
            deferred.reject(new IllegalStateException("No image to share"));
        } else {
            Bitmap bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(view.composite, 0, view.width, 0, 0, view.width, view.height);
            deferred.resolve(CommonUtils.applySharingLogo(context, bitmap));
        }
        return deferred.promise();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shown != null) {
            canvas.drawBitmap(shown, matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (photo == null) {
            return super.onTouchEvent(event);
        }
        // Touches outside the fitted photo map to coordinates beyond 0..width or 0..height. fill
        // rejects them, and erase clamps them.
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (tool == Tool.ERASER) {
                    stroke = new Erase();
                    erase(point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) {
                    eraseLine(point[0], point[1]);
                }
                break;
            // A stroke is checked first, so a stroke begun with ERASER still ends properly if the
            // tool changes mid-drag.
            case MotionEvent.ACTION_UP:
                if (stroke != null) {
                    eraseLine(point[0], point[1]);
                    endStroke();
                } else if (tool == Tool.FILL) {
                    fill((int) point[0], (int) point[1]);
                }
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke keeps what it erased and still becomes an undo step.
                if (stroke != null) {
                    endStroke();
                }
                break;
        }
        return true;
    }

    private void fill(int x, int y) {
        if (color == null || x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        // The previous adjustable fill is frozen into base here, and the new fill takes its place
        // as current.
        base = composite.clone();
        current = new Fill(x, y, color, fillThreshold, coverage);
        current.findRegion();
        steps.add(current);
        saved = false;
        redoCurrent();
        notifyListener();
    }

    private void erase(float x, float y) {
        lastX = x;
        lastY = y;
        // The brush radius is in photo pixels: size × 8 dp × density ÷ view scale. E.g. size 2,
        // density 2 and scale 0.5 give 2 × 8 × 2 ÷ 0.5 = 64 pixels, with at least 1.
        int radius = Math.max(1, Math.round(brushSize * BRUSH_RADIUS_DP * getResources().getDisplayMetrics().density / scale()));
        int cx = Math.round(x), cy = Math.round(y);
        int left = Math.max(0, cx - radius), right = Math.min(width - 1, cx + radius);
        int top = Math.max(0, cy - radius), bottom = Math.min(height - 1, cy + radius);
        // Happens when the whole dab lies off the photo.
        if (left > right || top > bottom) {
            return;
        }
        for (int py = top; py <= bottom; py++) {
            for (int px = left; px <= right; px++) {
                int dx = px - cx, dy = py - cy;
                if (dx * dx + dy * dy <= radius * radius) {
                    int i = py * width + px;
                    // Records the pixel so that recompose and undo can replay the erase.
                    stroke.covered.set(i);
                    composite[i] = photo[i];
                }
            }
        }
        // Copies only the dab's bounding rectangle into shown; the offset top × width + left
        // points at its first pixel in composite.
        shown.setPixels(composite, top * width + left, width, left, top, right - left + 1, bottom - top + 1);
        invalidate();
    }

    /** Brush dabs from the last point to this one, close enough to leave no gaps. */
    private void eraseLine(float x, float y) {
        float fromX = lastX, fromY = lastY;
        float length = (float) Math.hypot(x - fromX, y - fromY);
        // Dabs are spaced half a radius apart. E.g. a 100-pixel move with radius 64 gives step 32
        // and ceil(100 / 32) = 4 dabs.
        float step = Math.max(1f, brushSize * BRUSH_RADIUS_DP * getResources().getDisplayMetrics().density / scale() / 2);
        int dabs = (int) Math.ceil(length / step);
        for (int i = 1; i <= dabs; i++) {
            erase(fromX + (x - fromX) * i / dabs, fromY + (y - fromY) * i / dabs);
        }
    }

    private void endStroke() {
        // A stroke that touched no photo pixel is dropped, so it leaves no empty undo step and the
        // current fill stays adjustable.
        if (!stroke.covered.isEmpty()) {
            steps.add(stroke);
            current = null;
            saved = false;
            notifyListener();
        }
        stroke = null;
    }

    /** Repaints the adjustable fill over the composite of the steps before it. */
    private void redoCurrent() {
        // Relies on base holding everything except current; fill and recompose keep that true.
        composite = base.clone();
        current.apply(composite);
        show();
    }

    private void recompose() {
        base = photo.clone();
        for (Step step : steps) {
            // Later steps overwrite earlier ones, so an erase after a fill restores the photo
            // there.
            if (step != current) {
                step.apply(base);
            }
        }
        composite = base.clone();
        if (current != null) {
            current.apply(composite);
        }
        show();
    }

    private void show() {
        shown.setPixels(composite, 0, width, 0, 0, width, height);
        invalidate();
    }

    private void updateMatrix() {
        if (shown == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER keeps the photo's aspect ratio and centres it, leaving bands on the longer side
        // of the view.
        matrix.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.invert(inverse);
        invalidate();
    }

    /** View pixels per photo pixel. */
    private float scale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The fit scales both axes equally, so the x scale is enough; 1 is used when it is not
        // positive.
        return values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.recolourImageViewDidUpdateFillThreshold(this);
            listener.recolourImageViewDidUpdateCoverage(this);
        }
    }

    private abstract class Step {
        abstract void apply(int[] target);
    }

    /**
     * The region is flooded on the original photo, not the composite, so earlier fills do not
     * change which pixels a tap selects.
     */
    private class Fill extends Step {
        final int x, y, color;
        float threshold, coverage;
        BitSet region;
        int meanLuminance;

        Fill(int x, int y, int color, float threshold, float coverage) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.threshold = threshold;
            this.coverage = coverage;
        }

        void findRegion() {
            region = FloodFillColorReplace.fill(photo, width, height, x, y, threshold);
            long luminance = 0;
            for (int i = region.nextSetBit(0); i >= 0; i = region.nextSetBit(i + 1)) {
                luminance += FloodFillColorReplace.luminance(photo[i]);
            }
            // The region's mean luminance is the reference that shade compares each pixel against,
            // so the colour keeps the light and shadow relative to the area's average brightness.
            meanLuminance = (int) (luminance / region.cardinality());
        }

        @Override
        void apply(int[] target) {
            for (int i = region.nextSetBit(0); i >= 0; i = region.nextSetBit(i + 1)) {
                // Each pixel is computed from the photo, not from target, so repainting with new
                // settings replaces the old fill instead of building on it.
                target[i] = FloodFillColorReplace.blend(photo[i], FloodFillColorReplace.shade(photo[i], color, meanLuminance), coverage);
            }
        }
    }

    private class Erase extends Step {
        final BitSet covered = new BitSet();

        @Override
        void apply(int[] target) {
            for (int i = covered.nextSetBit(0); i >= 0; i = covered.nextSetBit(i + 1)) {
                // Restores the original photo pixels, undoing any fills beneath in the replay
                // order.
                target[i] = photo[i];
            }
        }
    }
}
