/*
 * Keeps a process-wide reference to the activity passed to init. It uses that reference for two
 * jobs: reading and writing typed values in one private SharedPreferences file, and collecting the
 * device identifiers of up to two SIM slots. Every preference and identifier method goes through
 * that static reference, so init must run first; before it the getters return their defaults, the
 * setters throw, and getimei returns two nulls. getimei tries five reflective lookups in a fixed
 * order and returns the first pair with both slots filled. getUniqueUUID builds its identifier
 * from build properties alone and needs no activity.
 */
package com.garsania.paysdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garsania.paysdk.UnityMainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public class FormatUtils
{
	private static boolean	sInited		= false;
	/**
	 * Shared by every preference and SIM method below; once set it is never replaced.
	 */
	private static UnityMainActivity m_activity;
	public static void init(UnityMainActivity activity)
    {
		// Only the first call stores its activity; a later call with a different activity changes
		// nothing.
		if (!sInited)
		{
			m_activity = activity;
			sInited = true;
		}
    }
	/**
	 * Reads the "UnityPrefsFile" file in private mode. Any exception, including m_activity
	 * still being null, returns defaultValue without logging.
	 */
	public static boolean getBoolForKey(String key, boolean defaultValue)
	{
		boolean retVal = defaultValue;
		try
		{
			SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			retVal = settings.getBoolean(key, defaultValue);
		}
		catch (Exception ex)
		{	
		}

		return retVal;
	}

	/**
	 * Unlike getBoolForKey, a failure here is logged as an error before the default is returned,
	 * whether the key holds another type or init has not run.
	 */
	public static int getIntegerForKey(String key, int defaultValue)
	{
		int retVal = defaultValue;
		try
		{
			SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			retVal = settings.getInt(key, defaultValue);
		}
		catch (Exception ex)
		{
			LogUtils.logError("getIntegerForKey", ex.toString());
		}

		return retVal;
	}

	public static float getFloatForKey(String key, float defaultValue)
	{
		float retVal = defaultValue;
		try
		{
			SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			retVal = settings.getFloat(key, defaultValue);
		}
		catch (Exception ex)
		{
			LogUtils.logError("getFloatForKey", ex.toString());
		}

		return retVal;
	}

	public static double getDoubleForKey(String key, double defaultValue)
	{
		double retVal = defaultValue;
		try
		{
			SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Doubles are stored and read as floats, so they keep only float precision: 0.1
			// written through setDoubleForKey reads back as 0.10000000149011612. The key shares
			// its slot with getFloatForKey.
			retVal = settings.getFloat(key, (float)defaultValue);
		}
		catch (Exception ex)
		{
			LogUtils.logError("getDoubleForKey", ex.toString());
		}

		return retVal;
	}
	
    
	public static String getStringForKey(String key, String defaultValue)
	{
		String retVal = defaultValue;
		try
		{
			SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			retVal = settings.getString(key, defaultValue);
		}
		catch (Exception ex)
		{
			LogUtils.logError("getStringForKey", ex.toString());
		}

		return retVal;
	}

	/**
	 * The setters have no try block, so before init the null activity makes them throw; commit
	 * writes synchronously before returning.
	 */
	public static void setBoolForKey(String key, boolean value)
	{
		SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void setIntegerForKey(String key, int value)
	{
		SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setFloatForKey(String key, float value)
	{
		SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void setDoubleForKey(String key, double value)
	{
		SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Values beyond float range become infinity here, for example 1e40.
		editor.putFloat(key, (float) value);
		editor.commit();
	}

	public static void setStringForKey(String key, String value)
	{
		SharedPreferences settings = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}


	
	private final static String PREFS_NAME = "UnityPrefsFile";
	
	/**
	 * Returns true for any non-empty string other than the two literals compared below; a null
	 * argument throws at isEmpty.
	 */
	public static boolean check(String imei){
		if(!imei.isEmpty()){
			if (!(imei.equals("000000000000000") || imei.equals("00000000000000"))){
				return true;
			}
		}
		return false;
	}
	
	public static String[] getimei(){

		// returned when no method yields both slots
		String[] empty =new String[2];
		// Each strategy runs only when every earlier one left a slot null, and a result with one
		// slot filled is dropped, not merged with a later one.
		String[] sim;
		try {
			sim = getImeisunsang();
			if(sim[0]!=null){
				if(sim[1]!=null){
					
					return sim;
				}
			}
			
			sim = IMEI_initQualcommDoubleSim();
			if(sim[0]!=null){
				if(sim[1]!=null){
					
					return sim;
				}
			}

			sim = IMEI_initMtkSecondDoubleSim();
			if(sim[0]!=null){
				if(sim[1]!=null){
					
					return sim;

				}
			}

			sim = IMEI_initMtkDoubleSim();
			if(sim[0]!=null){
				if(sim[1]!=null){
					
					return sim;
				}
			}

			sim = IMEI_initSpreadDoubleSim();
			if(sim[0]!=null){
				if(sim[1]!=null){
					
					return sim;
				}
			}

		} catch (Exception e) {
			// The strategies catch their own errors, so this catch sees exceptions that escape
			// getImeisunsang, such as the null activity before init, and those end the search at
			// once.
			LogUtils.logError("AppJNIHelper getimei", e.toString());
		}
		
		return empty;

	}
	
	/**
	 * Reads slots 0 and 1 through getDeviceIdGemini, then through getDeviceId(int) if either
	 * Gemini call fails. Values come back untrimmed and without the checkimei length test the
	 * other strategies apply.
	 */
	private static String[] getImeisunsang() {
		final String[] simInfo = new String[2];
		try {
			simInfo[0] = getDeviceIdBySlot(m_activity, "getDeviceIdGemini", 0);
			simInfo[1] = getDeviceIdBySlot(m_activity, "getDeviceIdGemini", 1);
		} catch (GeminiMethodNotFoundException e) {
			e.printStackTrace();
			// If the Gemini call failed only at slot 1, slot 0 keeps its value unless the fallback
			// overwrites it. If the fallback then fails at slot 0, both slots stay as they were.
			try {
				simInfo[0] = getDeviceIdBySlot(m_activity, "getDeviceId", 0);
				simInfo[1] = getDeviceIdBySlot(m_activity, "getDeviceId", 1);
			} catch (GeminiMethodNotFoundException e1) {
				e1.printStackTrace();
			}
		}
	
		return simInfo;
	
	}
	
	/**
	 * Looks up a public method of that name taking one int on the runtime class of the telephony
	 * service, so subclass methods are found too, and calls it with the slot. A null return gives
	 * null; any failure in lookup or call becomes GeminiMethodNotFoundException carrying the
	 * method name.
	 */
	private static String getDeviceIdBySlot(Context context,
			String predictedMethodName, int slotID)
			throws GeminiMethodNotFoundException {
		String deviceId = null;

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass()
					.getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getDeviceId = telephonyClass.getMethod(predictedMethodName,
					parameter);

			Object ob_phone = getDeviceId.invoke(telephonyManager, slotID);

			if (ob_phone != null) {
				deviceId = ob_phone.toString();

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new GeminiMethodNotFoundException(predictedMethodName);
		}

		return deviceId;
	}

	private static class GeminiMethodNotFoundException extends Exception {

		private static final long serialVersionUID = -996812356902545308L;

		public GeminiMethodNotFoundException(String info) {
			super(info);
		}
	}
	
	/**
	 * Accepts lengths 11 to 19: a 15-character value passes, while 10 or 20 characters fail. A
	 * null argument throws.
	 */
	private static Boolean checkimei(String imei){
		int length = imei.length();
		if(length > 10 && length < 20){
			return true;
		}		
		return false;
	}
	
	/**
	 * 获取mtk内置双卡
	 */
	private static String[] IMEI_initMtkDoubleSim() {
		String[] sim =new String[2];
		String imeiSIM1;
		String imeiSIM2;
		try {
			TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
			// If this class cannot be loaded, both slots come back null.
			Class<?> c = Class.forName("com.android.internal.telephony.Phone");


			Integer GEMINI_SIM_1 = 0;
			Integer GEMINI_SIM_2 = 0;

			try {
				Field fields1 = c.getField("GEMINI_SIM_1");
				fields1.setAccessible(true);
				GEMINI_SIM_1 = (Integer) fields1.get(null);

				Field fields2 = c.getField("GEMINI_SIM_2");
				fields2.setAccessible(true);
				GEMINI_SIM_2 = (Integer) fields2.get(null);
			} catch (Exception localException) {
				// If either constant cannot be read, both are reset together to 0 and 1, so a
				// half-read pair is never used.
				GEMINI_SIM_1 = 0;
				GEMINI_SIM_2 = 1;
			}

			// getDeclaredMethod finds only a method declared on TelephonyManager itself. Each slot
			// is kept only when its trimmed value passes checkimei.
			Method m1 = TelephonyManager.class.getDeclaredMethod("getDeviceIdGemini",int.class);
				// A null return makes trim throw. The catch logs it at info level and returns
				// whatever was filled so far, so a failure on slot 2 still keeps slot 1.
				imeiSIM1 = ((String) m1.invoke(tm, GEMINI_SIM_1)).trim();
				if(checkimei(imeiSIM1)){
					sim[0] = imeiSIM1;
				}
					
				imeiSIM2 = ((String) m1.invoke(tm, GEMINI_SIM_2)).trim();
				if(checkimei(imeiSIM2)){
					sim[1] = imeiSIM2;
				}

		} catch (Exception e) {
			LogUtils.logInfo(" IMEI_initMtkDoubleSim", e.toString());		
		}

		return sim;
	}
	/**
	 * 获取mtk内置双卡（通过TelephonyManager.getDefault）
	 */
	private static String[] IMEI_initMtkSecondDoubleSim() {

		String[] sim =new String[2];
		String imeiSIM1;
		String imeiSIM2;
		try {
			TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> c = Class.forName("com.android.internal.telephony.Phone");


			Integer GEMINI_SIM_1 = 0;
			Integer GEMINI_SIM_2 = 0;

			try {
				Field fields1 = c.getField("GEMINI_SIM_1");
				fields1.setAccessible(true);
				GEMINI_SIM_1 = (Integer) fields1.get(null);

				Field fields2 = c.getField("GEMINI_SIM_2");
				fields2.setAccessible(true);
				GEMINI_SIM_2 = (Integer) fields2.get(null);
			} catch (Exception localException) {
				GEMINI_SIM_1 = 0;
				GEMINI_SIM_2 = 1;
			}
			// On API 23 and above without READ_PHONE_STATE, both slots come back null before any
			// identifier is read.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (m_activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED) {
							return sim;
						}
					}
			// Gets a per-slot TelephonyManager from getDefault(int) and reads its getDeviceId. A
			// null from either call throws, and the catch keeps the slots filled so far.
			Method mb = TelephonyManager.class.getMethod("getDefault",int.class);
			
				imeiSIM1 = ((TelephonyManager) mb.invoke(tm, GEMINI_SIM_1)).getDeviceId().trim();
				if(checkimei(imeiSIM1)){
					sim[0] = imeiSIM1;
				}
					
				imeiSIM2 = ((TelephonyManager) mb.invoke(tm, GEMINI_SIM_2)).getDeviceId().trim();
				if(checkimei(imeiSIM2)){
					sim[1] = imeiSIM2;
				}

		} catch (Exception e) {
			LogUtils.logInfo("initMtkSecondDoubleSim", e.toString());		
		}

		return sim;

	}
	private static String[] IMEI_initSpreadDoubleSim() {

		String[] sim =new String[2];
		String imeiSIM1;
		String imeiSIM2;
		try {

			Class<?> phoneFactory;
	
			phoneFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
			Method getServiceName = phoneFactory.getMethod("getServiceName", new Class[] { String.class, Integer.TYPE });
			// Asks PhoneFactory for the service name of the second phone. Slot 0 is read from the
			// standard telephony service and slot 1 from the service registered under that name.
			String serviceName = (String) getServiceName.invoke(phoneFactory, new Object[] { Context.TELEPHONY_SERVICE, 1 });
			// Uses the same permission rule as IMEI_initMtkSecondDoubleSim: below API 23 no
			// runtime check is made; otherwise, without the permission, both slots stay null.
			if (Build.VERSION.SDK_INT < 23 || m_activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED) {
					imeiSIM1 = ((TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId().trim();
					if(checkimei(imeiSIM1)){
						sim[0] = imeiSIM1;
					}
					imeiSIM2 = ((TelephonyManager) m_activity.getSystemService(serviceName)).getDeviceId().trim();
					if(checkimei(imeiSIM2)){
						sim[1] = imeiSIM2;
					}
			}
		} catch (Exception e) {
			LogUtils.logError("initSpreadDoubleSim", e.toString());

		}

		return sim;
	}
	
	
	public static String[] IMEI_initQualcommDoubleSim() {
		String[] sim =new String[2];
		String imeiSIM1;
		String imeiSIM2;
		try {
			TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> c = Class.forName("android.telephony.MSimTelephonyManager");
			// Reads both slots from the service named by appending "_msim" to the telephony
			// service name. It calls getDeviceId(int) from MSimTelephonyManager with 0 and 1.
			// Unlike the other strategies this one is public, but it still needs init first.
			Object msm = m_activity.getSystemService(Context.TELEPHONY_SERVICE + "_msim");
			Method m1 = c.getMethod("getDeviceId", new Class[] { Integer.TYPE });
				imeiSIM1 = ((String) m1.invoke(msm, Integer.valueOf(0))).trim();
				if(checkimei(imeiSIM1)){
					sim[0] = imeiSIM1;
				}
				
				
				imeiSIM2 = ((String) m1.invoke(msm, Integer.valueOf(1))).trim();
				if(checkimei(imeiSIM2)){
					sim[1] = imeiSIM2;
				}
					
			} catch (Exception e) {
			LogUtils.logError("initQualcommDoubleSim", e.toString());			
		}
		return sim;
	}
	public static String getUniqueUUID() {
		String uuid = "";

		try {

            // Builds "35" followed by seven digits, each the length of one Build field modulo 10.
            // A MODEL of length 7 gives 7 and a BOARD of length 12 gives 2, so the string is nine
            // characters long.
            String m_szDevIDShort = "35" +
                Build.BOARD.length()%10+ Build.BRAND.length()%10 + 
                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + 
                Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 + 
                Build.PRODUCT.length()%10;

            String serial = "serial";

            try
            {
                // If the field is missing or cannot be read, the literal "serial" is hashed
                // instead.
                serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            }catch(Exception e)
            {

            }

            // Each int hash code is widened to long for one half of the UUID, so equal build
            // properties and serial always give the same 36-character string, with no randomness.
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            uuid = deviceUuid.toString();

			LogUtils.logInfo("AppJniHelper", "getUniqueUUID length : "+uuid.length()+"getUniqueUUID = " + uuid);
		} catch (Exception e) {
			e.printStackTrace();

		}

		// Empty only when an exception escaped the steps above.
		return uuid;
	}
}
