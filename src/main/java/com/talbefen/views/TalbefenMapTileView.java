/*
 * Draws a pannable map from tile files already on storage and hosts the overlay layers. The centre
 * latitude, longitude and zoom define the view. A screen position is the fractional tile-number
 * difference from the centre, times 256 pixels, offset from the view centre, and
 * getLatLonFromScreenPoint inverts that. onDraw paints a background, draws each stored tile that
 * covers the view, then passes the visible latitude/longitude box to every layer. Gestures move
 * the centre and call refreshMap; no tile is fetched here.
 */
package com.talbefen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talbefen.ResourceManager;
import com.talbefen.activities.TalbefenApplication;
import com.talbefen.osm.LatLon;
import com.talbefen.osm.MapUtils;
import com.talbefen.utils.ExternalContentHelper;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.map.TileSourceManager;

/**
 * The map: cached 256-pixel Web Mercator tiles around a centre at an integer zoom, not rotated,
 * with the layers drawn over them in the order they were added. A tap goes to the layers, topmost
 * first, until one takes it; a drag pans the map.
 */
public class TalbefenMapTileView extends View {
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 18;

	private double latitude;
	private double longitude;
	/**
	 * Default zoom used when the starting intent gives none.
	 */
	private int zoom = 15;
	private List<TalbefenMapLayer> layers = new ArrayList<TalbefenMapLayer>();
	private GestureDetector gestureDetector;

	public TalbefenMapTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector go on to report taps, long presses
				// and scrolls for this gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				PointF point = new PointF(e.getX(), e.getY());
				// Layers are tried from the last one added down to the first. The first whose
				// onTouchEvent returns true stops the loop, so lower layers never see that tap.
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i).onTouchEvent(point)) {
						break;
					}
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				PointF point = new PointF(e.getX(), e.getY());
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i).onLongPressEvent(point)) {
						break;
					}
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX and distanceY are the finger's movement since the last scroll event,
				// reversed, and the point that far from the centre becomes the new centre, so the
				// map follows the finger. For example, dragging 100 px to the left gives distanceX
				// = 100, and the point 100 px right of centre moves to the centre.
				LatLon l = getLatLonFromScreenPoint(getCenterPointX() + distanceX, getCenterPointY() + distanceY);
				setLatLon(l.getLatitude(), l.getLongitude());
				refreshMap();
				return true;
			}
		});
	}

	public void addLayer(TalbefenMapLayer layer) {
		layers.add(layer);
		// initLayer runs at add time, with the view already built, as MapActivity does after
		// findViewById.
		layer.initLayer(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		for (TalbefenMapLayer layer : layers) {
			// Each layer's destroyLayer runs when the view leaves the window.
			layer.destroyLayer();
		}
		super.onDetachedFromWindow();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		// Clamped into range; for example, 20 becomes 18 and 0 becomes 1.
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	/**
	 * Stored as given, with no range check.
	 */
	public void setLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** Redraws the map; callable from any thread. */
	public void refreshMap() {
		postInvalidate();
	}

	/** Zoom changes are not animated, so the map is never in the middle of one. */
	public boolean isZooming() {
		return false;
	}

	public int getCenterPointX() {
		return getWidth() / 2;
	}

	public int getCenterPointY() {
		return getHeight() / 2;
	}

	public int getMapXForPoint(double lon) {
		// The fractional tile difference is multiplied by 256 and added to the centre, and the
		// cast truncates toward zero. For example, at any zoom a point 0.5 tiles east of the
		// centre lands 128 px right of the centre column.
		return (int) ((MapUtils.getTileNumberX(zoom, lon) - MapUtils.getTileNumberX(zoom, longitude)) * TILE_SIZE) + getCenterPointX();
	}

	public int getMapYForPoint(double lat) {
		// Tile Y grows southward, so points north of the centre get smaller y values and appear
		// higher on screen.
		return (int) ((MapUtils.getTileNumberY(zoom, lat) - MapUtils.getTileNumberY(zoom, latitude)) * TILE_SIZE) + getCenterPointY();
	}

	/**
	 * The map is never rotated, so the rotated forms forward to the plain ones and ignore the
	 * other coordinate.
	 */
	public int getRotatedMapXForPoint(double lat, double lon) {
		return getMapXForPoint(lon);
	}

	public int getRotatedMapYForPoint(double lat, double lon) {
		return getMapYForPoint(lat);
	}

	public LatLon getLatLonFromScreenPoint(float x, float y) {
		// Inverse of getMapXForPoint and getMapYForPoint, without the int truncation. For example,
		// x = centre + 256 is exactly one tile east of the centre.
		double tileX = MapUtils.getTileNumberX(zoom, longitude) + (x - getCenterPointX()) / TILE_SIZE;
		double tileY = MapUtils.getTileNumberY(zoom, latitude) + (y - getCenterPointY()) / TILE_SIZE;
		return new LatLon(MapUtils.getLatitudeFromTile(zoom, tileY), MapUtils.getLongitudeFromTile(zoom, tileX));
	}

	public boolean isPointOnTheRotatedMap(double lat, double lon) {
		int x = getMapXForPoint(lon);
		int y = getMapYForPoint(lat);
		// Points on the edges count as on the map, since the comparisons use <= width and <=
		// height.
		return x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(238, 238, 228));
		ResourceManager resourceManager = ((TalbefenApplication) getContext().getApplicationContext()).getResourceManager();
		// left and top are the fractional tile numbers of the view's top-left corner. The loops
		// start at their floor so a partly visible tile is drawn, and they stop once a tile would
		// start past the right or bottom edge. For example, a 512-px-wide view centred at tile X
		// 100.25 gives left = 99.25 and draws x = 99, 100 and 101.
		double left = MapUtils.getTileNumberX(zoom, longitude) - (double) getCenterPointX() / TILE_SIZE;
		double top = MapUtils.getTileNumberY(zoom, latitude) - (double) getCenterPointY() / TILE_SIZE;
		for (int x = (int) Math.floor(left); x < left + (double) getWidth() / TILE_SIZE; x++) {
			for (int y = (int) Math.floor(top); y < top + (double) getHeight() / TILE_SIZE; y++) {
				// Tiles are always looked up from the Mapnik source. decodeFile returns null for a
				// missing or unreadable file, and the background colour then shows in that place.
				String tileId = resourceManager.calculateTileId(TileSourceManager.getMapnikSource(), x, y, zoom);
				Bitmap tile = BitmapFactory.decodeFile(ExternalContentHelper.getTileFilePath(null, tileId));
				if (tile != null) {
					// Screen corner of the tile; for example, tile 99 with left at 99.25 starts at
					// -64 px.
					float tileLeft = (float) ((x - left) * TILE_SIZE);
					float tileTop = (float) ((y - top) * TILE_SIZE);
					canvas.drawBitmap(tile, null, new RectF(tileLeft, tileTop, tileLeft + TILE_SIZE, tileTop + TILE_SIZE), null);
				}
			}
		}
		LatLon northWest = getLatLonFromScreenPoint(0, 0);
		LatLon southEast = getLatLonFromScreenPoint(getWidth(), getHeight());
		// Bounds are in degrees: left and top are west and north, right and bottom are east and
		// south. Bottom is therefore smaller than top, unlike a screen RectF.
		RectF latLonBounds = new RectF((float) northWest.getLongitude(), (float) northWest.getLatitude(),
				(float) southEast.getLongitude(), (float) southEast.getLatitude());
		// Layers draw after all the tiles, in the order they were added.
		for (TalbefenMapLayer layer : layers) {
			layer.onDraw(canvas, latLonBounds);
		}
	}
}
