/*
 * The directory chain runs getExternalDirectory, then getTourDirectory, then a per-subfolder
 * builder. The stream getters open a FileInputStream on such a path and leave closing it to the
 * caller. getTourFileName sends a TourFile to the matching builder by its type. The remaining
 * methods report external storage size in megabytes and flatten a directory tree into a list.
 */
package com.talbefen.utils;

import android.os.Environment;
import android.os.StatFs;

import com.talbefen.domain.TourFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Builds paths under <external storage>/talbefen. Each tour has data, audio and images folders,
 * while tiles and icons are shared at the root. Only strings are built; nothing is created or
 * checked.
 */
public class ExternalContentHelper {
	
	/**
	 * Name of the app's folder directly under external storage.
	 */
	private static final String ROOT_FOLDER= "talbefen";	
	private static final String TILES_SUBFOLDER= "tiles";
	private static final String DATA_SUBFOLDER= "data";
	private static final String AUDIO_SUBFOLDER= "audio";
	private static final String IMAGE_SUBFOLDER= "images";
	private static final String ICONS_SUBFOLDER= "icons";
	
	/**
	 * File names inside a tour's data folder; they carry no extension.
	 */
	private static final String TOUR_INFO_FILE= "tour";
	private static final String TOUR_PATH_FILE= "path";
	private static final String TOUR_POI_FILE= "poi";
	private static final String TOUR_AUTHOR_FILE= "author";
	
	/**
	 * If external storage is /sdcard, this returns /sdcard/talbefen.
	 */
	public static String getExternalDirectory() {
		StringBuilder builder = new StringBuilder();
		builder.append(Environment.getExternalStorageDirectory().getAbsolutePath())
			.append(File.separator)
			.append(ROOT_FOLDER);		
		return builder.toString();
	}
	
	/**
	 * For tourId "t1" this returns <root>/talbefen/t1, where <root> is the external storage path.
	 */
	public static String getTourDirectory(String tourId) {
		StringBuilder builder = new StringBuilder();
		builder.append(ExternalContentHelper.getExternalDirectory())
			.append(File.separator)
			.append(tourId);		
		return builder.toString();
	}
	
	/**
	 * The tour list is a file named prague at the app root, outside any tour folder.
	 */
	public static String getTourListFileName() {
		StringBuilder builder = new StringBuilder();
		builder.append(ExternalContentHelper.getExternalDirectory())
			.append(File.separator)
			.append("prague");
		return builder.toString();
	}
	
	/**
	 * Opens a new stream on every call, which the caller owns and must close. Throws
	 * FileNotFoundException when the list file is absent.
	 */
	public static InputStream getTourListFile() throws FileNotFoundException {
		return new FileInputStream(getTourListFileName());
	}
	
	/**
	 * Like the other per-tour stream getters, this resolves the path through getDataFilePath and
	 * leaves closing to the caller.
	 */
	public static InputStream getTourInfoFile(String tourId) throws FileNotFoundException {
		return new FileInputStream(getDataFilePath(tourId, TOUR_INFO_FILE));
	}
	
	public static InputStream getTourPathFile(String tourId) throws FileNotFoundException {
		return new FileInputStream(getDataFilePath(tourId, TOUR_PATH_FILE));
	}	
	
	public static InputStream getTourPOIFile(String tourId) throws FileNotFoundException {
		return new FileInputStream(getDataFilePath(tourId, TOUR_POI_FILE));
	}
	
	public static InputStream getTourAuthorFile(String tourId) throws FileNotFoundException {
		return new FileInputStream(getDataFilePath(tourId, TOUR_AUTHOR_FILE));
	}
	
	/**
	 * Path-only counterparts of the stream getters, for callers that need the location without
	 * opening the file.
	 */
	public static String getTourInfoFileName(String tourId) {
		return getDataFilePath(tourId, TOUR_INFO_FILE);
	}
	
	public static String getTourPathFileName(String tourId) {
		return getDataFilePath(tourId, TOUR_PATH_FILE);
	}
	
	public static String getTourPOIFileName(String tourId) {
		return getDataFilePath(tourId, TOUR_POI_FILE);
	}
	
	public static String getTourAuthorFileName(String tourId) {
		return getDataFilePath(tourId, TOUR_AUTHOR_FILE);
	}
		
	/**
	 * For tourId "t1" and fileName "a.mp3" this returns <root>/talbefen/t1/audio/a.mp3. Image
	 * paths take the same shape under images.
	 */
	public static String getAudioFilePath(String tourId, String fileName) {
		StringBuilder builder = new StringBuilder();
		builder.append(getTourDirectory(tourId))
			.append(File.separator)
			.append(AUDIO_SUBFOLDER)
			.append(File.separator)
			.append(fileName);		
		return builder.toString();
	}
	
	public static String getImageFilePath(String tourId, String fileName) {
		StringBuilder builder = new StringBuilder();
		builder.append(getTourDirectory(tourId))
			.append(File.separator)
			.append(IMAGE_SUBFOLDER)
			.append(File.separator)
			.append(fileName);		
		return builder.toString();
	}
	
	/**
	 * For tourId "t1" and fileName "poi", this returns <root>/talbefen/t1/data/poi.
	 */
	public static String getDataFilePath(String tourId, String fileName) {
		StringBuilder builder = new StringBuilder();
		builder.append(getTourDirectory(tourId))
			.append(File.separator)
			.append(DATA_SUBFOLDER)
			.append(File.separator)
			.append(fileName);		
		return builder.toString();
	}

	// tiles are shared between tours, so tourId is not part of the path
	public static String getTileFilePath(String tourId, String fileName) {
		StringBuilder builder = new StringBuilder();
		builder.append(getExternalDirectory())
			.append(File.separator)	
			.append(TILES_SUBFOLDER)
			.append(File.separator)				
			.append(fileName);		
		return builder.toString();
	}
	
	/**
	 * Icons are shared like tiles, so this takes no tour id.
	 */
	public static String getIconFilePath(String fileName) {
		StringBuilder builder = new StringBuilder();
		builder.append(getExternalDirectory())
			.append(File.separator)	
			.append(ICONS_SUBFOLDER)
			.append(File.separator)				
			.append(fileName);		
		return builder.toString();
	}
	
	/**
	 * Returns null for any TourFile type other than DATA, AUDIO, IMAGE and TILE. A null tfile, or
	 * a null type in the switch, throws NullPointerException.
	 */
	public static String getTourFileName(String tourId, TourFile tfile) {
		String fileName = null;
		switch (tfile.getType()) {
			case DATA:  fileName = getDataFilePath(tourId, tfile.getName()); break;
			case AUDIO: fileName = getAudioFilePath(tourId, tfile.getName());break;
			case IMAGE:	fileName = getImageFilePath(tourId, tfile.getName());break;
			case TILE: fileName = getTileFilePath(tourId, tfile.getName());break;
			default: break;
		}
		return fileName;
	}
	
	/**
	 * Returns 0 when external storage is not mounted. The long casts keep the product from
	 * overflowing int: 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes, past the
	 * int limit. Dividing by 1,048,576 then gives 3906, with the fraction truncated.
	 */
	public static long getSDCardSizeMb() {
		long megBytes = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			megBytes = ((long)stat.getBlockSize() * (long)stat.getBlockCount()) / (1024 * 1024);
		}
		return megBytes;
	}
	
	/**
	 * Same computation and zero case as getSDCardSizeMb, with the free block count in place of the
	 * total.
	 */
	public static long getSDCardFreeSizeMb() {
		long megBytes = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			megBytes = ((long)stat.getBlockSize() * (long)stat.getFreeBlocks()) / (1024 * 1024);
		}
		return megBytes;
	}
	
	/**
	 * Walks the tree depth-first and appends each entry after all of its contents, so a directory
	 * always comes after its files in result and the starting file comes last. A null or missing
	 * file adds nothing. A directory whose listFiles returns null is added without children.
	 */
	public static void getAllFilesAndDirs(File file, List<File> result) {
		if ((file == null) || !file.exists()) return;
		if (file.isDirectory()) {
			File[] components = file.listFiles();
			if (components != null) {
				for (File component : components) {
					getAllFilesAndDirs(component, result);
				}
			}
		}
		result.add(file);
	}
}
