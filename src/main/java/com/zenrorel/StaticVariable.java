/*
 * Process-wide state shared through static fields with no synchronization. Any class can set these
 * flags and read the requested app name.
 */
package com.zenrorel;

public class StaticVariable 
{

	public static String requestUnlockedApp = "";
	public static boolean dataChanged = false;
	
	public static boolean dirtyFlag_Settings_syncInterval = false;
	public static boolean dirtyFlag_UpcomingMessages = false;
	
	public static boolean isWallAfterUnlockedActive = false;
	public static boolean isParentLoggingOrLoggedIn = false;
	public static boolean finishAnyParentActivity = false;
	public static boolean incomingCall = false;
	
}
