/*
 * Gates Android logging on one static level that starts at 0, so nothing is logged until
 * setLogOutputType is called.
 */
package com.garsania.paysdk.utils;

import android.util.Log;

public class LogUtils
{
	private static int sLogOutputType; //0-发布
	public static void setLogOutputType(int logOutputType)
	{
		sLogOutputType = logOutputType;
	}
	
	public static boolean IsReleaseType()
	{
		return sLogOutputType == 0;
	}
	
	public static void logInfo(String tag, String msg)
	{
    	// Level 1 or any unlisted value logs everything; 2 drops info, and 3 keeps only errors.
    	if (sLogOutputType == 0 ||
    		sLogOutputType == 2 ||
    		sLogOutputType == 3)
    	{
    		return;
    	}
    	
   		Log.i(tag, msg);
    }
	
	public static void logWarn(String tag, String msg)
	{
    	if (sLogOutputType == 0 ||
    		sLogOutputType == 3)
    	{
    		return;
    	}
    	
   		Log.w(tag, msg);
    }
	
	public static void logError(String tag, String msg)
	{
    	if (sLogOutputType == 0)
    	{
    		return;
    	}
    	
   		Log.e(tag, msg);
    }
}
