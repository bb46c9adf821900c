/*
 * Holds a mutable global switch for checking duplicate object ids.
 */
package com.talbefen.render;

public class PerformanceFlags {
	public static boolean checkForDuplicateObjectIds = true;
}
