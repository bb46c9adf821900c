/*
 * Draws arrows around the map centre pointing toward up to two POIs chosen by the TourManager, the
 * first in red and the second in green. Each POI also gets a label box in the top-left corner with
 * its title and formatted distance. On each draw the TourManager recomputes these POIs, then
 * distance and bearing are measured from the view's centre coordinates. Label text and box width
 * are cached per colour and rebuilt only when distChanged reports a large enough change.
 */
package com.talbefen.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talbefen.domain.TourPOI;
import com.talbefen.osm.MapUtils;
import com.talbefen.tours.TourManager;

public class PointNavigationLayer implements TalbefenMapLayer {
	protected static final int DIST_TO_SHOW = 120;
	protected static final int RADIUS = 10;

	private TalbefenMapTileView view;
	private Paint paintBlack;
	private Paint paintAlphaGray;
	private Paint pointRed;
	private Paint pointGreen;
	
	private Resources resources;
	/**
	 * Screen density, raised by 1.5 on large screens; it scales label boxes, text and corners but
	 * not the arrows.
	 */
	private float scaleCoefficient;
	private float roundCorner;

	private Path pathForDirection;
	private RectF boundsForDistRed;
	private RectF boundsForDistGreen;

	private String cachedDistStringRed = null;
	private int cachedMetersRed = 0;

	private String cachedDistStringGreen = null;
	private int cachedMetersGreen = 0;

	private DisplayMetrics dm;

	private boolean useMeters = false;
	
	private TourManager tourManager;
	
	/**
	 * Reused output of distanceBetween: index 0 is the distance in metres, index 1 the initial
	 * bearing in degrees.
	 */
	private float[] calculations = new float[2];

	public PointNavigationLayer(TourManager tourManager) {
		this.tourManager = tourManager;
	}

	@Override
	public void initLayer(TalbefenMapTileView view) {
		this.view = view;
		this.resources = view.getResources();
		dm = new DisplayMetrics();
		WindowManager wmgr = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		wmgr.getDefaultDisplay().getMetrics(dm);
		scaleCoefficient = dm.density;
		// Pixels over density times 160 give the side in inches: 1080 px at density 3 is 2.25, so
		// no boost; 1600 px at density 2 is 5, so the scale becomes 3.
		float smallestScreenWidth = (float)dm.widthPixels / (dm.density * DisplayMetrics.DENSITY_DEFAULT);
		float smallestScreenHeight = (float)dm.heightPixels / (dm.density * DisplayMetrics.DENSITY_DEFAULT);
		float smallestScreen = Math.min(smallestScreenWidth, smallestScreenHeight);
		if (smallestScreen > 2.5f) {
			scaleCoefficient = scaleCoefficient * 1.5f;
		}
		roundCorner = 3 * scaleCoefficient;

		pointRed = new Paint();
		pointRed.setColor(Color.rgb(250, 80, 80));
		pointRed.setAntiAlias(true);
		pointRed.setStyle(Style.FILL);

		pointGreen = new Paint();
		pointGreen.setColor(Color.rgb(0, 255, 127));
		pointGreen.setAntiAlias(true);
		pointGreen.setStyle(Style.FILL);

		paintBlack = new Paint();
		paintBlack.setStyle(Style.STROKE);
		paintBlack.setColor(Color.BLACK);
		paintBlack.setTextSize(15 * scaleCoefficient);
		paintBlack.setAntiAlias(true);

		paintAlphaGray = new Paint();
		paintAlphaGray.setStyle(Style.FILL_AND_STROKE);
		paintAlphaGray.setColor(Color.LTGRAY);
		paintAlphaGray.setAlpha(180);

		pathForDirection = new Path();
		// The red box sits at the top and the green one 3 units below it, both in unscaled units;
		// the right edge is later set from the text width.
		boundsForDistRed = new RectF(0, 0, 75, 32);
		boundsForDistGreen = new RectF(0, 35, 75, 67);
		scaleRect(boundsForDistRed);
		scaleRect(boundsForDistGreen);
	}

	private void scaleRect(RectF r){
		r.bottom *= scaleCoefficient;
		r.left *= scaleCoefficient;
		r.right *= scaleCoefficient;
		r.top *= scaleCoefficient;
	}

	@Override
	public void onDraw(Canvas canvas, RectF latLonBounds) {
		TourPOI pointToNavigateRed = null;
		TourPOI pointToNavigateGreen = null;
		if(tourManager != null){
			tourManager.calculateNavigatedPOI(view);
			pointToNavigateRed = tourManager.getFirstNavigatedPOI();
			pointToNavigateGreen = tourManager.getSecondNavigatedPOI();
		}
		// When neither POI exists nothing is drawn and both caches keep their values; a single
		// missing one clears its own cache below.
		if(pointToNavigateRed != null || pointToNavigateGreen != null){
			drawPointToNavigate(canvas, pointToNavigateRed, true);
			drawPointToNavigate(canvas, pointToNavigateGreen, false);
		}
	}

	private void drawPointToNavigate(Canvas canvas, TourPOI pointToNavigate, boolean isRed) {
		if(pointToNavigate == null){
			if (isRed) {
				cachedMetersRed = 0;
				cachedDistStringRed = null;
			} else {
				cachedMetersGreen = 0;
				cachedDistStringGreen = null;
			}
			return;
		}
		Paint point;
		int cachedMeters;
		String cachedDistString;
		RectF boundsForDist;
		if (isRed) {
			point = pointRed;
			// Works on local copies of this colour's cache and writes them back at the end, so red
			// and green labels are cached separately.
			cachedMeters = cachedMetersRed;
			cachedDistString = cachedDistStringRed;
			boundsForDist = boundsForDistRed;
		} else {
			point = pointGreen;
			cachedMeters = cachedMetersGreen;
			cachedDistString = cachedDistStringGreen;
			boundsForDist = boundsForDistGreen;
		}
		// 1. Draw view direction
		Location.distanceBetween(view.getLatitude(), view.getLongitude(), pointToNavigate.getLat(), pointToNavigate.getLon(), calculations);
		int distance = (int) calculations[0];
		float bearing  =  calculations[1];
		pathForDirection.reset();
		// A triangle with its apex at the origin and its base 1.5 units below, 1 unit wide.
		pathForDirection.moveTo(0, 0);
		pathForDirection.lineTo(.5f, 1.5f);
		pathForDirection.lineTo(-.5f, 1.5f);
		pathForDirection.lineTo(0, 0);
        float radiusBearing = DIST_TO_SHOW;
		Matrix m = new Matrix();
		m.reset();
		// Scaled to 20 dp wide and 30 dp tall and moved 120 dp above the centre. It is then
		// rotated about the centre by the bearing, so at bearing 0 the apex points straight up and
		// at 90 to the right.
		m.postScale(RADIUS * dm.density * 2, 20 * dm.density);
		m.postTranslate(0, -radiusBearing * dm.density);
		m.postTranslate(view.getCenterPointX(), view.getCenterPointY());
		m.postRotate(bearing, view.getCenterPointX(), view.getCenterPointY());
		pathForDirection.transform(m);
		canvas.drawPath(pathForDirection, point);
		
		if (distChanged(cachedMeters, distance)) {
			cachedMeters = distance;
			// Within 20 m the label disappears; resetting cachedMeters to 0 makes distChanged
			// rebuild it once the distance grows again.
			if (distance <= 20) {
				cachedMeters = 0;
				cachedDistString = null;
			} else {
				String pointTitle = pointToNavigate.getTitle();
				int maxLength = 32;
				// Titles longer than 32 characters keep their first 30 plus "...".
				if (pointTitle.length() > maxLength) {
					pointTitle = pointTitle.substring(0, maxLength -2) + "...";
				}
				
				cachedDistString = pointTitle + "(" + MapUtils.getFormattedDistance(cachedMeters, useMeters, resources) + ")";
				int margin = 25;
				// The box widens or shrinks to the text width plus 25 scaled units, measured from
				// its left edge.
				boundsForDist.right = paintBlack.measureText(cachedDistString) + margin * scaleCoefficient + boundsForDist.left;
			}
		}

		if (cachedDistString != null) {
			canvas.drawRoundRect(boundsForDist, roundCorner, roundCorner, paintAlphaGray);
			canvas.drawRoundRect(boundsForDist, roundCorner, roundCorner, paintBlack);
			int offsetx = 8;
			int offsety = 15;
			// A dot in the arrow's colour, with the text to its right.
			canvas.drawCircle(boundsForDist.left + offsetx * scaleCoefficient, boundsForDist.bottom - offsety * scaleCoefficient, 4 * scaleCoefficient, point);
			canvas.drawText(cachedDistString, boundsForDist.left + (offsetx + 7) * scaleCoefficient, boundsForDist.bottom - (offsety - 6) * scaleCoefficient, paintBlack);
		}
		
		if (isRed) {
			cachedMetersRed = cachedMeters;
			cachedDistStringRed = cachedDistString;
		} else {
			cachedMetersGreen = cachedMeters;
			cachedDistStringGreen = cachedDistString;
		}
	}

	/**
	 * Example: from 500 m, 496 m is a 0.8% change and keeps the old label, while 495 m is 1% and
	 * rebuilds it. From 20000 m, moving 100 m closer triggers a rebuild though it is only 0.5%,
	 * while moving away needs 200 m.
	 */
	private boolean distChanged(int oldDist, int dist) {
		// first value, 100 m closer, or a relative change of at least 1%
		return oldDist == 0 || oldDist - dist >= 100
				|| !(Math.abs(((float)dist - oldDist)/oldDist) < 0.01);
	}

	@Override
	public void destroyLayer() {
	}

	@Override
	public boolean onTouchEvent(PointF point) {
		return false;
	}
	
	@Override
	public boolean onLongPressEvent(PointF point) {
		return false;
	}

	@Override
	public boolean drawInScreenPixels() {
		return false;
	}

	/**
	 * Takes effect when the next label is built; the current label stays until the distance
	 * changes enough.
	 */
	public void doUseMeters(boolean use) {
		this.useMeters = use;
	}
}
