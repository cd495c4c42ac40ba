package com.jjoe64.graphview;

/**
 * Holds TAG, the static string used as the logging tag.
 */
public class Const {
	// tag needed for logging
	public static String TAG = "Marlow";
}
