/*
 * Lists tour POIs and runs an in-activity player overlay for them. Each row shows a POI's name,
 * description and a scaled first image. Its play button downloads the POI's content before
 * startPOI inflates the overlay into the activity's content view. While the overlay is open,
 * currentPOI drives the shared audio player, the media controller's prev and next buttons, and a
 * main-thread handler that rotates images every three seconds. Completion advances through the
 * list, or in preview mode stops and offers the purchase; stopPOI tears all of this down so
 * another POI can be started.
 */
package com.talbefen.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbefen.activities.POIListActivity;
import com.talbefen.activities.TourInfoActivity;
import com.talbefen.domain.TourPOI;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.utils.LogHelper;
import com.talbefen.utils.download.PoiContentDownloader;
import com.talbefen.widgets.TalbefenMediaController.MediaPlayerControl;

import java.util.List;

import net.norlalix.R;

public class POIListAdapter extends ArrayAdapter<TourPOI> {
	private POIListActivity activity;
	private List<TourPOI> poiList;
	/**
	 * The activity's content frame, captured once in the constructor; the player overlay is added
	 * to and removed from it.
	 */
	private ViewGroup rootView = null;
	private FrameLayout poiPlayer;
	/**
	 * Null while no overlay is playing; currentPOIImage indexes into this POI's image list.
	 */
	private TourPOI currentPOI;
	private int currentPOIImage;
	private ImageView photo;
	private TalbefenMediaPlayer audioPlayer = null;
	private TalbefenMediaController audioController = null;
	private MediaPlayerControl audioPlayerController = null;
	private View.OnClickListener nextListener = null;
	private View.OnClickListener prevListener = null;
	private String tourId;
	private boolean isPreviewMode;    
	
	private static final int UPDATE_IMAGE = 3;
	private Handler handler;
	
	public POIListAdapter(POIListActivity activity, int textViewResourceId, List<TourPOI> poiList, String tourId, boolean isPreviewMode) {
		super(activity, textViewResourceId, poiList);
		this.activity = activity;
        this.poiList = poiList;
        this.tourId = tourId;
        this.isPreviewMode = isPreviewMode;
    	rootView =(ViewGroup)activity.findViewById(android.R.id.content);
    	
		// Cycles through the current POI's images while it is playing
		handler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case UPDATE_IMAGE: {
						// Rotation happens only with two or more images and wraps around, so with
						// three images the index goes 0, 1, 2, 0.
						if(currentPOI != null && currentPOI.getImages() != null && currentPOI.getImages().size() > 1) {
							if(currentPOIImage != currentPOI.getImages().size()-1)
								currentPOIImage++;
							else
								currentPOIImage = 0;
							// Clears any stale tick before updatePOIPhoto schedules the next one,
							// so rotation does not speed up.
							removeMessages(UPDATE_IMAGE);
							updatePOIPhoto();
						}
					}
					break;
				}
			}
		};
		
		// getInstance hands back a shared player; the completion and prepared listeners below are
		// registered on that shared instance.
		audioPlayer = TalbefenMediaPlayer.getInstance();
    	audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// In preview mode one clip closes the overlay and prompts for purchase. Otherwise
				// playback moves to the next POI while the overlay is open, and just stops when it
				// is not.
				if(isPreviewMode) {
					if(audioController != null && audioController.isShowing()) audioController.hide();
					stopPOI();
					showBuyDialog();
				}
				else {
					if(audioController != null) {
						if(audioController.isShowing()) audioController.hide();
						nextPOI();
					}
					else {
				    	stopPOI();				
					}
				}
			}
    	});
    	audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
			@Override
			public void onPrepared(MediaPlayer mp) { 
				// Playback and the controller appear only once the player reports it is prepared;
				// this relies on startPOI having set audioController.
				mp.start(); 
				audioController.show();		
			} 
		});
    	
		// Adapts the shared player to the controller's interface, reporting a full buffer and
		// always allowing seeking and pausing.
		audioPlayerController = new MediaPlayerControl() {
			@Override
			public void start() {
				audioPlayer.start();
			}

			@Override
			public void seekTo(int pos) {
				audioPlayer.seekTo(pos);
			}

			@Override
			public void pause() {
				audioPlayer.pause();
			}

			@Override
			public boolean isPlaying() {  
				return audioPlayer.isPlaying();
			}

			@Override
			public int getDuration() {
				return audioPlayer.getDuration();
			}

			@Override
			public int getCurrentPosition() {
				return audioPlayer.getCurrentPosition();
			}

			@Override
			public int getBufferPercentage() {
				return 100;
			}

			@Override
			public boolean canSeekForward() {
				return true;
			}

			@Override
			public boolean canSeekBackward() {
				return true;
			}

			@Override
			public boolean canPause() {
				return true;
			}									
		}; 	
	}
	
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;

	            // A recycled row is reused; only when none is given is a new one inflated.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.editing_poi_filter, null);
	            }

	            final TourPOI poi = poiList.get(position);
	            if (poi != null) {
	            	// Each view is looked up by id and skipped if it is missing from the layout.
	            	TextView poiName = (TextView)v.findViewById(com.welretia.R.id.POIList_POINameText);
	            	if(poiName != null) {
	            		poiName.setText(poi.getName());
	            	}
	            	
	            	TextView poiDescription = (TextView)v.findViewById(com.welretia.R.id.POIList_POIDescriptionText);
	            	if(poiDescription != null) {
	            		poiDescription.setText(poi.getDesc());
	            	}
	        		
	            	ImageView poiIcon = (ImageView)v.findViewById(com.welretia.R.id.POIList_POIIcon);
	            	if(poiIcon != null) {
	                	setPOIIcon(poiIcon, poi.getImages());
	            	}
	            	
	        		Button poiPlayButton = (Button)v.findViewById(com.welretia.R.id.POIList_POIPlay);
	        		if(poiPlayButton != null) {
	        			// The listener is set on every bind, so a recycled row starts its current
	        			// POI rather than the one it showed before.
	        			poiPlayButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadContentAndStartPOI(poi);
							}				        			
	        			});
	        		}
	            }
	            return v;
	    }
	    
	    public boolean isAudioPlaying() {	    
	        return audioPlayer.isPlaying();
	    }
	    
	    private void setPOIIcon(ImageView iconView, List<String> images) {
	    	// a recycled row must not keep the previous POI's icon when this one has none to show
	    	iconView.setImageBitmap(null);
	    	String icon = null;
	    	if(images != null && images.size() > 0) {
	    		icon = images.get(0);
	    	}
	    	if(icon != null && !icon.equals("")) {
		    	// The icon is a quarter of the display width with its aspect kept: on an 800-pixel
		    	// display, a 400x300 image becomes 200x150.
		    	int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		    	String imagePath = ExternalContentHelper.getImageFilePath(activity.getTourId(), icon);
		    	Bitmap iconBmp = BitmapFactory.decodeFile(imagePath);
		    	if(iconBmp != null) {
		            int newIconWidth = (int) (displayWidth * 0.25);
		            int newIconHeight = (int) ((float) newIconWidth / iconBmp.getWidth() * iconBmp.getHeight());
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(iconBmp, newIconWidth, newIconHeight, true);
					// createScaledBitmap may return the source itself when no scaling is needed
					if(scaledBitmap != iconBmp) {
						iconBmp.recycle();
					}
					iconBmp = scaledBitmap;

		        	iconView.setImageBitmap(iconBmp);
		    	}
	    	}
	    	else {
	            iconView.setImageBitmap(null);
	    	}
	    }
	    
	    public void downloadContentAndStartPOI(final TourPOI poi) {
	    	// A new downloader is made for each request, and startPOI runs from its completion
	    	// callback.
	    	PoiContentDownloader poiContentDownloader = new PoiContentDownloader(activity);
	    	poiContentDownloader.setPoiContentDownloadHandler(new PoiContentDownloader.PoiContentDownloadHandler() {				
				@Override
				public void onDownloadCompleted(TourPOI poi) {
					startPOI(poi);
				}
			});
	    	
	    	poiContentDownloader.downloadContentAndStartPOI(poi, tourId);
	    }
	    
	    public void startPOI(int poiPosition) {
	    	// Positions outside the list are ignored, and the POI is started only in preview mode;
	    	// otherwise the call does nothing.
	    	if(poiPosition >= 0 && poiPosition < poiList.size()) {
				TourPOI poi = poiList.get(poiPosition);
				if(poi != null && isPreviewMode) {
					downloadContentAndStartPOI(poi);			
				}	    	
	    	}
	    }
	    
	    private void startPOI(TourPOI poi) {  
	        // Starts only when no overlay is open; a second start is ignored until stopPOI clears
	        // poiPlayer.
	        if(poiPlayer == null && poi != null) {
	        	if(rootView != null) {
	    			// Inflated without attaching to rootView so it can be added explicitly on the
	    			// next line.
	    			poiPlayer = (FrameLayout)activity.getLayoutInflater().inflate(R.layout.editing_poi_filter_list, rootView, false);
	        	
	    			if(poiPlayer != null) {		
	    				rootView.addView(poiPlayer);

	    				// These lookups run after the overlay is added, so its ids can be found
	    				// through the activity.
	    				photo = (ImageView)activity.findViewById(com.welretia.R.id.POIList_FullImage);
	    				
	    				audioController = (TalbefenMediaController)activity.findViewById(com.welretia.R.id.POIList_MediaController);
	    			    audioController.setMediaPlayer(audioPlayerController);
	    			    // The controller's stop button moves on to the next POI rather than
	    			    // closing the overlay.
	    			    audioController.setStopListener(new View.OnClickListener() {
	    					@Override
	    					public void onClick(View v) {		
	    						if(audioController.isShowing()) audioController.hide();				
	    						nextPOI();
	    					}
	    			    }); 	
	    			    
	    				disableNonAudioButtons();   
			    				
	    				ImageView closeGallery = (ImageView)activity.findViewById(com.welretia.R.id.POIList_POIPlayerCloseButton);
				        if(closeGallery != null) {
				        	closeGallery.setOnClickListener(new View.OnClickListener() {				        		
								@Override
								public void onClick(View v) {
									stopPOI();		
								}
				        	});
				        }
	    				
				        // playPOI reads currentPOI, so it must be set first.
				        currentPOI = poi;
				        currentPOIImage = 0;
				        playPOI();
	    			}
	        	}
	        }
	    }
	    private void nextPOI() {
	    	// indexOf finds the first equal entry. On the last POI the overlay is stopped, and if
	    	// the POI is not in the list (-1), nothing happens.
	    	int index = poiList.indexOf(currentPOI);
	        if(index > -1 && index < poiList.size()-1) {
	        	currentPOI = poiList.get(index+1);		        	
		        currentPOIImage = 0;
	        	playPOI();
	        } else 
	        	if (index >= poiList.size()-1) {
	        		stopPOI();
	        	}
	    }
	    
	    private void prevPOI() {
	    	int index = poiList.indexOf(currentPOI);
	        // On the first POI there is nothing earlier, so the call does nothing.
	        if(index > 0) {	        	
	        	currentPOI = poiList.get(index-1);
		        currentPOIImage = 0;
	        	playPOI();
	        }
	    }
	    
	    private void playPOI() {
	        // Stopping and then resetting returns the shared player to its initial state before
	        // the next voice file is loaded.
	        if(audioPlayer.isPlaying()) {
	        	audioPlayer.stop();
	        }
	        
            audioPlayer.reset();
            // A POI with no voice reference just shows its images; no audio is loaded for it.
            if(currentPOI.getVoiceRef() != null && !currentPOI.getVoiceRef().equals("")) {
	            try {
	            	if(isPreviewMode) {
	            		audioPlayer.preview(tourId, currentPOI.getVoiceRef());
	            	}
	            	else {
	            		audioPlayer.play(tourId, currentPOI.getVoiceRef(), false);
	            	}
	            } 
	            catch (Exception ex) {
					// A failure to load is only logged; the controls and photo below are still
					// updated.
					LogHelper.e(activity.getString(com.welretia.R.string.error_prepare_action), ex);
	            }
            }
        
            int index = poiList.indexOf(currentPOI);
            // A previous button is offered only after the first POI, and a next button only before
            // the last. A null listener is passed for either end, and the call takes next before
            // prev.
            if(index > 0) {
            	prevListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(audioController.isShowing()) audioController.hide();
						prevPOI();
					}
				};
            }
            else {
            	prevListener = null;
            }
            
            if(index < poiList.size()-1) {
            	nextListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(audioController.isShowing()) audioController.hide();
						nextPOI();
					}
				};
            }
            else {
            	nextListener = null;
            }
            
            audioController.setPrevNextListeners(nextListener, prevListener);
            
            updatePOIPhoto();
	    }
	    
	    /**
	     * Can be called with no player open. It clears all playback state so startPOI can open a
	     * new overlay, and cancels the pending image tick. The reset drops a voice file still being
	     * prepared, so it cannot start after the player closed.
	     */
	    public void stopPOI() {
	        if(audioPlayer.isPlaying()) {
	        	audioPlayer.stop();
	        }
	        audioPlayer.reset();
	        // Removes the overlay only if one was added and rootView exists.
	        if(poiPlayer != null && rootView != null) rootView.removeView(poiPlayer);
	        
            poiPlayer = null;
            photo = null;
            audioController = null;
            currentPOI = null;
            currentPOIImage = 0;
            
            handler.removeMessages(UPDATE_IMAGE);
	    }  	
	    
	    /**
	     * Synchronized so a handler tick and a playPOI call cannot decode and set the photo at the
	     * same time.
	     */
	    private synchronized void updatePOIPhoto() {
	    	if(currentPOI != null && currentPOI.getImages() != null && currentPOI.getImages().size() > currentPOIImage) {	  
	            Display display = activity.getWindowManager().getDefaultDisplay();
	            // Images must fit within 80% of the display width and 60% of its height. On a
	            // 1000x1600 display the limit is 800x960.
	            int maxWidth = (int)(display.getWidth() * 0.8f);
	            int maxHeight = (int)(display.getHeight() * 0.6f);
	            
	            Bitmap imageBmp = BitmapFactory.decodeFile(ExternalContentHelper.getImageFilePath(activity.getTourId(), currentPOI.getImages().get(currentPOIImage)));
	            if(imageBmp != null) {
					int imageWidth = imageBmp.getWidth();
			        int imageHeight = imageBmp.getHeight();
			        
			        // Only larger images are scaled down. The axis that overflows more sets the
			        // scale: a 1600x1200 image has widthP 2.0 and heightP 1.25, so it becomes
			        // 800x600.
			        if(maxWidth < imageWidth || maxHeight < imageHeight) {
			    		float widthP = (float)imageWidth / maxWidth;
			    		float heightP = (float)imageHeight / maxHeight;
			    		
			    		if(widthP > heightP) {
			    			// The compound assignment truncates the scaled int, so an odd result
			    			// loses its fraction.
			    			imageHeight *= (float)maxWidth / imageWidth;
			    			imageWidth = maxWidth;
			    		}
			    		else {
			    			imageWidth *= (float)maxHeight / imageHeight;
			    			imageHeight = maxHeight;
			    		}		 
			    		
			            Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBmp, imageWidth, imageHeight, true);
			            // The full-size decode is freed once the scaled copy exists.
			            imageBmp.recycle();			            
			            imageBmp = scaledBitmap;
			        }
	
			        if(photo != null) photo.setImageBitmap(imageBmp);
			        
			        // Each display with more than one image schedules the next rotation tick 3000
			        // ms later.
			        if(currentPOI.getImages() != null && currentPOI.getImages().size() > 1)  {
			            Message msg = new Message();
		                msg.what = UPDATE_IMAGE;
		               
		                handler.sendMessageDelayed(msg, 3000);
			        }
	            }    	
	    	}
	    }
	    
	    private void disableNonAudioButtons() {
	        // Zoom and back-location buttons are hidden while the player is open.
	        ImageButton zoomOut = (ImageButton)activity.findViewById(com.welretia.R.id.ZoomOut);
	        if(zoomOut != null) {
	        	zoomOut.setVisibility(View.INVISIBLE);
	        }
	        
	        ImageButton zoomIn = (ImageButton)activity.findViewById(com.welretia.R.id.ZoomIn);
	        if(zoomIn != null) {
	        	zoomIn.setVisibility(View.INVISIBLE);
	        }
	        
	        ImageButton backLoc = (ImageButton)activity.findViewById(com.welretia.R.id.backLocation);
	        if(backLoc != null) {
	        	backLoc.setVisibility(View.INVISIBLE);
	        }
	    }
	    
		private void showBuyDialog() {
		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    // The dialog cannot be dismissed by tapping outside it. Buying opens TourInfoActivity
		    // with the TourId and BuyTour extras, and cancel just closes the dialog.
		    builder.setMessage(com.welretia.R.string.Please_Purchase)
		    		.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg)
		           .setCancelable(false)
		           .setPositiveButton(com.welretia.R.string.TourList_PurchaseTour, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   Intent intent = new Intent(activity, TourInfoActivity.class);
		            	   intent.putExtra("TourId", tourId);
		            	   intent.putExtra("BuyTour", true);
		            	   activity.startActivity(intent);
		               }
		           })
		           .setNegativeButton(com.welretia.R.string.TourMap_Dialog_Cancel, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                	dialog.cancel();
		               }
		           });
		    AlertDialog buyDlg = builder.create();
		    buyDlg.show();
		}

}
