/*
 * Downloads a tour's JSON description and its files to external storage, fetching only files that
 * are missing or fail a hash check, and records first-download statistics. The public entry points
 * load the description with Gson through loadTourInfoFromFile, hand a list of tour files to
 * checkTourFiles to find the ones still needed, and pass only those to the shared fileDownloader.
 * Map tiles are derived from the tour's locations and zoom range and go through the same check. A
 * DownloadMeasureTimerTask is created per call, set on fileDownloader for the file step and
 * cleared before the tile step. downloadTourIntro runs on its own thread while holding a screen
 * wake lock and reports back through IntroDownloadedHandler.
 */
package com.talbefen.tours;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welretia.R;
import com.talbefen.ProgressDialogUpdater;
import com.talbefen.ResourceManager;
import com.talbefen.StatisticsCollector;
import com.talbefen.activities.TalbefenApplication;
import com.talbefen.domain.ReportType;
import com.talbefen.domain.TourFile;
import com.talbefen.domain.TourInfo;
import com.talbefen.domain.TourPOI;
import com.talbefen.domain.TourShortInfo;
import com.talbefen.utils.DialogsHelper;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.utils.LogHelper;
import com.talbefen.utils.SettingsHelper;
import com.talbefen.utils.download.Api10FileDownloader;
import com.talbefen.utils.download.Api7FileDownloader;
import com.talbefen.utils.download.DownloadMeasureTimerTask;
import com.talbefen.utils.download.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.norlalix.map.TileSourceManager;
import com.talbefen.osm.MapUtils;

/**
 * Class that allow to load tour files.
 */

public class TourDownloader {   
    public interface TourDownloadedHandler {
        public void onTourDownloaded(TourInfo tour);
    }
    /**
     * Called on the intro download thread, not the calling thread, with the intro file once it is
     * on storage; a failed download returns before this is reached.
     */
    public interface IntroDownloadedHandler {
        public void onIntroDownloaded(TourFile introFile);
    }

    /**
     * Supplies strings, system services, shared preferences and the application object, and is the
     * context given to every downloader and dialog.
     */
    private Activity activity;
    /**
     * The Api7 downloader serves every path except the archive path of downloadTourApi10, which
     * builds its own Api10 downloader; its timer task is swapped for each step.
     */
    private FileDownloader fileDownloader;
    /**
     * Starts null, so the downloader made in the constructor has no timer until a download method
     * assigns one; each download call replaces it.
     */
    private DownloadMeasureTimerTask timerTask = null;
    private IntroDownloadedHandler introDownloadedHandler;
    private PowerManager powerManager;
    /**
     * Keeps the screen bright while downloadTourIntro runs; it is acquired only there and only
     * when not already held.
     */
    private WakeLock wakeLock;

    /**
     * The activity's getApplication must return a TalbefenApplication, because getTileTourFile
     * casts to it.
     */
    public TourDownloader(Activity parentActivity) {
        activity = parentActivity;
        fileDownloader = new Api7FileDownloader(activity, timerTask);
        powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "com.talbefen.Init");
    }

    /**
     * The worker thread reads this field only after the download finishes, so the handler set at
     * that moment is the one called.
     */
    public void setIntroDownloadedHandler(IntroDownloadedHandler introDownloadedHandler) {
        this.introDownloadedHandler = introDownloadedHandler;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * Use talbefen api 10 for downloading tour files. Throws exceptions in case of downloading error.
     * tourId - id of tour
     * url - base url of tour archive
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    public TourInfo downloadTourApi10(String tourId, String url, ProgressDialogUpdater progDlgUpdater) throws Exception {
        // Step 1 of 4 is shown at 0 percent; step 2 is reported by the timer task, which gets its
        // own updater on the same dialog with the step-2 message.
        if (progDlgUpdater != null) progDlgUpdater.
            updateProgressDialog(0, progDlgUpdater.getBaseMessage() + "\n" +
                                 activity.getString(R.string.TourList_DownloadTourFiles) +
                                 String.format(activity.getString(R.string.Talbefen_UtilOf),
                                              1, 4));
        
        // Start of the duration passed to sendStatistics; the difference is kept as a Date whose
        // millisecond value is the elapsed time, e.g. start 1000 ms and finish 4500 ms give a Date
        // of 3500 ms.
        Date downloadStartTime = new Date();
        timerTask = new DownloadMeasureTimerTask(progDlgUpdater == null ? null : new ProgressDialogUpdater(activity, progDlgUpdater.getProgressDialog(), progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_DownloadTourFiles) + String.format(activity.getString(R.string.Talbefen_UtilOf), 2, 4)), activity);

        // A fresh Api10 downloader per call, fed by the timer task just built, so progress during
        // the archive download goes to the step-2 message.
        Api10FileDownloader downloader10 = new Api10FileDownloader(activity, timerTask);
        
        // The archive address is the base url plus ".talbefen".
        downloader10.downloadFile(url + ".talbefen", tourId);

        if (progDlgUpdater != null) progDlgUpdater.updateProgressDialog(60, progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_InstallTourFiles) +
                                                      String.format(activity.getString(R.string.Talbefen_UtilOf), 3, 4));
        
        // If unpacking fails, the method falls back to fetching the tour file by file through
        // downloadTour without hash checks and returns that result; the fallback sends its own
        // statistics, so this path's timing is not used.
        try {
            downloader10.unzip();
        }
        catch(Exception e) {
            return downloadTour(tourId, url, false, progDlgUpdater);
        }

        if (progDlgUpdater != null) progDlgUpdater.updateProgressDialog(100, null);

        Date downloadFinishTime = new Date();
        Date downloadDuration = new Date(downloadFinishTime.getTime() - downloadStartTime.getTime());

        // The description is read only after unpacking, so it has to come out of the archive
        // itself.
        TourInfo tour = loadTourInfoFromFile(tourId);
        
        sendStatistics(tour, downloadDuration);

        if (progDlgUpdater != null) progDlgUpdater.updateProgressDialog(100, null);
            
        return tour;
    }

    /**
     * Download tour info and tour files. Throws exceptions in case of downloading error.
     * throws Exception
     */
    @SuppressWarnings("deprecation")
    public TourInfo downloadTour(String tourId, String url, boolean checkMd5, ProgressDialogUpdater progDlgUpdater) throws Exception {
        // Four steps, each reset to 0 with its own message and closed at 100: description, files,
        // map tiles, statistics.
        if (progDlgUpdater != null) progDlgUpdater.
                                        updateProgressDialog(0, progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_DownloadTourData) +
                                                             String.format(activity.getString(R.string.Talbefen_UtilOf), 1, 4));
        
               
        Date downloadStartTime = new Date();
        
        // The description is always fetched again here, overwriting any stored copy, before it is
        // parsed.
        downloadTourInfoFile(tourId, url);        
        TourInfo tour = loadTourInfoFromFile(tourId);
        if (progDlgUpdater != null) {
            progDlgUpdater.updateProgressDialog(100, null);
            progDlgUpdater.updateProgressDialog(0, progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_DownloadTourFiles) +
                                                String.format(activity.getString(R.string.Talbefen_UtilOf), 2, 4));
        }
        timerTask = new DownloadMeasureTimerTask(progDlgUpdater == null ? null : new ProgressDialogUpdater(activity, progDlgUpdater.getProgressDialog(),
                progDlgUpdater.getBaseMessage() + "\n" +
                activity.getString(R.string.TourList_DownloadTourFiles) +
                String.format(activity.getString(R.string.Talbefen_UtilOf), 2, 4)), activity);
        // File downloads now report progress through the step-2 updater held by the timer task.
        fileDownloader.setTimerTask(timerTask);
        // Full file list is checked (infoFilesOnly false); the caller's checkMd5 decides whether
        // files already on storage are hashed.
        downloadTour(tour, checkMd5, false, progDlgUpdater);        
        if (progDlgUpdater != null) {
            progDlgUpdater.updateProgressDialog(100, null);
            progDlgUpdater.updateProgressDialog(0, progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_DownloadTourMapTiles) +
                                                String.format(activity.getString(R.string.Talbefen_UtilOf), 3, 4));
        }
        // Tiles are fetched without a timer task, so step 3 progress comes only from the updater
        // passed directly.
        fileDownloader.setTimerTask(null);
        downloadMapTiles(tour, progDlgUpdater);
        if (progDlgUpdater != null) {
            progDlgUpdater.updateProgressDialog(100, null);
            progDlgUpdater.updateProgressDialog(0, progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_CollectStatistics) +
                                                String.format(activity.getString(R.string.Talbefen_UtilOf), 4, 4));
        }
        
        Date downloadFinishTime = new Date();
        Date downloadDuration = new Date(downloadFinishTime.getTime() - downloadStartTime.getTime());
 
        sendStatistics(tour, downloadDuration);

        if (progDlgUpdater != null) progDlgUpdater.updateProgressDialog(100, null);
           
        return tour;
    }

    /**
     * Marks the tour as downloaded on every call, but collects and sends phone statistics only
     * once per tour, guarded by the tour id plus PhoneStatCollected preference.
     */
    public void sendStatistics(TourInfo tour, Date downloadDuration) {
        try {
            SharedPreferences settings = activity.getSharedPreferences(SettingsHelper.SETTINGS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(tour.getId() + "Downloaded", true);
            editor.commit();
 
            // The flag below is written even when collecting or sending failed, since the inner
            // catch only logs, so a failed report is not attempted again on a later download.
            if (! settings.getBoolean(tour.getId() + "PhoneStatCollected", false)) {
                try {
                    StatisticsCollector statisticsCollector = new StatisticsCollector(activity);
                    
                    statisticsCollector.collectPhoneStatistics(tour.getId());
                    statisticsCollector.addInitTime(downloadDuration, tour.getId());
                    statisticsCollector.sendStatistics(activity, tour.getId(), ReportType.STATISTICS);
                }
                catch (Exception e) {
                    LogHelper.e(activity.getString(R.string.TourList_ErrorCollectPhoneStatistics),
                                e);
                }
 
                editor = settings.edit();
                editor.putBoolean(tour.getId() + "PhoneStatCollected", true);
                editor.commit();
            }
        }
        catch (Exception e) {
            LogHelper.e(activity.getString(R.string.TourList_ErrorCollectPhoneStatistics), e);
        }
    }

    /**
     * Check tour files and map tiles and download the missing ones.
     * throws Exception
     */
    @SuppressWarnings("deprecation")
    public TourInfo checkTour(String tourId, String url, ProgressDialogUpdater progDlgUpdater) throws Exception {
        // Three steps instead of four, as no statistics are sent; a stored description is reused
        // when it can be read.
        if (progDlgUpdater != null) progDlgUpdater.
                                        updateProgressDialog(0, progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_DownloadTourData) +
                                                             String.format(activity.getString(R.string.Talbefen_UtilOf), 1, 3));
        TourInfo tourInfo = null;
        // A read or parse failure is treated like a missing description, so a fresh copy is
        // downloaded below.
        try {
            tourInfo = loadTourInfoFromFile(tourId);
        }
        catch (Exception ex) {
            // nop
        }
        if (tourInfo == null) {
            downloadTourInfoFile(tourId, url);
            tourInfo = loadTourInfoFromFile(tourId);
            // Null after a fresh download, e.g. an empty file, which Gson parses to null, ends the
            // check with an exception.
            if (tourInfo == null) throw new Exception(activity.getString(R.string.TourList_ErrorTourInfoNull));
        }

        if (progDlgUpdater != null) {
            progDlgUpdater.updateProgressDialog(100, null);
            progDlgUpdater.updateProgressDialog(0, progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_DownloadTourFiles) +
                                                String.format(activity.getString(R.string.Talbefen_UtilOf), 2, 3));
        }
        timerTask = new DownloadMeasureTimerTask(progDlgUpdater == null ? null : new ProgressDialogUpdater(activity, progDlgUpdater.getProgressDialog(),
                         progDlgUpdater.getBaseMessage() + "\n" +
                         activity.getString(R.string.TourList_DownloadTourFiles) +
                         String.format(activity.getString(R.string.Talbefen_UtilOf), 2, 3)), activity);
        fileDownloader.setTimerTask(timerTask);
        // Every tour file is checked for presence only, without hashing.
        downloadTour(tourInfo, false, false, progDlgUpdater);
        fileDownloader.setTimerTask(null);

        if (progDlgUpdater != null) {
            progDlgUpdater.updateProgressDialog(100, null);
            progDlgUpdater.updateProgressDialog(0, progDlgUpdater.getBaseMessage() + "\n" + activity.getString(R.string.TourList_DownloadTourMapTiles) +
                                                String.format(activity.getString(R.string.Talbefen_UtilOf), 3, 3));
        }
        downloadMapTiles(tourInfo, progDlgUpdater);

        if (progDlgUpdater != null) progDlgUpdater.updateProgressDialog(100, null);
        
        return tourInfo;
    }

    /**
     * Download tour info file. Throws exceptions in case of downloading error.
     * throws Exception
     */
    public void downloadTourInfo(String tourId, String url, ProgressDialogUpdater progDlgUpdater) throws Exception {
        // Same load-or-download as checkTour, but only the tour images and intro file are then
        // fetched (infoFilesOnly true), and no timer task is set for them.
        TourInfo tourInfo = null;
        try {
            tourInfo = loadTourInfoFromFile(tourId);
        }
        catch (Exception ex) {
            // nop
        }
        if (tourInfo == null) {
            downloadTourInfoFile(tourId, url);
            tourInfo = loadTourInfoFromFile(tourId);
        }

        if (tourInfo == null) throw new Exception(activity.getString(R.string.TourList_ErrorTourInfoNull));

        downloadTour(tourInfo, false, true, progDlgUpdater);        
    }

    /**
     * Download tour intro file. When download is finished introDownloaded will be called.
     */
    public void downloadTourIntro(final TourShortInfo tour, final ProgressDialogUpdater progDlgUpdater) {
        // Acquiring only when not held means a second call during a running one adds no extra
        // hold; the release happens on the worker thread.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (progDlgUpdater != null) progDlgUpdater.
            updateProgressDialog(0, activity.getString(R.string.start_init_intro));
        // The download runs off the calling thread; progress updates and the error dialog are
        // issued from this background thread.
        final Thread thread = new Thread(new Runnable() {
            public void run() {
               final Activity activity = getActivity();
               try {
                   List<TourFile> introFileList = new ArrayList<TourFile>();
                   introFileList.add(tour.getIntroFile());
                   // The intro is hashed (checkMd5 true), so a partial or damaged copy is fetched
                   // again; if it is present and matches, the list is empty and the downloader is
                   // called with nothing to fetch.
                   introFileList = checkTourFiles(tour.getId(), introFileList, true, progDlgUpdater);
                   fileDownloader.downloadTourFiles(tour.getId(), introFileList, progDlgUpdater);
               } catch (Exception e) {
                   // On error the user sees the dialog and the thread returns, so the intro
                   // handler is not called; the screen may sleep again.
                   if (wakeLock.isHeld()) {
                       wakeLock.release();
                   }
                   DialogsHelper.showFatalErrorDlg(activity.getString(R.string.error_download_tour_intro), e, activity, tour.getId(), false);
                   return;
               }

               if (progDlgUpdater != null) progDlgUpdater.updateProgressDialog(100, null);

               if (wakeLock.isHeld()) {
                   // if the wake lock is held, acquire a new one with timeout and release the old one
                   powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.talbefen.Init")
                   .acquire(180000);
                   // The timed lock is not kept in a field, so it ends only when its 180000 ms,
                   // i.e. three minutes, run out.
                   wakeLock.release();
               }
                        
               // Runs on this worker thread, so a handler that touches views must switch to the UI
               // thread itself.
               if (introDownloadedHandler != null) introDownloadedHandler.onIntroDownloaded(tour.getIntroFile());
           }}, "Start Intro Download");
        thread.start();
    }

    /**
     * Download tour icon file. Never throws exceptions in case of downloading error.
     */
    public void downloadTourIcon(TourShortInfo tour, String destFileName) {
        // Icons are optional: a tour without an icon file is skipped and any error, including a
        // null tour, is swallowed, so the caller gets no sign of failure.
        try {
            TourFile iconFile = tour.getIconFile();
            if (iconFile != null) {
                String iconUrl = iconFile.getUrl();
                fileDownloader.downloadFile(iconUrl, destFileName);
            }
        }
        catch (Exception ex) {
            // nop
        }
    }
    
    /**
     * @return list of files that should be downloaded (not exist on sdcard, or 
     * checksum not match)  
     */
    private List<TourFile> checkTourFiles(String tourId, List<TourFile> files, boolean checkMd5, ProgressDialogUpdater progDlgUpdater) {
        // Missing files are always listed; existing ones only when checkMd5 is set and their hash
        // is empty or differs from the expected one. An empty input gives an empty result and no
        // progress update.
        List<TourFile> result = new ArrayList<TourFile>();
        int fileNumber = 0;

        for (TourFile file : files) {
            File f = new File(ExternalContentHelper.getTourFileName(tourId, file));
            if (!f.exists()) {
                result.add(file);
            }
            else if (checkMd5) {
                String fileMd5 = calcFileMd5(f);
                if (fileMd5 == "" || fileMd5 == null || !fileMd5.equals(file.getMd5())) {
                    result.add(file);
                }
            }
            ++fileNumber;
            // Checking covers only 0 to 50 percent of the bar: e.g. 3 of 4 files checked gives (3
            // / 4) * 50 = 37; float division keeps the value from staying 0 until the last file.
            int percentage = (int) (((float)fileNumber / files.size()) * 50);
            if (progDlgUpdater != null) progDlgUpdater.updateProgressDialog(percentage, null);
        }
        return result;
    }

    /**
     * Reads the whole file into a buffer sized by its length and hashes it in one go, so memory
     * use equals the file size; the result is lowercase hex, 32 characters for MD5's 16 bytes, or
     * an empty string after any logged error.
     */
    public static String calcFileMd5(File f) {
        try {
            FileInputStream is = new FileInputStream(f);
            ByteBuffer fileContent = ByteBuffer.allocate((int)f.length());
            byte[] buffer = new byte[1024];
            while (true) {
                int len = is.read(buffer);
                if (len <= 0)
                    break;
                fileContent.put(buffer, 0, len);
            }
            is.close();
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(fileContent.array());
            byte messageDigest[] = m.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather
                // than a sign-extended "ffffffff"; the padding makes 0x0a print as "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch (Exception e) {
            LogHelper.e("", e);
        }
        return "";
    }
    
    /**
     * Parses the stored description with Gson; try-with-resources closes the reader even when
     * parsing throws.
     */
    public static TourInfo loadTourInfoFromFile(String tourId) throws IOException {
        try (Reader r = new InputStreamReader(ExternalContentHelper.getTourInfoFile(tourId))) {
            Type tourInfoType = new TypeToken<TourInfo>(){}.getType();
            return new Gson().fromJson(r, tourInfoType);
        }
    }
        
    /**
     * Fails with a readable message when external storage is not mounted, before any network use;
     * the static fetch writes straight to the description path and bypasses fileDownloader and its
     * timer task.
     */
    private void downloadTourInfoFile(String id, String url) throws Exception {
        checkSDCardState();
        Api7FileDownloader.fileDownload(url, ExternalContentHelper.getTourInfoFileName(id));
    }

    /**
     * Download missing tour files of the DATA type.
     */
    public void downloadDataFiles(TourInfo tour, ProgressDialogUpdater progDlgUpdater) {
        // Picks only DATA-type files and fetches those absent from storage, without hashing.
        List<TourFile> filesForCheck = new ArrayList<TourFile>();
        Iterator<TourFile> iter = tour.getFiles().iterator();
        while (iter.hasNext()) {
            TourFile tourFile = iter.next();
            if (tourFile.getType().equals(TourFile.TourFileType.DATA)) {
                filesForCheck.add(tourFile);
            }
        }
        List<TourFile> missedFiles = checkTourFiles(tour.getId(), filesForCheck, false, progDlgUpdater);
        if (missedFiles.size() > 0) {
            fileDownloader.downloadTourFiles(tour.getId(), missedFiles, progDlgUpdater);
        }
    }

    /**
     * Download images and voice files for tour poi. 
     */
    public void downloadPOIFiles(TourPOI poi, TourInfo tour, ProgressDialogUpdater progDlgUpdater) {
        // Collects the POI's images and its voice file by name; a file matching both an image name
        // and the voice reference is added twice.
        List<TourFile> filesForCheck = new ArrayList<TourFile>();
        Iterator<TourFile> iter = tour.getFiles().iterator();
        while (iter.hasNext()) {
            TourFile tourFile = iter.next();
            if (poi.getImages().contains(tourFile.getName())) {
                filesForCheck.add(tourFile);
            }
            if (poi.getVoiceRef().equals(tourFile.getName())) {
                filesForCheck.add(tourFile);
            }
        }
        List<TourFile> missedFiles = checkTourFiles(tour.getId(), filesForCheck, false, progDlgUpdater);
        if (missedFiles.size() > 0) {
            fileDownloader.downloadTourFiles(tour.getId(), missedFiles, progDlgUpdater);
        }
    }

    /**
     * Download tour files that missed on sdcard. If infoFilesOnly is true only the tour images 
     * and the tour intro file are checked.
     */
    private void downloadTour(TourInfo tour, boolean checkMd5, boolean infoFilesOnly, ProgressDialogUpdater progDlgUpdater) {
        // For infoFilesOnly, each image name takes the first tour file with that name, names
        // without a matching file are skipped, and the intro file is added when present.
        List<TourFile> filesForCheck;
        if (infoFilesOnly) {
            filesForCheck = new ArrayList<TourFile>();
            for (String imageName : tour.getImages()) {
                for (TourFile file : tour.getFiles()) {
                    if (imageName.equals(file.getName())) {
                        filesForCheck.add(file);
                        break;
                    }
                }
            }
            if (tour.getIntroFile() != null) {
                filesForCheck.add(tour.getIntroFile());
            }
        }
        else {
            // Otherwise the tour's own list is passed on directly.
            filesForCheck = tour.getFiles();
        }
        List<TourFile> missedFiles = checkTourFiles(tour.getId(), filesForCheck, checkMd5, progDlgUpdater);
        if (missedFiles.size() > 0) {
            fileDownloader.downloadTourFiles(tour.getId(), missedFiles, progDlgUpdater);
        }
    }
    
    /**
     * Zoom 0 means the tour has no tiles. Each zoom level from min to max yields one tile per
     * location, so locations sharing a tile give repeated entries: a zoom of 15 with defaults
     * covers 13 to 17, five levels, and 100 locations give 500 entries.
     */
    private void downloadMapTiles(TourInfo tour, ProgressDialogUpdater progDlgUpdater) {
        if (tour.getZoom() == 0) return;
        
        List<Location> locations = TourManager.getLocationList(tour.getId());        
        List<TourFile> tileFiles = new ArrayList<TourFile>();
        // Must run before the loop, which reads the zoom range it fills in.
        checkTourZoom(tour);

        for (int zoom = tour.getZoomMin(); zoom <= tour.getZoomMax(); zoom++) {
            for (Location l : locations) {
                // The truncating cast picks the tile that contains the point.
                int tileX = (int) MapUtils.getTileNumberX(zoom, l.getLongitude());
                int tileY = (int) MapUtils.getTileNumberY(zoom, l.getLatitude());
                tileFiles.add(getTileTourFile(tileX, tileY, zoom));
            }
        }
        List<TourFile> missedFiles = checkTourFiles(tour.getId(), tileFiles, false, progDlgUpdater);
        if (missedFiles.size() > 0) {
            fileDownloader.downloadTourFiles(tour.getId(), missedFiles, progDlgUpdater);
        }
    }

    private void checkSDCardState() throws Exception {
        // Determine SD Card state.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new Exception(activity.getString(R.string.Talbefen_ErrorSDNotAvaliable));
        }
    }

    /**
     * Unset bounds (0) default to two levels either side, e.g. zoom 15 gives 13 to 17; a bound
     * already set is kept, and the tour object itself is changed.
     */
    private void checkTourZoom(TourInfo tour) {
        if (tour.getZoomMin() == 0) tour.setZoomMin(tour.getZoom() - 2);
        if (tour.getZoomMax() == 0) tour.setZoomMax(tour.getZoom() + 2);
    }

    /**
     * The URL and the name both come from the same tile source and coordinates, so a tile's name
     * on storage corresponds to the address it is fetched from.
     */
    public TourFile getTileTourFile(int x, int y, int zoom) {
        ResourceManager resourceManager = ((TalbefenApplication) activity.getApplication()).getResourceManager();
        TourFile result = new TourFile();
        result.setType(TourFile.TourFileType.TILE);
        result.setUrl(TileSourceManager.getMapnikSource().getUrlToLoad(x, y, zoom));
        result.setName(resourceManager.calculateTileId(TileSourceManager.getMapnikSource(), x, y, zoom));
        // estimated tile size
        result.setSize(30000L);
        return result;
    }
}
