/*
 * Setup stage codes for the first startup, running from FIRST_LOGIN at 0 to FINISHED at 5.
 */
package com.zenrorel.data;

public class FirstStartupProgress

{

	public static final int FIRST_LOGIN = 0;
	public static final int CHILD_PROFILE = 1;
	public static final int APPLICATIONS = 2;
	public static final int OPTIONS = 3;
	public static final int HINT = 4;
	public static final int FINISHED = 5;

}
