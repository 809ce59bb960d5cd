package com.nordeto.geazyalbumtop;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** Measures the album layout at the given size and returns the cover's measured width and height. */
	private static int[] coverSize(int width, int height) {
		FrameLayout host = new FrameLayout(RuntimeEnvironment.getApplication());
		// Inflated against the host but not attached, so the layout params are built for a
		// FrameLayout.
		ViewGroup album = (ViewGroup) LayoutInflater.from(host.getContext()).inflate(R.layout.album, host, false);
		album.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		host.addView(album);
		host.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		// The cover is expected to be the layout's first child.
		View cover = album.getChildAt(0);
		return new int[] { cover.getMeasuredWidth(), cover.getMeasuredHeight() };
	}

	@Test
	public void coverKeepsImageRatioWithinHalfItsParent() {
		// The square placeholder fills the width while that stays under half the height
		assertEquals(400, coverSize(400, 1000)[0]);
		assertEquals(400, coverSize(400, 1000)[1]);
		// A lower parent limits the cover to half its height, still square
		assertEquals(300, coverSize(400, 600)[0]);
		assertEquals(300, coverSize(400, 600)[1]);
	}
}
