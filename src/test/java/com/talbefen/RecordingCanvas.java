package com.talbefen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

/** A canvas that only notes what is drawn on it: texts, bitmaps (by their source), paths and circles. */
public class RecordingCanvas extends Canvas {
	public final List<String> texts = new ArrayList<String>();
	public final List<String> bitmaps = new ArrayList<String>();
	public final List<float[]> bitmapPositions = new ArrayList<float[]>();
	public int paths;
	public int circles;

	public RecordingCanvas(int width, int height) {
		super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		texts.add(text);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		bitmaps.add(Shadows.shadowOf(bitmap).getDescription());
		bitmapPositions.add(new float[] {left, top});
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		bitmaps.add(Shadows.shadowOf(bitmap).getDescription());
		bitmapPositions.add(new float[] {dst.left, dst.top});
	}

	@Override
	public void drawPath(Path path, Paint paint) {
		paths++;
	}

	@Override
	public void drawCircle(float cx, float cy, float radius, Paint paint) {
		circles++;
	}

	/** Where the first bitmap from the given source was drawn (its top left corner), or null. */
	public float[] bitmapAt(String source) {
		for (int i = 0; i < bitmaps.size(); i++) {
			if (bitmaps.get(i).contains(source)) {
				return bitmapPositions.get(i);
			}
		}
		return null;
	}

	/** How many bitmaps drawn came from a source whose name contains the given text. */
	public int bitmapsFrom(String source) {
		int count = 0;
		for (String bitmap : bitmaps) {
			if (bitmap.contains(source)) {
				count++;
			}
		}
		return count;
	}
}
