package com.talbefen;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.talbefen.render.PointRenderer;

import net.norlalix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PointRendererTest {

	@Test
	public void iconDependsOnCategorySubtypeAndZoom() {
		// subtype 38 shows only above zoom 16; subtype 35 from zoom 15, outside the zoom-16 block
		assertEquals(0, PointRenderer.getPointBitmap(16, 1, 38));
		assertEquals(R.drawable.mot_shield2, PointRenderer.getPointBitmap(17, 1, 38));
		assertEquals(R.drawable.h_postoffice, PointRenderer.getPointBitmap(15, 1, 35));
		// the icon changes with the zoom, and nothing below it
		assertEquals(0, PointRenderer.getPointBitmap(11, 4, 13));
		assertEquals(R.drawable.h_mast, PointRenderer.getPointBitmap(12, 4, 13));
		assertEquals(R.drawable.h_windmill, PointRenderer.getPointBitmap(14, 4, 13));
		assertEquals(R.drawable.h_vineyard, PointRenderer.getPointBitmap(18, 4, 13));
		// a bounded range, and a category with no icons
		assertEquals(R.drawable.h_cable_car, PointRenderer.getPointBitmap(14, 5, 1));
		assertEquals(0, PointRenderer.getPointBitmap(15, 5, 1));
		assertEquals(0, PointRenderer.getPointBitmap(18, 9, 1));

		// the ids are the app's own drawables
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("h_traffic_light", res.getResourceEntryName(PointRenderer.getPointBitmap(17, 1, 38)));
	}
}
