/*
 * Runs a guided tour on the map. loadTour reads the tour's POI and path JSON with Gson, links path
 * points to POIs and builds a route. Each location update turns path points whose radius and
 * heading match into actions for the TourScenarioPlayer, which may interrupt, stop or replace a
 * playing scenario. Survey and share actions are held in reqActions for the next update.
 * calculateNavigatedPOI picks up to two nearest unvisited POIs for navigation dots and caches the
 * map position and zoom it last used. loadTour must run before routing, navigation or visit
 * counting have data.
 */
package com.talbefen.tours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welretia.R;
import com.talbefen.activities.MapActivity;
import com.talbefen.domain.IAction;
import com.talbefen.domain.IPoint;
import com.talbefen.domain.ShareAction;
import com.talbefen.domain.SurveyStartAction;
import com.talbefen.domain.TourPOI;
import com.talbefen.domain.TourPath;
import com.talbefen.domain.TourPoint;
import com.talbefen.domain.TourPointScenarioAction;
import com.talbefen.osm.LatLon;
import com.talbefen.utils.DialogsHelper;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.utils.SettingsHelper;
import com.talbefen.utils.download.PoiContentDownloader;
import com.talbefen.views.TalbefenMapTileView;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TourManager {
	
	/**
	 * Used for shared preferences, string resources, dialogs and content downloads, and passed to
	 * the scenario player.
	 */
	private MapActivity activity;

	
	private String tourId;
	private boolean isDriverMode;
	private boolean isPreviewMode;
	/**
	 * Counted by incrementVisitedPOI and compared with half the POI count.
	 */
	private int visitedPOICounter;
	/**
	 * Stays null until loadTour succeeds; loadPOI leaves it null when the POI file cannot be read.
	 */
	private List<TourPOI> tourPOIList;
	/**
	 * Holds the ordered trigger points that getScenarioForLocation scans on each location update.
	 */
	private TourPath tourPath;
	/**
	 * Path coordinates with consecutive repeats dropped; it stays null if the path file fails to
	 * load.
	 */
	private List<Location> tourRoute;
	private TourScenarioPlayer tourScenarioPlayer;
	
	//Survey and share actions kept for the next location update
	private Set<IAction> reqActions = null;
	
	/**
	 * Map centre and zoom from the last navigation calculation; a zoom of 0 means nothing is
	 * cached.
	 */
	private LatLon lastCalculatedPoint = null;
	private int lastCalculatedZoom = 0;
	/**
	 * Nearest unvisited POI, or null when no dot should be drawn.
	 */
	private TourPOI firstNavigatedPOI = null;
	/**
	 * Second nearest unvisited POI, kept only when it lies in a clearly different direction from
	 * the first.
	 */
	private TourPOI secondNavigatedPOI = null;
	

	public TourManager(MapActivity activity, String tourId, boolean isPreviewMode) {
		super();
		this.activity = activity;
		this.tourId = tourId;
		this.isPreviewMode = isPreviewMode;
		
		// The player is created here and never replaced, so the later calls on it need no null
		// check.
		this.tourScenarioPlayer=new TourScenarioPlayer(activity, tourId);
		this.tourScenarioPlayer.setPreviewMode(isPreviewMode);
		
		this.visitedPOICounter=0;
		this.lastCalculatedPoint=null;
		this.lastCalculatedZoom=0;
		this.firstNavigatedPOI=null;
		this.secondNavigatedPOI=null;
	}

	public String getTourId() {
		return tourId;
	}
	
	public List<TourPOI> getTourPOI(){
		return tourPOIList;
	}
	
	public List<Location> getTourRoute(){
		return tourRoute;
	}
	
	/**
	 * Returns a POI only while a scenario plays and its current base point is a POI; a plain tour
	 * point gives null.
	 */
	public TourPOI getCurrentTourPOI(){
		
		TourPOI res=null;
		
		if(tourScenarioPlayer.isPlayingScenario()){
			IPoint ip=tourScenarioPlayer.getCurrentBasePoint();
			if(ip instanceof TourPOI){
				res=(TourPOI) ip;
			}
		}
		return res;
	}
	
	public TourPOI getFirstNavigatedPOI(){
		return this.firstNavigatedPOI;
	}
	
	public TourPOI getSecondNavigatedPOI(){
		return this.secondNavigatedPOI;
	}
	
	/**
	 * Returns 0 when there is no player.
	 */
	public int getPlayerHeight(){
		
		int res=0;
		if(tourScenarioPlayer!=null){
			res=tourScenarioPlayer.getPlayerHeight();
		}
		
		return res;
	}
	
	public boolean isShowPOIWnd(){
		return this.tourScenarioPlayer.isShowPOIWnd();
	}
	
	/**
	 * Unlike isShowPOIWnd, this reports false whenever no scenario is playing.
	 */
	public boolean getShowPOIWnd(){
		boolean res=false;
		
		if(tourScenarioPlayer.isPlayingScenario()){
			res=this.tourScenarioPlayer.isShowPOIWnd();
		}
		return res;
	}
	
	public boolean isDriverMode(){
		return this.isDriverMode;
	}
	
	/**
	 * Driver mode turns on the player's fade-out, so later stops use the fade-out setting.
	 */
	public void setDriverMode(boolean isDriverMode){
		this.isDriverMode=isDriverMode;
		if(tourScenarioPlayer!=null){
			tourScenarioPlayer.setFadeOut(isDriverMode);
		}
	}
	
	public boolean isPreviewMode(){
		return this.isPreviewMode;
	}
	
	
	public void setPreviewMode(boolean isPreviewMode){
		this.isPreviewMode=isPreviewMode;
		this.tourScenarioPlayer.setPreviewMode(isPreviewMode);
	}
	
	public void closePOIWnd(){
		if(tourScenarioPlayer.isPlayingScenario()){
			tourScenarioPlayer.closePOIWnd();
		}
	}
	
	public void stopPOI(){
		if(tourScenarioPlayer.isPlayingScenario()){
			tourScenarioPlayer.stopScenario();
		}
	}
	
	/**
	 * Stores the fade-out choice on the player before stopping, so it also holds for later stops.
	 */
	public void stopPOI(boolean isFadeOut){
		if(tourScenarioPlayer.isPlayingScenario()){
			tourScenarioPlayer.setFadeOut(isFadeOut);
			tourScenarioPlayer.stopScenario();
		}
	}
	
	
	/**
	 * In preview mode the POI's content is downloaded first and the POI starts from the download
	 * callback; otherwise it starts at once.
	 */
	public void onPOIClicked(TourPOI poi){
		
		if(isPreviewMode){
			this.downloadContentAndStartPOI(poi);
		}
		else{
			this.startPOI(poi);
		}
		
	}
	
	/**
	 * Fade-out is cleared when something plays. The current scenario is then stopped and replaced
	 * by one action built from the POI.
	 */
	private void startPOI(TourPOI poi){
		if(tourScenarioPlayer.isPlayingScenario()){
			tourScenarioPlayer.setFadeOut(false);
		}
		tourScenarioPlayer.stopScenario();
		tourScenarioPlayer.setScenario(this.getScenarioForPOI(poi), false);
		tourScenarioPlayer.startScenario();
		
	}
	
	/**
	 * Starts the POI that the downloader passes back on completion, not the argument.
	 */
	public void downloadContentAndStartPOI(TourPOI poi) {
		PoiContentDownloader poiContentDownloader = new PoiContentDownloader(activity);
		poiContentDownloader.setPoiContentDownloadHandler(new PoiContentDownloader.PoiContentDownloadHandler() {
			public void onDownloadCompleted(TourPOI poi) {
				startPOI(poi);
			}
		});
		poiContentDownloader.downloadContentAndStartPOI(poi, tourId);
	}
	
	/**
	 * An empty result leaves any playing scenario alone. While one plays, the new list replaces it
	 * only if it holds an action that can interrupt.
	 */
	public void onLocationChanged(Location location, Float heading){
		
		Log.d("onLocationChanged", "---->"+heading);
		List<IAction> newScenario=this.getScenarioForLocation(location, heading);
		if(newScenario==null || newScenario.size()==0){
			return;
		}
		
		// No interrupting action means the new list is dropped here, but its survey and share
		// actions are already stashed for the next update.
		if(tourScenarioPlayer.isPlayingScenario()){
			
			//Survey and share actions are kept for the next location update
			this.keepSurveyAndShareActions(newScenario);
			
			IAction interruptAction=this.findInterruptAction(newScenario);
			
			if(interruptAction==null){
				return;
			}
			
			 // An interrupt that can continue is passed to the player; execution then falls
			 // through and the new list is still set and started below.
			 if(interruptAction.canContinueAfterInterruption()){
				tourScenarioPlayer.interruptScenario(interruptAction);
			}
			else{
				tourScenarioPlayer.stopScenario();
				// the whole scenario plays now, its survey and share actions with it
				reqActions=null;
			}
		}
		
		tourScenarioPlayer.setScenario(newScenario, true);
		tourScenarioPlayer.startScenario();
		
		
	}
	
	/**
	 * A null view clears the cache and both dots. The dots are recomputed only when the map centre
	 * or zoom changed or the map is zooming.
	 */
	public void calculateNavigatedPOI(TalbefenMapTileView mapView) {
		if(mapView==null){
			this.lastCalculatedPoint=null;
			this.lastCalculatedZoom=0;
			this.firstNavigatedPOI=null;
			this.secondNavigatedPOI=null;
		}
		else{
			
			if(mapView!=null && this.lastCalculatedPoint!=null && 
			   this.lastCalculatedZoom!=0 && 
			   mapView.getLatitude()==this.lastCalculatedPoint.getLatitude() &&
			   mapView.getLongitude()==this.lastCalculatedPoint.getLongitude() &&
			   mapView.getZoom()==this.lastCalculatedZoom &&
			   !mapView.isZooming()){
				//This is the case when we not need to regenerate navigation dots
			}
			else{
			
				this.firstNavigatedPOI=null;
				this.secondNavigatedPOI=null;
				// min and secMin track the two smallest distances; angle and secAngle hold the
				// matching bearings from each POI to the map centre.
				float min=Float.MAX_VALUE;
				float secMin=Float.MAX_VALUE;
				TourPOI firstClst=null;
				TourPOI secClst=null;
				float angle=0;
				float secAngle=0;
				
				double latFlMap=mapView.getLatitude();
				double lonFlMap=mapView.getLongitude();
				float distance = 0f;
		
				float[] results = new float[2];
				
				if (tourPOIList != null){
					for (TourPOI poi : tourPOIList) {
						//A POI on the visible map needs no navigation dots
						if(mapView.isPointOnTheRotatedMap(poi.getLat(), poi.getLon())){
							this.lastCalculatedPoint=new LatLon(mapView.getLatitude(), mapView.getLongitude());
							this.lastCalculatedZoom=mapView.getZoom();
							return;
						}
						if (!poi.isVisited()) {
						
							// results[0] is the distance in metres; results[1] is the initial
							// bearing from the POI to the map centre.
							Location.distanceBetween(poi.getLat(), poi.getLon(), latFlMap, lonFlMap, results);
							distance = results[0];
							// A new nearest POI pushes the old nearest, with its bearing, into
							// second place.
							if (distance < min) {
								secMin = min;
								secClst = firstClst;
								secAngle = angle;
								min = distance;
								firstClst = poi;
								angle = results[1];				
							} else if (distance < secMin) {
								secMin = distance;
								secClst = poi;
								secAngle = results[1];
							}
						}
					}	
				}
				//The two nearest unvisited POI get navigation dots
				this.firstNavigatedPOI=firstClst;
				
				// The second dot shows only when the bearings differ by 90 to 270 degrees. For
				// example, 10 and 200 differ by 190 and show it; 10 and 80 differ by 70 and hide
				// it.
				float resAngle=Math.abs(angle-secAngle);
				if(!(resAngle<90f || resAngle>270f)){
					this.secondNavigatedPOI=secClst;
				}
					
				this.lastCalculatedPoint=new LatLon(mapView.getLatitude(), mapView.getLongitude());
				this.lastCalculatedZoom=mapView.getZoom();
			}
			
		}

	}
	
	/**
	 * When the list holds any survey or share action, reqActions is replaced by a set of the whole
	 * list, not only those actions. Returns whether that happened.
	 */
	private boolean keepSurveyAndShareActions(List<IAction> newScenario){
	
		boolean res=false;
		for(IAction action:newScenario){
			if(action instanceof SurveyStartAction || action instanceof ShareAction){
				res=true;
				reqActions=new HashSet<IAction>();
				this.reqActions.addAll(newScenario);
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Returns the first action that can interrupt, or null.
	 */
	private IAction findInterruptAction(List<IAction> newScenario){
		IAction res=null;
		for(IAction action:newScenario){
			if(action.canInterrupt()){
				res=action;
				break;
			}
		}
		return res;
	}
	
	public void onPaused(){
		
		if(tourScenarioPlayer.isPlayingScenario()){
			tourScenarioPlayer.pauseScenario();
		}
	}
	
	/**
	 * Requires a loaded POI list. The threshold uses integer division: with 7 POIs it is 3, so the
	 * third visit sets both modes when stats were not collected or no donation was recorded.
	 */
	public void incrementVisitedPOI(){
		
		visitedPOICounter++;
		if(visitedPOICounter>=this.tourPOIList.size()/2){
			
			SharedPreferences prefs = activity.getSharedPreferences(SettingsHelper.SETTINGS_NAME, Activity.MODE_PRIVATE);
			boolean userStatCollected=prefs.getBoolean("UserStatCollected",false);
			boolean donated=prefs.getBoolean("Donated",false);
			
			if(!userStatCollected  || !donated){
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("UserStatCollectMode", true);
				edit.putBoolean("DonationMode", true);
				edit.commit();
			}
		}
	}
	
	/**
	 * Leaves the path and route unset if the POI file fails. A path failure shows a fatal error
	 * dialog and returns with tourRoute null.
	 */
	public void loadTour() {
		tourPOIList = loadPOI(activity, this.tourId);
		
		if (tourPOIList != null) {
			try (Reader r = new InputStreamReader(ExternalContentHelper.getTourPathFile(this.tourId))) {
				tourPath = new Gson().fromJson(r, new TypeToken<TourPath>() { }.getType());
			} catch (Exception ex) {
				DialogsHelper.showFatalErrorDlg(activity.getString(R.string.error_load_tour_path), ex, activity, this.tourId, true);
				return;
			}
			tourRoute = new ArrayList<Location>();
			List<TourPoint> tempPoints = tourPath.getPoints();
	  		for (TourPoint point : tempPoints) {
	  			// A nonzero showPOI is a POI id; an unknown id links null.
	  			if (point.getShowPOI() != 0) {
	  				point.setPoi(getTourPOIbyID(point.getShowPOI()));
	  			}
	  			int index = tempPoints.indexOf(point);
	  			// A point at the same coordinates as the one before it is not added to the route
	  			// twice, though its POI link is still set.
	  			if (index > 0) {
	  				TourPoint prevPoint = tempPoints.get(index - 1);
	  				if (prevPoint.getLat().equals(point.getLat()) && prevPoint.getLon().equals(point.getLon())) {
	  					continue;
	  				}
	  			}
	  			Location loc = new Location("gps");
	  			loc.setLatitude(point.getLat()); 
	  			loc.setLongitude(point.getLon());
	  			tourRoute.add(loc);
	  		}
		}

		
	}
	
    /**
     * Returns null after showing a fatal error dialog when the file cannot be read or parsed.
     */
    public static List<TourPOI> loadPOI(Activity activity, String tourId) {	    	
    	List<TourPOI> tpoi = null;
    	
		try (Reader r = new InputStreamReader(ExternalContentHelper.getTourPOIFile(tourId))) {
			tpoi = new Gson().fromJson(r, new TypeToken<List<TourPOI>>() { }.getType());
		} catch (Exception ex) {
			DialogsHelper.showFatalErrorDlg(activity.getString(R.string.error_load_tour_poi), ex, activity, tourId, true);
		}
		return tpoi;
    }
    
    /**
     * Shows no dialog: a read failure returns null and a null parse gives an empty list. POI
     * locations come first, then every path point, with repeats kept.
     */
    public static List<Location> getLocationList(String tourId){

    	List<Location> tourRouteRes=null;
    	List<TourPOI> tourPoiList;
    	TourPath tourPath;

		try (Reader r = new InputStreamReader(ExternalContentHelper.getTourPOIFile(tourId));
				Reader r1 = new InputStreamReader(ExternalContentHelper.getTourPathFile(tourId))) {
    		tourPoiList = new Gson().fromJson(r, new TypeToken<List<TourPOI>>() { }.getType());
	    	tourPath = new Gson().fromJson(r1, new TypeToken<TourPath>() { }.getType());
		} catch (Exception ex) {
			return tourRouteRes;
		}	
		
    	tourRouteRes = new ArrayList<Location>();
    	
    	if((tourPoiList!=null) && (tourPath!=null)){
    		//Parse POI list
    		for(TourPOI poi:tourPoiList){
    			Location loc = new Location("gps");
	  			loc.setLatitude(poi.getLat()); 
	  			loc.setLongitude(poi.getLon());
	  			tourRouteRes.add(loc);
    		}
    		//Parse points list
    		List<TourPoint> tempPoints = tourPath.getPoints();
      		for (TourPoint point : tempPoints) {
      			Location loc = new Location("gps");
	  			loc.setLatitude(point.getLat()); 
	  			loc.setLongitude(point.getLon());
	  			tourRouteRes.add(loc);
	  		}
    	}
		
		return tourRouteRes;
    }
    
	/**
	 * Linear search by id; returns null when no POI matches.
	 */
	private TourPOI getTourPOIbyID(long POIId){
		
		TourPOI res=null;
		for(TourPOI poi:this.tourPOIList){
			if(poi.getId()==POIId){
				res=poi;
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * A null POI gives an empty list, so startPOI then starts an empty scenario.
	 */
	private List<IAction> getScenarioForPOI(TourPOI poi){
		
		List<IAction> res=new ArrayList<IAction>();
	
		if(poi!=null){
			res.add(POI2Action(poi));
		}
		
		return res;
	}
	
	/**
	 * Actions stashed from the last update come first and are cleared, so each is replayed once.
	 */
	private List<IAction> getScenarioForLocation(Location location, Float heading){
		
		List<IAction> res=new ArrayList<IAction>();
		
		//Add collected actions
		if(this.reqActions!=null){
			res.addAll(this.reqActions);
			this.reqActions=null;
		}
		
		if(this.tourPath!=null){
			List<TourPoint> tempPoints = tourPath.getPoints();
			if(tempPoints==null){
				return res;
			}
			
	  		for (TourPoint point : tempPoints) {
	  			// A radius of 0 marks a point that never triggers by distance.
	  			if(point.getRadius()!=0){
		  			Location l = new Location("gps");

		  			l.setLatitude(point.getLat()); 
		  			l.setLongitude(point.getLon());
		  			if(l.distanceTo(location)<=point.getRadius()){
		  						
		  				// Walks forward from the triggered point through the following points at
		  				// the same coordinates. A point with other coordinates, or a generated
		  				// point, ends the walk.
		  				for(int i=tempPoints.indexOf(point);i<tempPoints.size();i++){
		  					TourPoint point2=tempPoints.get(i);
		  					if(point2.getLat().equals(point.getLat()) && point2.getLon().equals(point.getLon()) && point2.getGenerated()!=1){
		  			  			if(this.isAlongHeading(location, point2, heading)){
		  		  					List<IAction> a=this.parseTourPointToAction(point2);
		  		  					res.addAll(a);
		  			  			}
		  					}
		  					else break;
		  				}
		  			}
	  			}
	  		}
		}
  		return res;
	}
	
	/**
	 * An inactive point yields nothing. Survey and share actions are added only for unvisited
	 * points.
	 */
	private List<IAction> parseTourPointToAction(TourPoint point){
		
		List<IAction> res=new ArrayList<IAction>();
		if(point.getInactive()==1){
			return res;
		}
		
		if(point.getShowSurvey()!=0 && !point.isVisited()){
			SurveyStartAction surveyStartAction=new SurveyStartAction();
			surveyStartAction.setBasePoint(point);
			res.add(surveyStartAction);
		}

		if(point.getStartShare()!=0 && !point.isVisited()){
			ShareAction shareAction=new ShareAction();
			shareAction.setBasePoint(point);
			res.add(shareAction);
		}
		
		// A point with neither a POI nor a voice reference has nothing to play, so it is marked
		// visited at once.
		if(point.getShowPOI()==0 && point.getVoiceRef()==null){
			point.setVisited(true);
		}
		else{
			if (point.getVoiceRef()!=null && !point.isVisited()) {
				IAction action=this.TP2Action(point); 
				// The point's interrupt flags are copied onto each voice or POI action it
				// produces.
				if(point.canInterrupt()==1){
					action.setCanInterrupt(true);
				}
				if(point.canContinueAfterInterruption()==1){
					action.setCanContinueAfterInterruption(true);
				}
				res.add(action);
			}
			if (point.getShowPOI() != 0 ) {
				TourPOI poi=point.getPoi();
				if(poi!=null && !poi.isVisited()){
					IAction action=this.POI2Action(poi);
					if(point.canInterrupt()==1){
						action.setCanInterrupt(true);
					}
					if(point.canContinueAfterInterruption()==1){
						action.setCanContinueAfterInterruption(true);
					}
					res.add(action);
				}
			}	
		}
		
		return res;
	}
	
	private TourPointScenarioAction TP2Action(TourPoint point){
		
		TourPointScenarioAction action=new TourPointScenarioAction(point.getVoiceRef());
		
		action.setBasePoint(point);
		 
		return action;
	}
	
	private TourPointScenarioAction POI2Action(TourPOI poi){
		
		TourPointScenarioAction action=new TourPointScenarioAction(poi.getTitle(), poi.getVoiceRef(), poi.getImages());
		
		action.setBasePoint(poi);
		
		return action;
		
	}

	/**
	 * A point without heading or angle always passes. The GPS bearing is preferred over the
	 * compass heading; with neither the point does not pass.
	 */
	private boolean isAlongHeading(Location l, TourPoint point, Float compassHeading){
		
		boolean res=false;
		
		if(point.getHeading()==null || point.getAngle()==null){
			//In case point has no heading
			res=true;
		}
		else{
			if(l.hasBearing()){
				res=isInRange(l.getBearing(), point.getHeading().doubleValue(), point.getAngle().doubleValue());			
			}
			else if(compassHeading!=null){
				res=isInRange(compassHeading.floatValue(), point.getHeading().doubleValue(), point.getAngle().doubleValue());
			}
		}
		
		return res;
	}
	
	/**
	 * Tests whether a bearing lies within angleRange degrees on either side of the heading. The
	 * sums and differences below are sin/cos of (heading - angleRange) and (heading + angleRange).
	 * For example, heading=90 and angleRange=30 give bounds 60 and 120, and bearing 90 passes the
	 * cosine test because 0 lies between cos 120 and cos 60.
	 */
	private boolean isInRange(float bearing, double heading, double angleRange){
		boolean res=false;
		
		double bearingR=Math.toRadians(bearing);
		double angleR=Math.toRadians(angleRange);
		double headingR=Math.toRadians(heading);
		
		double sinBearingR=Math.sin(bearingR);
		double cosBearingR=Math.cos(bearingR);
		
		double sinHeadingR=Math.sin(headingR);
		double sinAngleR=Math.sin(angleR);
		double cosHeadingR=Math.cos(headingR);
		double cosAngleR=Math.cos(angleR);
		
		double sinAR=sinHeadingR*cosAngleR-cosHeadingR*sinAngleR;
		double sinBR=sinHeadingR*cosAngleR+cosHeadingR*sinAngleR;
	
		double cosAR=cosHeadingR*cosAngleR+sinHeadingR*sinAngleR;
		double cosBR=cosHeadingR*cosAngleR-sinHeadingR*sinAngleR;
	
		// The sine test is inverted for bearings from 90 to 270, where sine falls as the bearing
		// grows. A bearing below 0 or above 360 matches no branch and gives false.
		if((bearing>=0 && bearing<90) || (bearing>=270 && bearing<=360)){
			if(sinBearingR>sinAR && sinBearingR<sinBR) {
				res=true;
			}
		}
		else if(bearing>=90 && bearing<270){
			if(sinBearingR<sinAR && sinBearingR>sinBR){
				res=true;
			}
		}
		
		// Either test can set the result. For example, heading 90, range 30 and bearing 150 fail
		// both: sin 150 is 0.5, not above sin 60, and cos 150 is about -0.87, below cos 120.
		if(bearing>=0 && bearing<180) {
			if(cosBearingR<cosAR && cosBearingR>cosBR){
				res=true;
			}
		}
		else if(bearing>=180 && bearing<=360){
			if(cosBearingR>cosAR && cosBearingR<cosBR){
				res=true;
			}
		}
		
			
		return res;
		
	}
}
