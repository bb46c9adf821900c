/*
 * Holds the shared settings name in a public, non-final static field.
 */
package com.talbefen.utils;

public class SettingsHelper {

	public static String SETTINGS_NAME= "TalbefenSettings";
}
