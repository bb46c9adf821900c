/*
 * Contract for a map overlay: bound to a tile view, then asked to draw for given lat/lon bounds,
 * consume taps or long presses, and be destroyed.
 */
package com.talbefen.views;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public interface TalbefenMapLayer {
	public void initLayer(TalbefenMapTileView view);
	
	public void onDraw(Canvas canvas, RectF latLonBounds);
	
	public boolean onTouchEvent(PointF point);
	
	public boolean onLongPressEvent(PointF point);
	
	public void destroyLayer();
	
	public boolean drawInScreenPixels();
}
