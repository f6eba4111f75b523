/*
 * Floats a picker marker in a popup window over a source view, reads the color under it from an
 * IColorPickSource and reports through ColorPickListener. Touch drags inside the source's visible
 * area move the marker, ending the gesture reports the color it stopped on, and a double tap
 * reports the current color. Calls to setSource, setPicker and refreshPickerColor are queued until
 * the first draw after a source is set, then run in order. The popup exists only after
 * resumePicker, so until then directSetPicker only stores coordinates and recolors the marker.
 */
package com.evvotec.android.customviews.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.LinkedList;
import java.util.List;

public class ColorPickController extends RelativeLayout {
	private IColorPickSource source;
	private ColorPickListener listener;
	private int pickerX;
	private int pickerY;
	/**
	 * Starts true, so touches fall through to the default handling and directSetPicker stops after
	 * storing coordinates until setPickerEnabled(true) is called.
	 */
	private boolean disabled = true;
	private GestureDetector gestureDetector;
	/**
	 * Reset to 0 at the start of each refreshPickerColor run, so that run reports any new color
	 * other than 0.
	 */
	private int selectedColor = Color.WHITE;
	/**
	 * Offsets from the popup's top-left corner to the marker's bottom-center tip, so the tip sits
	 * on the picked point.
	 */
	private int anchorX;
	private int anchorY;
	private ColorPicker picker;
	private PopupWindow popup;
	private boolean isReady = false;
	/**
	 * Holds calls made before the first draw with a source; dispatchDraw runs them once isReady
	 * flips.
	 */
	private List<Runnable> pendingActions = new LinkedList<>();

	private GestureDetector.OnDoubleTapListener onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Reports only when a source and listener are set and the picker is enabled.
			if (source != null && !disabled && listener != null) {
				Rect sourceBounds = new Rect();
				View sourceView = source.getView();
				sourceView.getGlobalVisibleRect(sourceBounds);

				listener.onColorDoubleTap(picker.getColor());
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent motionEvent) {
			return false;
		}
	};

	public ColorPickController(Context context, AttributeSet attrs) {
		super(context, attrs);

		picker = new ColorPicker(getContext());

		// With a 60x120 px marker bitmap, anchorX is 30 and anchorY is 120.
		anchorX = picker.getFixedWidth() / 2;
		anchorY = picker.getFixedHeight();

		// The base listener does nothing, so only the double-tap listener below reacts.
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
		gestureDetector.setOnDoubleTapListener(onDoubleTapListener);
	}

	public void setSource(IColorPickSource source) {
		this.source = source;
		runIfReady(new Runnable() {
			@Override
			public void run() {
				// The starting point skips the transparency check in validatedDirectSetPicker, and
				// its color is reported at once as the stopped color.
				Point initialPosition = ColorPickController.this.source.getInitialPosition();
				directSetPicker(initialPosition.x, initialPosition.y, source.getColorAt(initialPosition.x, initialPosition.y));
				listener.onPickerColorStopped(picker.getColor());
			}
		});
	}

	public void refreshPickerColor() {
		runIfReady(new Runnable() {
			@Override
			public void run() {
				selectedColor = 0;
				int newColor = source.getColorAt(pickerX, pickerY);
				// OR-ing in a full alpha byte shows the marker opaque, e.g. 0x00336699 becomes
				// 0xff336699, while the listener gets the raw value.
				picker.setColor(0xff000000 | newColor);
				if (newColor != selectedColor && listener != null) {
					listener.onPickerColorStopped(newColor);
					selectedColor = newColor;
				}
			}
		});
	}

	/**
	 * Only dismisses the popup and keeps the object, so resumePicker can show it again.
	 */
	public void destroy() {
		if (popup != null) {
			try {
				popup.dismiss();
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	public void resumePicker() {
		//Something has destroyed the picker (dismissed the popup window). We need to recreate the popup window.
		if (popup != null && popup.isShowing()) {
			return;
		}

		if (popup == null) {
			// The initial size is replaced just below by WRAP_CONTENT.
			popup = new PopupWindow(picker, picker.getMeasuredWidth(), picker.getMeasuredHeight());
		}

		popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// A popup that takes no touches lets drags reach this layout, and disabled clipping lets
		// the marker go past the screen edges.
		popup.setTouchable(false);
		popup.setClippingEnabled(false);

		// Shows the popup again at the stored point through the validated path, so a transparent
		// color there leaves it hidden.
		setPicker(pickerX, pickerY);
	}

	public void setListener(ColorPickListener listener) {
		this.listener = listener;
	}

	public void setPickerVisibility(boolean visibility) {
		picker.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public boolean getPickerVisibility() {
		return picker.getVisibility() == View.VISIBLE;
	}

	public void setPickerEnabled(boolean enable) {
		disabled = !enable;
		setPickerVisibility(enable);
	}

	public boolean isPickedEnabled() {
		return !disabled;
	}

	public int getPickerX() {
		return pickerX;
	}

	public int getPickerY() {
		return pickerY;
	}

	public int getPickerColor() {
		return picker.getColor();
	}

	public void setPicker(final int x, final int y) {
		runIfReady(new Runnable() {
			@Override
			public void run() {
				validatedDirectSetPicker(x, y);
			}
		});
	}

	public void setPicker(Point point) {
		setPicker(point.x, point.y);
	}

	/**
	 * Coordinates are stored even when disabled. View-relative points become screen points by
	 * adding the source's screen location, e.g. a source at (0,200) and point (50,80) give
	 * (50,280); the popup is shown there first, then moved by the anchor offsets.
	 */
	public void directSetPicker(final int x, final int y, int color) {
		pickerX = x;
		pickerY = y;

		if (disabled || source == null) {
			return;
		}

		//Move picker relative to screen loc
		int[] locations = new int[2];
		source.getView().getLocationOnScreen(locations);
		int posX = x + locations[0];
		int posY = y + locations[1];

		if (popup != null) {
			if (!popup.isShowing()) {
				try {
					popup.showAtLocation(source.getView(), Gravity.NO_GRAVITY, posX, posY);
				} catch (IllegalStateException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}

			try {
				// Width and height of -1 keep the popup's current size.
				popup.update(posX - anchorX, posY - anchorY, -1, -1);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		//Update picker color
		if (color != Color.TRANSPARENT) {
			// TRANSPARENT (0) turns the marker black; any other color gets full alpha.
			picker.setColor(0xff000000 | color);
		} else {
			picker.setColor(Color.BLACK);
		}
	}

	/**
	 * Moves the picker only when the source gives a color other than TRANSPARENT, so such points
	 * leave position and color unchanged; returns whether it moved.
	 */
	public boolean validatedDirectSetPicker(int x, int y) {
		int color = source.getColorAt(x, y);
		if (color != Color.TRANSPARENT) {
			directSetPicker(x, y, color);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (source == null || disabled) {
			return super.onTouchEvent(event);
		}

		// Every event goes to the detector so double taps are noticed while dragging.
		gestureDetector.onTouchEvent(event);

		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

		switch (actionMask) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				//Recalculate source rect in case it has been moved
				Rect sourceBounds = new Rect();
				View sourceView = source.getView();
				sourceView.getGlobalVisibleRect(sourceBounds);

				// Raw screen coordinates are turned into source-relative ones, e.g. raw (120,400)
				// with bounds left 20, top 300 gives (100,100).
				if (sourceBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
					int relX = (int) (event.getRawX() - sourceBounds.left);
					int relY = (int) (event.getRawY() - sourceBounds.top);

					//Move picker
					boolean validLocation = validatedDirectSetPicker(relX, relY);

					if (validLocation && listener != null) {
						listener.onColorPickerPositionChanged(relX, relY, picker.getColor());
					}
				}
				// Consuming DOWN, even outside the source, keeps the MOVE and UP events of the
				// gesture coming here.
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				// Reported at the end of every gesture, whether or not the marker moved.
				if (listener != null) {
					listener.onPickerColorStopped(picker.getColor());
				}
				return true;
		}
		return false;
	}

	private void runIfReady(Runnable action) {
		if (isReady) {
			action.run();
		} else {
			pendingActions.add(action);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing errors in children are recorded so the flush below still runs.
		try {
			super.dispatchDraw(canvas);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		//Run actions which arrived before the view was ready (setSource, setPicker or refreshPickerColor)
		if (!isReady && source != null) {
			isReady = true;
			// Runs once: isReady stays true, so later calls run at once and the list is never read
			// again.
			for (Runnable action : pendingActions) {
				action.run();
			}
		}
	}
}
