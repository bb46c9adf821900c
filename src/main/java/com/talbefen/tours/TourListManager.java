/*
 * Builds the list of tour summaries shown to the user. It prefers a fresh copy read as JSON from a
 * remote service and falls back to the copy cached on external storage. getTourList downloads the
 * list, marks tours whose remote version is newer than the locally stored tour info, and rewrites
 * the cache. It then runs checkTours to set the downloaded and purchased flags and to fetch
 * missing icons. deleteTour removes a tour's files one at a time while reporting progress, and the
 * Activity given at construction supplies strings, preferences and the downloader's context.
 */
package com.talbefen.tours;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welretia.R;
import com.talbefen.ProgressDialogUpdater;
import com.talbefen.domain.TourFile;
import com.talbefen.domain.TourShortInfo;
import com.talbefen.utils.DataSendHelper;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.utils.LogHelper;
import com.talbefen.utils.SettingsHelper;
import com.talbefen.utils.download.Api7FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TourListManager
{
    /**
     * Used for error strings, error reporting, shared preferences and the TourDownloader, so it
     * must be non-null even on the failure paths.
     */
    private Activity activity;
    
    public TourListManager( Activity act )
    {
        this.activity = act;
    }

    /*
     * Gets a list of tours. If (tryDownload) is true, tries to download it from
     * the service; otherwise, or if that fails, loads the locally saved list.
     */
    public List<TourShortInfo> getTourList(boolean tryDownload, ProgressDialogUpdater progDlgUpdater)
            throws Exception
    {
        // Null means no fresh list was obtained, and the fallback below depends on that.
        List<TourShortInfo> resultTourList = null;

        if( progDlgUpdater != null )
        {
            progDlgUpdater.updateProgressDialog(0, null);
        }

        if( tryDownload )
        {
            // if tryDownload - first try to get tour list from a server
            try
            {
                resultTourList = loadTourListFromService();

                // Gson returns null for an empty stream, so an empty response is routed into the
                // same catch as a network or parse error.
                if( resultTourList == null )
                {
                    throw new Exception(activity
                            .getString(R.string.TourList_ErrorTourListNull));
                }
            }
            catch( Exception ex )
            {
                try
                {
                    DataSendHelper.sendErrorByService(ex, activity,"tour list");
                }
                catch( Exception ex1 )
                {
                    LogHelper.e(
                            activity.getString(R.string.error_send_by_service),
                            ex1);
                }
                // Cleared so the local file is used below instead of any partial result.
                resultTourList = null;
            }

            if( progDlgUpdater != null )
            {
                progDlgUpdater.updateProgressDialog(25, null);
            }

            if( resultTourList != null )
            {
                // Downloaded ok - now check updates
                List<TourShortInfo> localTourList = null;
                try
                {
                    // The cached list only shows whether a cache exists; each tour's own info file
                    // is read below for the version comparison.
                    localTourList = loadTourListFromFile();
                }
                catch( Exception ex1 )
                {
                    // not a problem, if download succeeded
                }

                if( progDlgUpdater != null )
                {
                    progDlgUpdater.updateProgressDialog(50, null);
                }

                // With no cached list, for example on first run, no tour gets its updated flag set
                // here.
                if( localTourList != null ) // there is already local tour list
                                            // - check if some of the tours are
                                            // updated
                {
                    for( TourShortInfo serviceTourShortInfo : resultTourList )
                    {
                        try( Reader r = new InputStreamReader(
                                    ExternalContentHelper
                                            .getTourInfoFile(serviceTourShortInfo
                                                    .getId())) )
                        {
                            TourShortInfo curTour = new Gson().fromJson(r,
                                    TourShortInfo.class);
                            // With service version 3 and stored version 2 the flag becomes true;
                            // equal versions give false. A tour whose info file is missing throws,
                            // is only logged, and keeps the flag Gson gave it.
                            serviceTourShortInfo.setUpdated(serviceTourShortInfo.getVersion() > curTour.getVersion());
                        }
                        catch( Exception e )
                        {
                            LogHelper.i("Tour file is not downloaded yet");
                        }
                    }
                }

                if( progDlgUpdater != null )
                {
                    progDlgUpdater.updateProgressDialog(75, null);
                }

                // save it to file
                try
                {
                    // The cache is written after the updated flags are set, so they are saved too.
                    // A failed save is reported but the downloaded list is still returned.
                    saveTourListToFile(resultTourList);
                }
                catch( Exception ex )
                {
                    try
                    {
                        DataSendHelper.sendErrorByService(ex, activity,"tour list");
                    }
                    catch( Exception ex1 )
                    {
                        LogHelper
                                .e(
                                        activity.getString(R.string.error_send_by_service),
                                        ex1);
                    }
                }
            }
        }

        if( resultTourList == null )
        {
            // not downloaded or couldn't get from service - return local
            resultTourList = loadTourListFromFile();
        }

        // check download, purchase and icon state of each tour
        checkTours(resultTourList);

        if( progDlgUpdater != null )
        {
            progDlgUpdater.updateProgressDialog(100, null);
        }

        return resultTourList;
    }
    
    public void deleteTour(String tourId, ProgressDialogUpdater progDlgUpdater)
    {
        if( progDlgUpdater != null )
        {
            progDlgUpdater.updateProgressDialog(0, null);
        }
        
        List<File> filesToDelete = new ArrayList<File>();
        
        // The helper fills the list with every file and directory under the tour directory.
        // File.delete removes a directory only when it is empty, so the order of this list decides
        // whether directories go too.
        ExternalContentHelper.getAllFilesAndDirs(new File(ExternalContentHelper.getTourDirectory(tourId)), filesToDelete);
        
        if (filesToDelete != null && filesToDelete.size() > 0)
        {
            int count = 0;
            
            for ( File file : filesToDelete)
            {
                if (file != null && file.exists())
                {
                	// The result of delete is ignored, so a file that cannot be removed still
                	// counts toward progress.
                	file.delete();
                }
                
                count++;
                
                // The float cast avoids integer division: with 4 entries the steps are 25, 50, 75
                // and 100, whereas count/size in ints would be 0 until the last entry.
                int percentage = (int)((float)count/filesToDelete.size()*100);
                
                if( progDlgUpdater != null )
                {
                    progDlgUpdater.updateProgressDialog(percentage, null);
                }
            }
        }
        
        if( progDlgUpdater != null )
        {
            progDlgUpdater.updateProgressDialog(100, null);
        }
    }
    
    /**
     * Any network or parse exception propagates to getTourList, which reports it and falls back to
     * the cache; the reader is closed either way.
     */
    private List<TourShortInfo> loadTourListFromService() throws Exception
    {
        try( InputStreamReader r = new InputStreamReader(
            Api7FileDownloader.getURLFileInputStream("https://tours.example/prague/2/prague")) )
        {
            return loadTourList(r);
        }
    }

    private List<TourShortInfo> loadTourListFromFile()
            throws IOException
    {
        try( Reader r = new InputStreamReader(
                ExternalContentHelper.getTourListFile()) )
        {
            return loadTourList(r);
        }
    }

    private List<TourShortInfo> loadTourList(Reader r)
    {
        // The anonymous subclass keeps the generic List<TourShortInfo> type that erasure would
        // lose, so Gson builds TourShortInfo elements instead of maps.
        Type tourListType = new TypeToken<List<TourShortInfo>>()
        {
        }.getType();

        return new Gson().fromJson(r, tourListType);
    }

    private void saveTourListToFile(List<TourShortInfo> tourList)
            throws Exception
    {
        // Throws before anything is serialized or written when external storage is unavailable.
        checkSDCardState();

        Type tourListType = new TypeToken<List<TourShortInfo>>()
        {
        }.getType();
        String tourListStr = new Gson().toJson(tourList, tourListType);

        Api7FileDownloader.makeDirs(ExternalContentHelper.getTourListFileName());
        try( FileOutputStream os = new FileOutputStream(
                ExternalContentHelper.getTourListFileName()) )
        {
            // Written with the platform default charset, which is also what the InputStreamReader
            // in loadTourListFromFile uses, so the file reads back consistently.
            os.write(tourListStr.getBytes());
        }
    }

    /**
     * A single TourDownloader is shared by the icon checks of every tour in the list.
     */
    private void checkTours(List<TourShortInfo> tourList)
    {
        Iterator<TourShortInfo> iter = tourList.iterator();

        // Created even when the list is empty, since it is built before the loop.
        TourDownloader tourDownloader = new TourDownloader(activity);
        
        while( iter.hasNext() )
        {
            TourShortInfo tourShortInfo = iter.next();
            checkTourDownloaded(tourShortInfo, activity);
            checkTourPurchased(tourShortInfo, activity);
            checkTourIconDownloaded(tourShortInfo, activity, tourDownloader);
        }
    }

    /**
     * A tour with a null or empty in-app product id counts as purchased. Otherwise the flag is the
     * boolean stored under that product id, defaulting to false, so a tour with product id "x" and
     * no stored key is unpurchased.
     */
    public static void checkTourPurchased(TourShortInfo tourShortInfo, Activity activity)
    {
    	SharedPreferences prefs = activity.getSharedPreferences(SettingsHelper.SETTINGS_NAME,
                Context.MODE_PRIVATE);
    	
    	if (tourShortInfo.getInAppProductId() == null || "".equals(tourShortInfo.getInAppProductId()))
    	{
    		tourShortInfo.setPurchased(true);
    	}
    	else if (prefs != null)
    	{
            tourShortInfo.setPurchased(prefs.getBoolean(tourShortInfo.getInAppProductId(), false));
    	}
    }
    
    /**
     * The flag is reset to false first, so a true value carried in from the JSON is cleared unless
     * all three files are present.
     */
    public static void checkTourDownloaded(TourShortInfo tourShortInfo, Activity activity)
    {        
        // Tour is downloaded if files TourInfo, Tour and POI exist. We don't check icons here, icons are downloaded separately
        tourShortInfo.setDownloaded(false);

        String tourId = tourShortInfo.getId();

        File f = new File(ExternalContentHelper.getTourInfoFileName(tourId));
        if( f.exists() )
        {
            File f1 = new File(ExternalContentHelper.getTourPathFileName(tourId));
            if( f1.exists() )
            {
                 File f2 = new File(ExternalContentHelper.getTourPOIFileName(tourId));
                 if( f2.exists() )
                 {
                     tourShortInfo.setDownloaded(true);
                 }
            }
        }
    }
    
    /**
     * This overload decides by price and tour id instead: a null or empty price means purchased;
     * otherwise the boolean stored under the tour id, defaulting to false. If prefs is null the
     * flag is left unchanged.
     */
    public static void checkTourPurchased(TourShortInfo tourShortInfo, SharedPreferences prefs)
    {
    	if (tourShortInfo.getPrice() == null || tourShortInfo.getPrice().equals(""))
    	{
    		tourShortInfo.setPurchased(true);
    	}
    	else if (prefs != null)
    	{
            tourShortInfo.setPurchased(prefs.getBoolean(tourShortInfo.getId(), false));
    	}
    }
    
    /**
     * A download is requested only when the icon entry has a non-empty name and no file exists at
     * its icon path; an existing file is never re-fetched.
     */
    public static void checkTourIconDownloaded(TourShortInfo tourShortInfo, Activity activity, TourDownloader tourDownloader)
    {
        TourFile iconFile = tourShortInfo.getIconFile();

        if (iconFile != null)
        {
            String icon = iconFile.getName();

            if( icon != null && !icon.equals("") )
            {
                String iconFilePath = ExternalContentHelper.getIconFilePath(icon);

                File file = new File(iconFilePath);

                if( !file.exists() )
                {
                    tourDownloader.downloadTourIcon(tourShortInfo, iconFilePath);
                }
            }
        }
    }
    
    private void checkSDCardState() throws Exception
    {
        String state = Environment.getExternalStorageState();
        
        // Every state other than MEDIA_MOUNTED counts as unavailable, including read-only mounts,
        // because the cache has to be written.
        if( !state.equals(Environment.MEDIA_MOUNTED) )
        {
            throw new Exception( activity.getString(R.string.Talbefen_ErrorSDNotAvaliable) );
        }
    }
}
