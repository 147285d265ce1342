/*
 * Robolectric tests in native graphics mode for three kinds of custom view: a RecyclerView that
 * drops its adapter when detached, a linear layout that records the canvas texture limits into
 * TextureLimits, and three scrim inset layouts that paint their inset foreground only over the
 * window insets. The layout helper measures at exact sizes and lays out at the origin, so each
 * draw lands on known pixels. The TextureLimits static fields are set back to 2048 after every
 * test because one test changes them.
 */
package com.mivorio.dev455392.app1050208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	/**
	 * A plain activity gives the views a context and a window.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@After
	public void resetTextureLimits() {
		// Static fields outlive a single test, so they are restored here after the texture test
		// zeroes them.
		TextureLimits.maxWidth = 2048;
		TextureLimits.maxHeight = 2048;
	}

	private static void layout(View view, int width, int height) {
		// EXACTLY specs force the given size whatever the view would ask for.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(recycler);
		// An empty adapter is enough, since only its presence is checked.
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return null;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}
		});
		assertNotNull(recycler.getAdapter());

		// Removing the view from its parent detaches it, after which getAdapter must return null.
		root.removeView(recycler);

		assertNull(recycler.getAdapter());
	}

	@Test
	public void maxTextureSizeLayoutRecordsLimitsOnFirstHardwareDraw() {
		// Zeroes let the test see whether a draw writes the limits.
		TextureLimits.maxWidth = 0;
		TextureLimits.maxHeight = 0;
		AttributeSet attrs = Robolectric.buildAttributeSet().build();

		MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, attrs);
		layout(software, 10, 10);
		// A bitmap-backed canvas is not hardware accelerated, so the limits stay 0; willNotDraw is
		// true either way.
		software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(0, TextureLimits.maxWidth);
		assertTrue(software.willNotDraw());

		MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(activity, attrs);
		layout(hardware, 10, 10);
		// A RenderNode's recording canvas is hardware accelerated, which takes the view down its
		// hardware path.
		RenderNode node = new RenderNode("test");
		node.setPosition(0, 0, 10, 10);
		RecordingCanvas canvas = node.beginRecording();
		assertTrue(canvas.isHardwareAccelerated());
		hardware.draw(canvas);
		assertTrue(TextureLimits.maxWidth > 0);
		// The recorded limits must equal the recording canvas's maximum bitmap width and height.
		assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
		assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
		node.endRecording();
		assertTrue(hardware.willNotDraw());
	}

	@Test
	public void scrimInsetsLayoutsPaintTheScrimOverTheInsetsOnly() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#ffff0000").build();
		Rect insets = new Rect(10, 20, 30, 40);

		ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
		// Before fitSystemWindows no insets are known, so nothing must be painted.
		assertScrim(frame, false);
		frame.fitSystemWindows(insets);
		assertScrim(frame, true);

		ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
		linear.fitSystemWindows(insets);
		assertScrim(linear, true);

		ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, attrs);
		relative.fitSystemWindows(insets);
		assertScrim(relative, true);
	}

	/** Draws the 100x100 view over white; the bands are 10 left, 20 top, 30 right, 40 bottom. */
	private void assertScrim(View view, boolean painted) {
		layout(view, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		// With insets 10, 20, 30 and 40, (50,10) is in the top band, (50,70) in the bottom band (y
		// 60 or more), (5,50) on the left and (80,50) on the right (x 70 or more); the three white
		// points fall inside the content area from 10 to 70 across and 20 to 60 down.
		int band = painted ? Color.RED : Color.WHITE;
		assertEquals(band, bitmap.getPixel(50, 10));
		assertEquals(band, bitmap.getPixel(50, 70));
		assertEquals(band, bitmap.getPixel(5, 50));
		assertEquals(band, bitmap.getPixel(80, 50));
		assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
		assertEquals(Color.WHITE, bitmap.getPixel(15, 25));
		assertEquals(Color.WHITE, bitmap.getPixel(65, 55));
	}
}
