/*
 * A static front for logging setup. setDestination forwards its level and flags to
 * LassoCall.logSetDestination and returns that status, and the constants match LassoCall's logging
 * constants value for value.
 */
package com.cytetro.lassopro;

public final class LassoLogging
{
	private LassoLogging()
	{
	}


    public static int setDestination(int msgLevel, int flags)
    {
		return LassoCall.logSetDestination(msgLevel, flags);
    }


    public static final int LOG_LEVEL_CRITICAL = 0;
    public static final int LOG_LEVEL_WARNING = 1;
    public static final int LOG_LEVEL_DETAIL = 2;
    public static final int FLAG_DEST_CONSOLE = 1;
    public static final int FLAG_DEST_FILE = 2;
    public static final int FLAG_DEST_DATABASE = 4;
}
