/*
 * Creates one ResourceManager when the process starts; the map view reaches it through the
 * application context to name tile files.
 */
package com.talbefen.activities;

import android.app.Application;

import com.talbefen.ResourceManager;

/**
 * Holds what the whole app shares.
 */
public class TalbefenApplication extends Application {
	private ResourceManager resourceManager;

	@Override
	public void onCreate() {
		super.onCreate();
		resourceManager = new ResourceManager();
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}
}
