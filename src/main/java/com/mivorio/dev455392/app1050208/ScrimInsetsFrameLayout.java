/*
 * FrameLayout that keeps the system window insets it receives and paints a foreground drawable
 * over the four inset strips around its content. The drawable comes from the insetForeground
 * styled attribute. fitSystemWindows stores the insets and schedules a redraw, and draw paints the
 * strips over the children. The drawable's callback is set only while the view is attached to a
 * window.
 */
package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	/**
	 * Null when insetForeground is not set; nothing is painted then.
	 */
	private Drawable scrimDrawable;
	/**
	 * Stays null until the first fitSystemWindows call, and draw skips painting until then.
	 */
	private Rect insets;

	/**
	 * Reused for every strip on every draw, so drawing allocates nothing.
	 */
	private Rect scrimBounds = new Rect();

	private ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback {
	}

	/**
	 * Constructor
	 */
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	/**
	 * Constructor
	 */
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}



	/**
	 * Reads insetForeground with the given default style, then recycles the TypedArray as required
	 * once its values are taken.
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
		// Top and bottom span the full width; left and right fill only the space between them, so
		// the corners are painted once. Example: a 1080x1920 view with insets top 63, bottom 126
		// and left and right 0 gives top (0,0,1080,63) and bottom (0,1794,1080,1920), while left
		// and right are empty.
		if (insets != null && scrimDrawable != null) {
			int restoreCount = canvas.save();
			// Offsetting by the scroll position keeps the strips on the visible edges when the
			// view's content is scrolled.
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
		// Copied so later changes to the caller's Rect do not alter the stored insets. Returning
		// true marks the insets as consumed, so child views are not padded for them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		// Schedules the redraw for the next animation frame.
		postInvalidateOnAnimation();

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable ask this view to redraw when its state changes; the callback is
			// cleared on detach.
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

	public void setOnInsetsCallback(ScrimInsetsFrameLayout.OnInsetsCallback callback) {
		this.insetsCallback = callback;
	}


}
