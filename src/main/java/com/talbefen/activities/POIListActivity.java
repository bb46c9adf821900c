/*
 * Lists the points of interest loaded for the tour named in the intent. Taps and the back key are
 * routed to the adapter, which plays a point and reports whether audio is playing.
 */
package com.talbefen.activities;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talbefen.domain.TourPOI;
import com.talbefen.tours.TourManager;
import com.talbefen.widgets.POIListAdapter;

import java.util.List;

import net.norlalix.R;

public class POIListActivity extends ListActivity {

    private List<TourPOI> poiList = null;
    private POIListAdapter poiListAdapter = null;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}    
    
	private String tourId;
   
	public String getTourId() {
		return tourId;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        tourId = getIntent().getStringExtra("TourId");
    	// Preview defaults to false when the extra is missing and is passed to the adapter.
    	boolean isPreviewMode = getIntent().getBooleanExtra("Preview", false);
        
        poiList = TourManager.loadPOI(this, tourId);
 
        poiListAdapter = new POIListAdapter(this, R.layout.editing_poi_filter, poiList, tourId, isPreviewMode);
        setListAdapter(poiListAdapter);
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The tapped row position is handed to the adapter to start that point.
		if (poiListAdapter != null) {
			poiListAdapter.startPOI(position);
		}
	}
	
	@Override
	public void onBackPressed() {
		// While audio plays, back only stops it; a later back closes the list.
		if (poiListAdapter != null && poiListAdapter.isAudioPlaying()) {
			poiListAdapter.stopPOI();
		} else {
			finish();
		}
	}

}
