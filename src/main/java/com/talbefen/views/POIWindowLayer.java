/*
 * Draws a popup for the current tour POI: a white rounded window joined by a line to the POI's map
 * position. The window holds the POI title wrapped to the screen width, one of its images scaled
 * to fit, and a close button on the top-right corner. drawPOIPopup reloads the bitmap and
 * recomputes the layout only when the image path or the imageCalculated flag changes. For POIs
 * with several images, each draw posts a delayed UPDATE_IMAGE message, and the main-thread handler
 * then advances the image and refreshes the map. initLayer must run before any drawing.
 */
package com.talbefen.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbefen.domain.TourPOI;
import com.talbefen.tours.TourManager;
import com.talbefen.utils.ExternalContentHelper;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.R;

public class POIWindowLayer implements TalbefenMapLayer {
	private TalbefenMapTileView view;
	private int mediaPlayerHeight;
	private TourPOI currentTourPOI;
	private TourManager tourManager;
	private String tourId;
	private Paint paintIcon;
	private Paint paintText;
	private Paint paintAnchor;
	private PointF wndLink;
	private RectF wndRect;
	private PointF wndSize;
	private PointF imageSize;
	private PointF titleSize;
	private List<String> titleStrings;
	private RectF imageRect;
	private RectF deleteCrossRect;
	private String imagePath;
	private Bitmap imageBmp;
    /**
     * True while the bitmap, title lines and sizes match the current image; clearing it forces a
     * reload and relayout on the next draw.
     */
    private boolean imageCalculated;
    /**
     * Index into the POI's image list; it wraps to 0 after the last image and is reset to 0 when
     * another POI is shown or the data is cleared.
     */
    private int currentPOIImage;
    
    private static final int TITLE_STRING_HEIGHT = 20;
    private static final int UPDATE_IMAGE = 3;
    /**
     * Half the side of the close-button square, which is centred on the window's top-right corner;
     * this much is also kept free from the available width.
     */
    private static final int CLOSE_BUTTON_HALF = 36;
    private static final int VERTICAL_BORDER = 5;
    private static final int HORIZONTAL_BORDER = 5;
    private static final int VERTICAL_MARGIN = 5;
    private static final int HORIZONTAL_MARGIN = 5;
    
    private Handler handler;
    
	public POIWindowLayer(TourManager tourManager, int mediaPlayerHeight){
		this.tourManager = tourManager;
		this.mediaPlayerHeight = mediaPlayerHeight;
		// Bound to the main looper, so image switching runs on the UI thread together with the map
		// refresh it triggers.
		handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_IMAGE:
					if (currentTourPOI != null
							&& currentTourPOI.getImages() != null) {
						// Cycling only happens with more than one image; with three images the
						// index goes 0, 1, 2, 0.
						if (currentTourPOI.getImages().size() > 1) {
							if (currentPOIImage != currentTourPOI.getImages()
									.size() - 1) {
								currentPOIImage++;
							} else {
								currentPOIImage = 0;
							}
							imageCalculated = false;
							// Drops any other pending switch, so only the redraw below schedules
							// the next one.
							removeMessages(UPDATE_IMAGE);
							view.refreshMap();
						}
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void initLayer(TalbefenMapTileView view) {
		this.view = view;
		currentPOIImage = 0;
		paintIcon = new Paint();
		paintIcon.setStyle(Style.STROKE);
		paintText = new Paint();
		paintText.setStyle(Style.FILL);
		paintText.setColor(Color.BLACK);
		paintText.setAntiAlias(true);
		paintText.setTextSize(18);
		paintAnchor = new Paint();
		paintAnchor.setColor(Color.WHITE);
		paintAnchor.setStyle(Style.STROKE);
		paintAnchor.setStrokeWidth(3);
		paintAnchor.setAntiAlias(true);
	}
	
	@Override
	public boolean onTouchEvent(PointF point) {
		// The close button is checked first, so a touch where it overlaps the image closes the
		// window. Touches on the image are consumed without any action.
		if((deleteCrossRect != null && deleteCrossRect.contains(point.x, point.y))){
			imageCalculated = false;
			tourManager.closePOIWnd();
			return true;
		}else if(imageRect != null && imageRect.contains(point.x, point.y)){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public boolean onLongPressEvent(PointF point) {
		return false;
	}

	@Override
	public void onDraw(Canvas canvas, RectF latlonRect) {
		// Cancels the pending image switch; drawPOIPopup posts a new one, so repeated redraws keep
		// one 3-second timer that restarts with each draw.
		handler.removeMessages(UPDATE_IMAGE);
		if(tourManager.getShowPOIWnd()){
			// another POI starts at its first image
			if(currentTourPOI != tourManager.getCurrentTourPOI()){
				currentPOIImage = 0;
			}
			currentTourPOI = tourManager.getCurrentTourPOI();
			tourId = tourManager.getTourId();
			if(currentTourPOI != null){
				int x = view.getMapXForPoint(currentTourPOI.getLon());
				int y = view.getMapYForPoint(currentTourPOI.getLat());
				drawPOIPopup(canvas, x, y);
			}else{
				// Clearing also nulls the touch rectangles, so onTouchEvent stops reacting once
				// the window is gone.
				clearCurrentData();
			}
		}else{
			clearCurrentData();
		}
	}

	@Override
	public void destroyLayer() {
	}

	/**
	 * Decodes the current image file and retries the same path up to three more times while
	 * decoding returns null, then falls back to the built-in drawable. It stores the result in
	 * imageBmp and also returns it. It records imagePath, which drawPOIPopup compares to detect an
	 * image change.
	 */
	private Bitmap loadImage() {
		Bitmap loadedBmp;
		try{
			// With no images, get throws here before imagePath is set, and the catch branch
			// supplies the fallback.
			imagePath = ExternalContentHelper.getImageFilePath(tourId, currentTourPOI.getImages().get(currentPOIImage));
			imageBmp = BitmapFactory.decodeFile(imagePath);
			int count = 0;
			while(imageBmp == null && count < 3){
				imageBmp = BitmapFactory.decodeFile(ExternalContentHelper.getImageFilePath(tourId, currentTourPOI.getImages().get(currentPOIImage)));
				count++;
			}
			if(imageBmp == null){
				imageBmp = BitmapFactory.decodeResource(view.getResources(), R.drawable.ter_shield1);
			}
			loadedBmp = imageBmp;
		}catch (Exception e) {
			// the fallback image is only returned, the stored bitmap stays as it was
			loadedBmp = BitmapFactory.decodeResource(view.getResources(), R.drawable.ter_shield1);
		}
		return loadedBmp;
	}
	
	/**
	 * Computes the scaled image size, the window size and wndLink, the offset from the POI point
	 * to the window's top-left corner. It reads titleSize, so calculateTitle must run first.
	 */
	private void calculateImage(int imageWidth, int imageHeight){
		int deltaPoint = (int) (view.getHeight() * 0.05f);
		int minimalDeltaY = (int) (view.getHeight() * 0.05f);
		// Keeps the two gaps at least 30 px together: at a view height of 200 both are 10, so
		// minimalDeltaY becomes 20.
		if(deltaPoint + minimalDeltaY < 30){
			minimalDeltaY = 30 - deltaPoint;
		}
		int maxWidth = view.getWidth() - 2 * HORIZONTAL_BORDER - 2 * HORIZONTAL_MARGIN - CLOSE_BUTTON_HALF;
		int maxHeight = view.getHeight() - mediaPlayerHeight - VERTICAL_BORDER - 2 * VERTICAL_MARGIN - (int)titleSize.y - minimalDeltaY - deltaPoint;
		imageSize = new PointF(0, 0);
		if(maxWidth >= imageWidth && maxHeight >= imageHeight){
			imageSize.x = imageWidth;
			imageSize.y = imageHeight;
		}else{
			// Images that fit are never enlarged. Example: with maxWidth 664 and maxHeight 600, a
			// 1000x500 image gives ratios 1.51 and 0.83, so width limits it and it becomes
			// 664x332, keeping its aspect ratio.
			float widthP = imageWidth / (float)maxWidth;
			float heightP = imageHeight / (float)maxHeight;
			if(widthP > heightP){
				imageSize.x = maxWidth;
				imageSize.y = (int)(imageHeight * (imageSize.x / imageWidth));
			}else{
				imageSize.y = maxHeight;
				imageSize.x = (int)(imageWidth * (imageSize.y / imageHeight));
			}
		}
		wndSize = new PointF();
		if(titleSize.x > imageSize.x){
			wndSize.x = titleSize.x + VERTICAL_MARGIN + HORIZONTAL_MARGIN;
		}else{
			wndSize.x = imageSize.x + VERTICAL_MARGIN + HORIZONTAL_MARGIN;
		}
		wndSize.y = imageSize.y + titleSize.y + VERTICAL_MARGIN + HORIZONTAL_MARGIN;
		wndLink = new PointF(0, 0);
		// The offset is relative to the POI. Horizontally it is half the leftover width minus
		// deltaPoint. Vertically it is clamped to at least minimalDeltaY, so the window starts
		// below the POI.
		wndLink.x = (view.getWidth() - wndSize.x - CLOSE_BUTTON_HALF) / 2 - deltaPoint;
		wndLink.y = (view.getHeight() - deltaPoint - wndSize.y - mediaPlayerHeight) / 2;
		if(wndLink.y < minimalDeltaY){
			wndLink.y = minimalDeltaY;
		}
	}
	
	/**
	 * A title that fits stays one line; a missing title gives one empty line. Otherwise, a title
	 * measuring 1500 px against 664 px gives 1500/664 = 2, plus one, so 3 lines, each filled by
	 * breakText with as many characters as fit.
	 */
	private void calculateTitle(){
		int maxTitleWidth = view.getWidth() - 2 * HORIZONTAL_BORDER - 2 * HORIZONTAL_MARGIN - CLOSE_BUTTON_HALF;
		String title = "";
		if(tourManager.getCurrentTourPOI() != null && tourManager.getCurrentTourPOI().getTitle() != null){
			title = tourManager.getCurrentTourPOI().getTitle();
		}
		titleStrings = new ArrayList<String>();
		if(paintText.measureText(title) <= maxTitleWidth){
			titleStrings.add(title);
			titleSize = new PointF(paintText.measureText(title), TITLE_STRING_HEIGHT);
		}else{
			int strCount = (int)(paintText.measureText(title) / maxTitleWidth) + 1;
			int currentStrStart = 0;
			for (int i = 0; i < strCount; i++) {
				int currentStrLen = paintText.breakText(title.toCharArray(), currentStrStart, title.length() - currentStrStart, maxTitleWidth, null);
				titleStrings.add(title.substring(currentStrStart, currentStrStart + currentStrLen));
				currentStrStart = currentStrStart + currentStrLen;
			}
			// A wrapped title claims the full width, and its height is 20 px per line.
			titleSize = new PointF(maxTitleWidth, titleStrings.size() * TITLE_STRING_HEIGHT);
		}
	}
	
	/**
	 * Resets layout, index and touch rectangles; imagePath and imageBmp are kept, but the cleared
	 * flag still forces a reload.
	 */
	private void clearCurrentData(){
		currentTourPOI = null;
		currentPOIImage = 0;
		wndLink = null;
		wndSize = null;
		imageSize = null;
		titleSize = null;
		titleStrings = null;
		wndRect = null;
		imageRect = null;
		deleteCrossRect = null;
		imageCalculated = false;
	}
	
	private void drawPOIPopup(Canvas canvas, int x, int y){
		List<String> images = currentTourPOI.getImages();
		String newImagePath = (images == null || images.isEmpty()) ? null : ExternalContentHelper.getImageFilePath(tourId, images.get(currentPOIImage));
		// The image is reloaded and the layout recomputed only when the image path changes or the
		// flag was cleared. A POI without images shows the fallback image.
		if(imagePath == null || !imagePath.equals(newImagePath) || !imageCalculated){
			imageBmp = loadImage();
			if(imageBmp == null){
				return;
			}
			calculateTitle();
			calculateImage(imageBmp.getWidth(), imageBmp.getHeight());
			imageCalculated = true;
		}
		// Scaled to imageSize on every draw, even when the layout was not recomputed.
		imageBmp = Bitmap.createScaledBitmap(imageBmp, (int)imageSize.x, (int)imageSize.y, true);
		canvas.drawLine(x, y, x + wndLink.x, y + wndLink.y, paintAnchor);
		int left = (int)(x + wndLink.x);
		int top = (int)(y + wndLink.y);
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		wndRect = new RectF(left, top, left + wndSize.x, top + wndSize.y);
		canvas.drawRoundRect(wndRect, VERTICAL_BORDER, HORIZONTAL_BORDER, paint);
		if (imageBmp != null) {
			// Centres the image horizontally and places it just under the title block.
			int imageLeftBorder = (int) (wndSize.x - imageSize.x) / 2;
			imageRect = new RectF(wndRect.left + imageLeftBorder, wndRect.top
					+ VERTICAL_BORDER + titleSize.y, wndRect.left
					+ imageLeftBorder + imageSize.x, wndRect.top
					+ VERTICAL_BORDER + titleSize.y + imageSize.y);
			canvas.drawBitmap(imageBmp, imageRect.left, imageRect.top, paintIcon);
		}
		for (int i = 0; i < titleStrings.size(); i++) {
			// The first baseline is 20 px below the window top, and each further line is 20 px
			// lower.
			canvas.drawText(titleStrings.get(i), wndRect.left + VERTICAL_BORDER, wndRect.top + (i + 1) * TITLE_STRING_HEIGHT, paintText);
		}
		Bitmap bmpCrossDelete = BitmapFactory.decodeResource(view.getResources(), R.drawable.h_atm);
		// A 72x72 px square centred on the window's top-right corner, which is also the close
		// touch target.
		deleteCrossRect = new RectF(wndRect.right - CLOSE_BUTTON_HALF, wndRect.top - CLOSE_BUTTON_HALF, wndRect.right + CLOSE_BUTTON_HALF, wndRect.top + CLOSE_BUTTON_HALF);
		canvas.drawBitmap(bmpCrossDelete, deleteCrossRect.left, deleteCrossRect.top, paintIcon);
		// Schedules the next image 3 seconds later; onDraw cancels it if a redraw comes first.
		if (currentTourPOI.getImages() != null && currentTourPOI.getImages().size() > 1) {
			Message msg = new Message();
			msg.what = UPDATE_IMAGE;
			handler.sendMessageDelayed(msg, 3000);
		}
	}

	@Override
	public boolean drawInScreenPixels() {
		return false;
	}
	
	/**
	 * Forces the next draw to reload the image and recompute the layout even when the path is
	 * unchanged.
	 */
	public void clearCalculatedData(){
		imageCalculated = false;
	}
}
