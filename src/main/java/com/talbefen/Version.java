/*
 * Compile-time constants for the app name, version, description and an edition flag, plus two
 * strings built from them.
 */
package com.talbefen;

public class Version {
	public static final String APP_NAME = "Talbefen";
	public static final String APP_VERSION = "0.2.7";
	public static final String APP_DESCRIPTION = "beta";
	public static final boolean VELCOM_EDITION = false;
	/**
	 * Derived values: APP_NAME_VERSION is "Talbefen 0.2.7", and APP_FULL_NAME appends " beta".
	 */
	public static final String APP_NAME_VERSION = APP_NAME + " " + APP_VERSION;
	public static final String APP_FULL_NAME = APP_NAME_VERSION + " " + APP_DESCRIPTION;
}
