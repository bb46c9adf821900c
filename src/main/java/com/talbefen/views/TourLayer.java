/*
 * Draws a tour over the map tile view. When enabled, the tour manager's route is drawn as a blue
 * polyline with start and finish icons. Each POI inside the visible lat/lon bounds is then drawn
 * as a pin whose look depends on zoom and visited state. A tap is matched to the closest POI
 * within a density-scaled radius and passed to the tour manager. initLayer must run before drawing
 * or tapping because it creates the paints, the path and the display metrics, and hit testing
 * searches the POI list fetched by the most recent draw.
 */
package com.talbefen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talbefen.domain.TourPOI;
import com.talbefen.tours.TourManager;

import java.util.List;

import net.norlalix.R;

public class TourLayer implements TalbefenMapLayer {
	/**
	 * Radius in density-independent units; getPOIFromPoint multiplies it by dm.density, so 10 at
	 * density 2.0 allows 20 pixels in each axis.
	 */
	private static final int TAP_RADIUS = 10;
	private DisplayMetrics dm;
	private TourManager tourManager;
	private Paint paintIcon;
	private Paint paintIconStroke;
	private Paint paintText;
	private List<Location> points;
	private Paint paintPath;
	private Path path;
	/**
	 * Refreshed on every onDraw; taps search this snapshot, so a tap before the first draw finds
	 * no POI.
	 */
	private List<TourPOI> tourPOIList;
	/**
	 * Fixed at construction; when false, only the POI pins are drawn and the route is never
	 * fetched.
	 */
	private boolean showPath;
	private TalbefenMapTileView view;
	
	public TourLayer(TourManager tourManager, boolean showPath) {
		this.tourManager = tourManager;
		this.showPath = showPath;
		
	}
	
	@Override
	public void initLayer(TalbefenMapTileView view) {
		this.view = view;
		// Used only for its density, which scales the tap radius.
		dm = new DisplayMetrics();
		WindowManager wmgr = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
		wmgr.getDefaultDisplay().getMetrics(dm);

		paintIcon = new Paint();
		paintIcon.setStyle(Style.FILL);
		paintIcon.setColor(Color.WHITE);
		paintIcon.setStrokeWidth(2.0f);
        
        paintIconStroke = new Paint();
        paintIconStroke.setStyle(Style.STROKE);
        paintIconStroke.setColor(Color.RED);
        paintIconStroke.setStrokeWidth(3.0f);
        paintIconStroke.setStrokeCap(Paint.Cap.ROUND);
        paintIconStroke.setStrokeJoin(Paint.Join.ROUND);
        
        paintText = new Paint();
        paintText.setTextSize(16);
        paintText.setColor(Color.BLACK);
        paintText.setFakeBoldText(true);
        paintText.setTextAlign(Align.CENTER);
        
		paintPath = new Paint();
		paintPath.setColor(Color.BLUE);
		paintPath.setStyle(Style.STROKE);
		paintPath.setStrokeWidth(4f);
		paintPath.setAlpha(200);
		paintPath.setAntiAlias(true);
		paintPath.setStrokeCap(Paint.Cap.ROUND);
		paintPath.setStrokeJoin(Paint.Join.ROUND);
        
		path = new Path();
	}
	
	@Override
	public void onDraw(Canvas canvas, RectF latLonBounds) {
		// The same Path object is reused every frame, so it is reset first; otherwise earlier
		// segments would be drawn again.
		path.reset();
		
        if(showPath) {
        	points = tourManager.getTourRoute();
        	
            Bitmap bmpStart = BitmapFactory.decodeResource(view.getResources(), R.drawable.tru_shield8);
            Bitmap bmpFinish;
          	// Zoom 15 or lower uses a different finish bitmap, the same threshold drawNumberedPin
          	// uses to switch pin styles.
          	if(view.getZoom() <= 15) {
            	bmpFinish = BitmapFactory.decodeResource(view.getResources(), R.drawable.tru_shield2);
            }
            else {
            	bmpFinish = BitmapFactory.decodeResource(view.getResources(), R.drawable.tru_shield7);
            } 
                	
        	
            // A one-point route gives a path holding only a moveTo, and the start and finish icons
            // land on the same spot.
            if (points != null && points.size() > 0) {
            	int sx = view.getMapXForPoint(points.get(0).getLongitude());
            	int sy = view.getMapYForPoint(points.get(0).getLatitude());
            	int fx = view.getMapXForPoint(points.get(points.size() - 1).getLongitude());
	        	int fy = view.getMapYForPoint(points.get(points.size() - 1).getLatitude());

	        	path.moveTo(sx, sy);
	            for (int i = 1; i < points.size(); i++) {
	                Location location = points.get(i);
		            
	            	int x = view.getMapXForPoint(location.getLongitude());
	            	int y = view.getMapYForPoint(location.getLatitude());
	            	path.lineTo(x, y);
	            }
	            
	            canvas.drawPath(path, paintPath);
	            
		        drawIcon(canvas, bmpStart, sx, sy);
		        drawIcon(canvas, bmpFinish, fx, fy);
            }    
        }
           
        tourPOIList = tourManager.getTourPOI();

		if (tourPOIList != null) {
           	for (TourPOI poi : tourPOIList) {
           		// Latitude is tested against bottom as the minimum and top as the maximum; with
           		// bottom 50.0 and top 50.2, a POI at 50.1 is drawn and one at 50.3 is skipped.
           		if(poi.getLat() < latLonBounds.bottom || poi.getLat() > latLonBounds.top || 
           				poi.getLon() < latLonBounds.left || poi.getLon() > latLonBounds.right) {
           			continue;
           		}
	           	int x = view.getMapXForPoint(poi.getLon());
	           	int y = view.getMapYForPoint(poi.getLat());
	           	
	           	drawNumberedPin(canvas, x, y, poi.getNumberLabel(), poi.isVisited(), view.getZoom());
        	}
        }
	}
	
	@Override
	public void destroyLayer() {
	}

	@Override
	public boolean onTouchEvent(PointF point) {
       // Returns true only when a POI was hit, after the tour manager has been told about it.
       TourPOI selectedPOI = getPOIFromPoint(point);
       boolean result = false;
    	
         if(selectedPOI != null) {
        	 tourManager.onPOIClicked(selectedPOI);
        	 result = true;
         }
         
         return result;
	}

	@Override
	public boolean onLongPressEvent(PointF point) {
		// Long presses are never consumed by this layer.
		return false;
	}
	
	@Override
	public boolean drawInScreenPixels() {
		return false;
	}
	
	private void drawIcon(Canvas canvas, Bitmap bmp, int x, int y) {
        // Centres the bitmap on the point: a 32x32 bitmap at (100,100) has its top-left corner at
        // (84,84).
        int dx = bmp.getWidth()/2;
        int dy = bmp.getHeight()/2;
        canvas.drawBitmap(bmp, x - dx, y - dy, paintIcon);
	}
	
	private void drawNumberedPin(Canvas canvas, int cx, int cy, int number, boolean visited, int zoom) {
		// At zoom 15 or lower a bitmap chosen by visited state is drawn; above that, a white
		// circle with a coloured ring and the POI number.
		if(zoom <= 15) {
			Bitmap bmpPOI;
			if(visited) {
				bmpPOI = BitmapFactory.decodeResource(view.getResources(), R.drawable.velcom_mini);
			}
			else {
				bmpPOI = BitmapFactory.decodeResource(view.getResources(), R.drawable.tru_shield2);
			} 							          
			drawIcon(canvas, bmpPOI, cx, cy);
		}
		else {
	        int radius = 13;
	        canvas.drawCircle(cx, cy, radius, paintIcon);
	        if(visited) {
	        	// paintIconStroke is shared between pins, so its colour is set on every call
	        	// before the ring is drawn.
	        	paintIconStroke.setColor(Color.DKGRAY);
	        }
	        else {
	            paintIconStroke.setColor(Color.RED);
	        }
	        canvas.drawCircle(cx, cy, radius, paintIconStroke); 
	        
	        // Labels of zero or below are shown as "*".
	        if(number > 0) {
	        	// Six pixels below the centre puts the 16-pixel bold text roughly in the middle of
	        	// the 13-pixel circle.
	        	canvas.drawText(""+number, cx, cy+6, paintText);
	        }
	        else {
	            canvas.drawText("*", cx, cy+6, paintText);
	        }
		}
	}
	
	private TourPOI getPOIFromPoint(PointF point) {
		TourPOI result = null;
		// r starts as the tap radius and shrinks to the best match found so far, so a later POI
		// replaces an earlier one only if it is as close or closer.
		float r = TAP_RADIUS * dm.density;
		
		if (tourPOIList != null) {
			int ex = (int)point.x;
			int ey = (int)point.y;
			for (int i = 0; i < tourPOIList.size(); i++) {
				TourPOI tourPOI = tourPOIList.get(i);
				// Uses the rotated projection, unlike onDraw, which uses getMapXForPoint and
				// getMapYForPoint; the tap point is compared in that rotated space.
				int x = view.getRotatedMapXForPoint(tourPOI.getLat(), tourPOI.getLon());
				int y = view.getRotatedMapYForPoint(tourPOI.getLat(), tourPOI.getLon());
				
				// Box test on both axes: with r = 20, a POI 5 px away in x and 12 px in y matches
				// and r drops to 12. Because the test is <=, the later of two equally close POIs
				// wins.
				if (Math.abs(x - ex) <= r && Math.abs(y - ey) <= r) {
					r = Math.max(Math.abs(x - ex), Math.abs(y - ey));
					result = tourPOI;
				}
			}
		}
		
		return result;
	}

}
