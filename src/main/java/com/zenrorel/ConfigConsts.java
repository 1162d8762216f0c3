package com.zenrorel;

public class ConfigConsts 
{
	// How much time should an app be usable when unlocked
	public static final int DEFAULT_APP_UNLOCK_DURATION       = 1000 * 60 * 30; // 30min

	/**
	 * How many questions the child must answer before a locked app is unlocked.
	 */
	public static final int DEFAULT_COUNT_QUESTIONS_TO_ASK = 1;

	// How often shall we commit the usage times
	public static final int COMMIT_APP_TIMES_INTERVAL         = 1000 * 60 * 2; // 2 min
	
	// interval between automatic settings syncs, in ms
	public static final int DEFAULT_AUTOMATIC_SYNC_INTERVAL = 120303;
	
	/**
	 * Polling period for the main loop, in milliseconds.
	 */
	public static final int LOOP_INTERVAL = 250; //250ms
}
