package com.garriria.imaphotos;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

public class InstagramTest extends AppTest {

	@Test
	public void instagramEntryShowsRecentPhotosToPick() throws Exception {
		Activity grid = FacebookTest.tap(device, FacebookTest.dirs(device, start()), "INSTAGRAM");
		assertTrue(grid instanceof AcGrid);
		// Picks the newest (foto5) and the third (foto3), then drops the newest
		GridView g = FacebookTest.pick(device, grid, false, 0, 2, 0);
		assertEquals(5, g.getCount());
		assertEquals(1, app.countSelected());
		assertEquals("2", ((SelectedImageInstagram) app.getSelectedImage(0)).getId());
		// The strip's photo opens in AcFullSize at standard resolution: foto3, 640x480 at 640 wide
		LinearLayout strip = (LinearLayout) grid.findViewById(R.id.scrollLinearLayout);
		assertEquals(1, strip.getChildCount());
		strip.getChildAt(0).performClick();
		Activity full = device.follow();
		assertEquals(480, ((BitmapDrawable) ((ImageView) full.findViewById(R.id.imageView)).getDrawable()).getBitmap().getHeight());
	}
}
