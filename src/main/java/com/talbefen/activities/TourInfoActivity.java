/*
 * Shows the details of one tour, loaded from its stored file by the id passed in the intent, and
 * offers to buy, install or start it. onCreate wires a BillingHelper handler, the BillingService
 * and a screen wake lock shared with TourListLauncher. fillTourInfo then fills the text views and
 * hands off to fillImages and fillButtons. Thumbnails open a scaled full-size overlay that
 * closeFullImage hides. A purchase goes through buyRequest, which remembers the tour so the
 * completion callback can launch it when the product id matches the tour's id.
 */
package com.talbefen.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbefen.billing.BillingService;
import com.talbefen.billing.ResponseHandler;
import com.talbefen.billing.util.BillingHelper;
import com.talbefen.domain.TourInfo;
import com.talbefen.domain.TourShortInfo;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.tours.TourDownloader;
import com.talbefen.tours.TourListLauncher;
import com.talbefen.tours.TourListManager;
import com.talbefen.utils.ExternalContentHelper;

import java.io.IOException;

import net.norlalix.R;

public class TourInfoActivity extends Activity
{
	private TourListLauncher tourListLauncher;
	/**
	 * Upper bound on thumbnails added by fillImages. Only images that decode count towards it, so
	 * a tour with 25 images of which 3 fail still shows 20.
	 */
	private static int MAX_PHOTOS = 20;
	
	/**
	 * Screen-bright wake lock created in onCreate and handed to TourListLauncher; onPause releases
	 * it if held.
	 */
	private PowerManager.WakeLock wakeLock;
	
	//Billing
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private BillingService mBillingService;
	private BillingHelper billingHelper;
	private BillingHelper.TalbefenPurchaseObserver talbefenPurchaseObserver;
	/**
	 * Tour last passed to buyRequest. It is null until a purchase is requested, and the purchase
	 * callback compares its id with the completed product id.
	 */
	private TourShortInfo tourShortInfo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		billingHelper = new BillingHelper(this);
		// The handler launches the remembered tour when its id equals productId. Any exception
		// thrown there falls back to opening MapActivity, including the one raised when a purchase
		// completes before buyRequest has set tourShortInfo.
		billingHelper.setBillingHandler(new BillingHelper.BillingHandler()
		{
			public void onPurchaseCompleted(String productId)
			{
				try
	            {
	            	if(tourShortInfo.getId().equals(productId))
	            	{
	            		tourListLauncher.launchTour(tourShortInfo);
	            	}
	            }
	            catch(Exception ex)
	            {
	            	Intent intent = new Intent(TourInfoActivity.this, MapActivity.class);
	        		startActivityForResult(intent, 0);
	            }
			}
		});
		// The observer is registered here and again in onStart, so purchase responses reach this
		// handler after the activity returns to the foreground.
		talbefenPurchaseObserver = billingHelper.getTalbefenPurchaseObserver();
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(talbefenPurchaseObserver);

		// Window features must be requested before setContentView, so the title bar is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.list_textview);
	    
	    PowerManager pm =(PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.talbefen.Init");
	    
	    tourListLauncher = new TourListLauncher(this, wakeLock);
	    
	    Intent intent = getIntent();
	    String tourId = intent.getStringExtra("TourId");
	    boolean buyTour = intent.getBooleanExtra("BuyTour", false); 
	    
	    // This runs after setContentView because fillTourInfo looks up the views it fills. With
	    // BuyTour set, the purchase starts at once, but only if tour info was loaded.
	    TourInfo tInfo = fillTourInfo(tourId);
	    if(buyTour && tInfo != null)
	    	buyRequest(tInfo.getShortInfo());
	}
	

	@Override
	protected void onStart() 
	{
		super.onStart();
		ResponseHandler.register(talbefenPurchaseObserver);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause() 
	{
		// Releases the wake lock and stops and resets the shared media player, so playback does
		// not continue once the activity leaves the foreground.
		if (wakeLock != null && wakeLock.isHeld()) 
		{
			wakeLock.release();
		}
		TalbefenMediaPlayer.getInstance().stop();
		TalbefenMediaPlayer.getInstance().reset();
	    super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Unbinds the billing service created in onCreate.
		mBillingService.unbind();
	}
		
	/**
	 * Stores the tour for the purchase callback, then requests its in-app product with the tour id
	 * as the second argument. A false result shows the billing-not-supported dialog.
	 */
	public void buyRequest(TourShortInfo tourShortInfo)
	{
		this.tourShortInfo = tourShortInfo;
		if (!mBillingService.requestPurchase(tourShortInfo.getInAppProductId(), tourShortInfo.getId())) 
        {
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
	}
	
	/**
	 * Loads the tour's details and fills each text view present in the layout, then the images and
	 * buttons. An IOException is printed and leaves the result null; in that case no view is
	 * touched and null is returned.
	 */
	private TourInfo fillTourInfo(String tourId)
	{
		TourInfo tourInfo = null;
		try {
			tourInfo = TourDownloader.loadTourInfoFromFile(tourId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(tourInfo != null)
		{
			TextView header = (TextView)this.findViewById(com.welretia.R.id.TourInfo_Name);
    		if(header != null)
    			header.setText(tourInfo.getName());
    		
    		TextView shortDesc = (TextView)this.findViewById(com.welretia.R.id.TourInfo_ShortDesc);
    		if(shortDesc != null)
    			shortDesc.setText(tourInfo.getShortdesc());
    		
    		TextView price = (TextView)this.findViewById(com.welretia.R.id.TourInfo_Price);
    		if(price != null)
    		{
    			// An absent or empty price is shown as the free-tour string rather than a blank.
    			if(tourInfo.getPrice() == null || tourInfo.getPrice().equals(""))
    				price.setText(com.welretia.R.string.TourList_TourPriceFree);
    			else
    				price.setText(tourInfo.getPrice());
    		}
    		
    		TextView desc = (TextView)this.findViewById(com.welretia.R.id.TourInfo_Description);
    		if(desc != null)
    			desc.setText(tourInfo.getDesc());
    		
    		TextView duration = (TextView)this.findViewById(com.welretia.R.id.TourInfo_Duration);
    		// Duration, length, travel type and time of day are each written only when non-empty,
    		// as the label string, a space, then the value. Otherwise the view keeps its layout
    		// text.
    		if(duration != null && tourInfo.getDuration() != null && !tourInfo.getDuration().equals(""))
    			duration.setText(this.getString(com.welretia.R.string.TourInfo_Duration) + " " + tourInfo.getDuration());
    		
    		TextView length = (TextView)this.findViewById(com.welretia.R.id.TourInfo_Length);
    		if(length != null && tourInfo.getLength() != null && !tourInfo.getLength().equals(""))
    			length.setText(this.getString(com.welretia.R.string.TourInfo_Length) + " " + tourInfo.getLength());
    		
    		TextView travelType = (TextView)this.findViewById(com.welretia.R.id.TourInfo_TravelType);
    		if(travelType != null && tourInfo.getTravelType() != null && !tourInfo.getTravelType().equals(""))
    			travelType.setText(this.getString(com.welretia.R.string.TourInfo_TravelType) + " " + tourInfo.getTravelType());
    		
    		TextView timeOfDay = (TextView)this.findViewById(com.welretia.R.id.TourInfo_TimeOfDay);
    		if(timeOfDay != null && tourInfo.getTimeOfDay() != null && !tourInfo.getTimeOfDay().equals(""))
    			timeOfDay.setText(this.getString(com.welretia.R.string.TourInfo_TimeOfDay) + " " + tourInfo.getTimeOfDay());
    		
    		fillImages(tourInfo);
    		fillButtons(tourInfo);
		}
		return tourInfo;
	}
	
	/**
	 * Adds up to MAX_PHOTOS bordered thumbnails, each fitted to a box that depends on orientation.
	 * In landscape the box is 35% of the width by the full height; in portrait it is the full
	 * width by 30% of the height.
	 */
	private void fillImages(TourInfo tourInfo)
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		int displayMaxHeight, displayMaxWidth;
		if (display.getWidth() > display.getHeight()) //landscape
		{
			displayMaxWidth = (int)(display.getWidth() * 0.35F);
			displayMaxHeight = display.getHeight();
		}
		else
		{
			displayMaxWidth = display.getWidth();
			displayMaxHeight = (int)(display.getHeight() * 0.3F);
		}
				
		LinearLayout listOfImages = (LinearLayout)findViewById(com.welretia.R.id.TourInfo_ImagesList);
		if(listOfImages != null)
		{
			int photosCount = 0;
			for(String image : tourInfo.getImages())
			{
				if(photosCount >= MAX_PHOTOS)
					break;
				
				final String imagePath = ExternalContentHelper.getImageFilePath(tourInfo.getId(), image);
				// An image that fails to decode yields null and is skipped without counting
				// towards MAX_PHOTOS.
				Bitmap imageBmp = BitmapFactory.decodeFile(imagePath);
				if(imageBmp != null)
				{
			    	int imageWidth = imageBmp.getWidth();
		    		int imageHeight = imageBmp.getHeight();
		    		// Only larger images are shrunk. The side with the larger ratio sets the
		    		// scale, so both sides fit and the aspect ratio is kept. E.g. an 800x480
		    		// landscape display gives a 280x480 box; a 1000x600 image has ratios 3.57 and
		    		// 1.25, so width wins, the scale is 0.28 and the result is 280x168.
		    		if(displayMaxWidth < imageWidth || displayMaxHeight < imageHeight)
		    		{
		    			float percent = 1;
		    			float widthPercent = ((float)imageWidth)/((float)displayMaxWidth);
		    			float heightPercent = ((float)imageHeight)/((float)displayMaxHeight);
		    			
		    			if(widthPercent > heightPercent)
			    		{
		    				percent = ((float)displayMaxWidth) / ((float)imageWidth);
			    			imageWidth = displayMaxWidth;
			    			imageHeight = (int) (imageHeight * percent);
			    		}
			    		else
			    		{
			    			percent = ((float)displayMaxHeight) / ((float)imageHeight);
			    			imageWidth = (int) (imageWidth * percent);
			    			imageHeight = displayMaxHeight;
			    		}
		    			
		    			Bitmap scaledBM = Bitmap.createScaledBitmap(imageBmp, imageWidth, imageHeight, true);
		    			// The unscaled bitmap is recycled once the scaled copy exists, freeing its
		    			// pixel memory; only the scaled one is shown.
		    			imageBmp.recycle();
		    			imageBmp = scaledBM;
		    		}
					
					// The image sits in a white frame with 1px padding inside an outer frame with
					// 5px padding, giving a thin white border and spacing between thumbnails.
					FrameLayout frLayoutBlack = new FrameLayout(this);
			    	frLayoutBlack.setPadding(5, 5, 5, 5);
			    	FrameLayout.LayoutParams lpBlack = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		    		frLayoutBlack.setLayoutParams(lpBlack);
		    		FrameLayout frLayoutWhite = new FrameLayout(this);
		    		frLayoutWhite.setBackgroundColor(Color.WHITE);
		    		frLayoutWhite.setPadding(1, 1, 1, 1);
		    		FrameLayout.LayoutParams lpWhite = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		    		frLayoutWhite.setLayoutParams(lpWhite);
		    		
		    		ImageView imageView = new ImageView(this);
		    		imageView.setImageBitmap(imageBmp);
		    		// imagePath is final so this listener can open the same file at full size.
		    		imageView.setOnClickListener(new OnClickListener() 
		    		{
						public void onClick(View v)
						{
							showFullImage(imagePath);
						}
					});
			    	frLayoutWhite.addView(imageView);
			    	frLayoutBlack.addView(frLayoutWhite);
					listOfImages.addView(frLayoutBlack);
					photosCount++;
				}
			}
		}
	}
	
	/**
	 * Each button is set up only if present in the layout.
	 */
	private void fillButtons(final TourInfo tourInfo)
	{
		final TourShortInfo tourShortInfo = tourInfo.getShortInfo();
		// These checks run before the purchase and download flags are read below to pick the main
		// button's label and action.
		TourListManager.checkTourDownloaded(tourShortInfo, this);
		TourListManager.checkTourPurchased(tourShortInfo, this);
		
		final Button tourIntroButton = (Button)this.findViewById(com.welretia.R.id.TourList_TourIntro);
		if(tourIntroButton != null)
		{
			// Without intro audio the button is hidden, though its listener is still attached.
			if(tourInfo.getIntroAudio() == null || tourInfo.getIntroAudio().equals(""))
			{
				tourIntroButton.setVisibility(View.GONE);
			}
			tourIntroButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					tourListLauncher.playIntro(tourShortInfo, tourIntroButton);
				}
			});
		}
		
		final Button previewButton = (Button)this.findViewById(com.welretia.R.id.TourList_Preview);
		if(previewButton != null)
		{
			previewButton.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v)
    			{
    				tourListLauncher.previewTour(tourInfo);
    			}
    		});
		}
		
		Button shareButton = (Button)this.findViewById(com.welretia.R.id.TourList_Share);
		if(shareButton != null)
		{
			shareButton.setOnClickListener(new OnClickListener() 
    		{
    			public void onClick(View v)
    			{
    				tourListLauncher.launchShareIntent();
    			}
    		});
		}
		
		Button buyInstallStartButton = (Button)this.findViewById(com.welretia.R.id.TourList_BuyInstallStart);
		if(buyInstallStartButton != null)
		{
			// Purchased and downloaded shows Start; purchased but not downloaded shows Install;
			// both go through launchTour. Anything else shows Purchase, calls buyRequest and makes
			// the preview button visible.
			if(tourShortInfo.isPurchased() && tourShortInfo.isDownloaded())
			{
				buyInstallStartButton.setText(com.welretia.R.string.TourList_StartTour);
				buyInstallStartButton.setOnClickListener(new OnClickListener() 
	    		{
	    			public void onClick(View v)
	    			{
	    				tourListLauncher.launchTour(tourShortInfo);
	    			}
	    		});
			}
			else if(tourShortInfo.isPurchased() && !tourShortInfo.isDownloaded())
			{
				buyInstallStartButton.setText(com.welretia.R.string.TourList_InstallTour);
				buyInstallStartButton.setOnClickListener(new OnClickListener() 
	    		{
	    			public void onClick(View v)
	    			{
	    				tourListLauncher.launchTour(tourShortInfo);
	    			}
	    		});
			}
			else
			{
				buyInstallStartButton.setText(com.welretia.R.string.TourList_PurchaseTour);
	    		buyInstallStartButton.setOnClickListener(new OnClickListener() 
	    		{
	    			public void onClick(View v)
	    			{
	    				buyRequest(tourShortInfo);
	    			}
	    		});
	    		
	    		previewButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Decodes the file again and shows it in the overlay, scaled by the thumbnail rule to fit 80%
	 * of the display each way. E.g. a 480x800 display gives a 384x640 box, and a 1000x500 image
	 * becomes 384x192. Nothing is shown if decoding fails.
	 */
	private void showFullImage(String imagePath)
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		
		int displayMaxHeight = (int) (display.getHeight() * 0.8F);
		int displayMaxWidth = (int) (display.getWidth() * 0.8F);
		
		Bitmap imageBmp = BitmapFactory.decodeFile(imagePath);
		if(imageBmp != null)
		{
        	int imageWidth = imageBmp.getWidth();
    		int imageHeight = imageBmp.getHeight();
    		if(displayMaxWidth < imageWidth || displayMaxHeight < imageHeight)
    		{
    			float percent = 1;
    			float widthPercent = ((float)imageWidth)/((float)displayMaxWidth);
    			float heightPercent = ((float)imageHeight)/((float)displayMaxHeight);
    			
    			if(widthPercent > heightPercent)
	    		{
    				percent = ((float)displayMaxWidth) / ((float)imageWidth);
	    			imageWidth = displayMaxWidth;
	    			imageHeight = (int) (imageHeight * percent);
	    		}
	    		else
	    		{
	    			percent = ((float)displayMaxHeight) / ((float)imageHeight);
	    			imageWidth = (int) (imageWidth * percent);
	    			imageHeight = displayMaxHeight;
	    		}
    			
    			Bitmap scaledBM = Bitmap.createScaledBitmap(imageBmp, imageWidth, imageHeight, true);
    			imageBmp.recycle();
    			imageBmp = scaledBM;
    		}
    		
    		ImageView image = (ImageView)this.findViewById(com.welretia.R.id.TourInfo_FullImage);
    		if(image != null)
    		{
    			image.setImageBitmap(imageBmp);
    		}
    		
    		FrameLayout frame = (FrameLayout)this.findViewById(com.welretia.R.id.TourInfo_FullImageFrame);
    		if(frame != null)
    		{
    			frame.setVisibility(View.VISIBLE);
    		}
		}
	}
	
	/**
	 * Hides the full-image overlay; the View parameter lets a layout bind it as a click handler.
	 */
	public void closeFullImage(View v)
	{
		FrameLayout frame = (FrameLayout)this.findViewById(com.welretia.R.id.TourInfo_FullImageFrame);
		if(frame != null)
		{
			frame.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the two billing dialogs through BillingHelper by id; any other id yields null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
        Dialog dialog;
        switch (id) 
        {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = billingHelper.createDialog(com.welretia.R.string.cannot_connect_title, com.welretia.R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = billingHelper.createDialog(com.welretia.R.string.billing_not_supported_title, com.welretia.R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
}
