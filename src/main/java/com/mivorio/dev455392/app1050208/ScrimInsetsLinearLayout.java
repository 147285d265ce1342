/*
 * LinearLayout that paints a foreground drawable over the system window insets around its
 * children, the same way the frame variant does. fitSystemWindows copies the insets, consumes them
 * and schedules a redraw. draw then covers the top and bottom strips at full width and the side
 * strips between them. The drawable is taken from the insetForeground attribute and is attached as
 * a callback only while the view is in a window.
 */
package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Null when insetForeground is not set; painting is skipped then.
	 */
	private Drawable scrimDrawable;
	/**
	 * Null until fitSystemWindows delivers insets; until then draw paints no strips.
	 */
	private Rect insets;

	/**
	 * A single Rect reused for all four strips, so draw allocates nothing.
	 */
	private Rect scrimBounds = new Rect();

	private ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback {
	}

	/**
	 * Constructor
	 */
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	/**
	 * Constructor
	 */
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}



	/**
	 * Reads the ScrimInsetsFrameLayout styleable, so this layout accepts the same insetForeground
	 * attribute; the TypedArray is recycled once the drawable is taken.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout,
				defStyle, 0);

		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		a.recycle();

		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Strips are painted after the children, so they cover content. Example: a 720x1280 view
		// with top 48 and right 96 gives top (0,0,720,48) and right (624,48,720,1280); the bottom
		// and left strips are empty.
		if (insets != null && scrimDrawable != null) {
			int restoreCount = canvas.save();
			// Shifting by the scroll offset pins the strips to the view's visible edges.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds
					.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Restore
			canvas.restoreToCount(restoreCount);
		}
	}



	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The stored Rect is a copy of the argument. Returning true consumes the insets, so
		// children are not padded for them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		// Redraw is posted for the next animation frame, not done right away.
		postInvalidateOnAnimation();

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The view becomes the drawable's callback only while attached, so the drawable can
			// request redraws; the callback is dropped on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(ScrimInsetsLinearLayout.OnInsetsCallback callback) {
		this.insetsCallback = callback;
	}
}
