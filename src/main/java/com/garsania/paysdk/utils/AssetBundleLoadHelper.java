/*
 * Reads every file in the app's AssetBundle assets folder into memory on background threads and
 * hands out the bytes by file name. LoadAssetBundle lists the folder into a status map with each
 * name set to false, then starts one AsyncTask per name. Each task stores the bytes, marks its
 * name true and recomputes a volatile finish flag. GetAllAssetBundleFileName busy-waits on that
 * flag, so LoadAssetBundle must be called first, and GetFileOfByteData then returns the stored
 * bytes. ClearData ends use by dropping both maps.
 */
package com.garsania.paysdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garsania.paysdk.UnityMainActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AssetBundleLoadHelper {
    /**
     * Maps a name to its file bytes and holds only files that were read with at least one byte.
     */
    public Map<String,byte[]> mLoadBundleByteMap = new HashMap<String, byte[]>();
    /**
     * Maps a name to a loaded flag; a name turns true once its read has ended, with or without
     * bytes. Its key set is the list of bundle names that GetAllAssetBundleFileName returns.
     */
    private Map<String,Boolean> mLoadBundleStatusMap = new HashMap<String, Boolean>();
    /**
     * Written by loader threads and polled by GetAllAssetBundleFileName; it is volatile so the
     * waiting thread sees the change.
     */
    private volatile boolean mLoadResourcesFinish = false;
    /**
     * Static, so it is shared by all instances, and the latest constructor call sets it for every
     * one of them.
     */
    private static UnityMainActivity m_activity = null;
    private static String mParentPath = "AssetBundle";

    public AssetBundleLoadHelper(@NonNull UnityMainActivity _activity)
    {
        m_activity = _activity;
    }

    /**
     * Resets all state first so a reload starts empty. If listing throws, the status map stays
     * empty and the next status check counts loading as finished.
     */
    public void GetAllBundle()
    {
        if(m_activity != null)
        {
            try {
                mLoadResourcesFinish = false;
                mLoadBundleByteMap.clear();
                mLoadBundleStatusMap.clear();
                String[] fileNameList = m_activity.getAssets().list(mParentPath);
                int listLength = fileNameList.length;
                LogUtils.logError("GetAllBundleResList","listLength is " + Integer.toString(listLength));
                for(int i = 0; i < listLength; i++)
                {
                    String fileName = fileNameList[i];
                    //remove the Manifest file
                    if(fileName.contains(".manifest")){
                        continue;
                    }
                    //remove the assetbundle dir
                    if(fileName.equals(mParentPath)){
                        continue;
                    }
                    LogUtils.logError("GetAllBundleResList","map fileName:" + fileName);
                    // Each name starts as not loaded; only names entered here are loaded and
                    // awaited.
                    mLoadBundleStatusMap.put(fileName, false);
                }
            } catch (IOException e) {
                LogUtils.logError("AssetBundleLoadHelper","GetAllBundleResList IOException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads an asset by exactly the path given, not under the AssetBundle folder, on the calling
     * thread. It returns the bytes, or null on a read error or when no constructor has run yet,
     * and it does not touch the maps.
     */
    public byte[] OpenAssetRes(String fileName)
    {
        Log.e("OpenAssetRes","fileName:" + fileName);
        if(m_activity == null)
        {
            return null;
        }

        try {
            long startTime = System.currentTimeMillis();
            InputStream in = m_activity.getAssets().open(fileName);
            int length = in.available();
            LogUtils.logError("OpenAssetRes","fileName length:" + Integer.toString(length));
            // The buffer is sized from available(), and readFully fills exactly that many bytes.
            // The elapsed time logged below is in milliseconds.
            byte[] rawBytes = new byte[length];
            new DataInputStream(in).readFully(rawBytes);
            in.close();
            in = null;
            long endTime = System.currentTimeMillis();
            long elapsed = endTime - startTime;
            Log.e("OpenAssetRes","open and load Bundle time:" + Long.toString(elapsed));
            LogUtils.logError("OpenAssetRes","open and load Bundle time:" + Long.toString(elapsed));
            return rawBytes;
        } catch (IOException e1) {
            e1.printStackTrace();
            Log.e("AssetBundleLoadHelper","OpenAssetRes IOException");
            LogUtils.logError("AssetBundleLoadHelper","OpenAssetRes IOException");
            return null;
        }
    }

    /**
     * Reads one bundle from AssetBundle/ on an AsyncTask worker thread; onPostExecute then runs on
     * the main thread and only logs.
     */
    private void AsyncLoadBundle(final String fileName)
    {
        LogUtils.logError("AssetBundleLoadHelper","AsyncLoadBundle fileName:" + fileName);
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                try {
                    long startTime = System.currentTimeMillis();
                    InputStream in = m_activity.getAssets().open(mParentPath + "/" + fileName);
                    int length = in.available();
                    LogUtils.logError("AssetBundleLoadHelper","AsyncLoad fileName length:" + Integer.toString(length));
                    byte[] rawBytes = new byte[length];
                    new DataInputStream(in).readFully(rawBytes);
                    in.close();
                    in = null;
                    long endTime = System.currentTimeMillis();
                    long elapsed = endTime - startTime;
                    LogUtils.logError("OpenAssetRes","open and load Bundle time:" + Long.toString(elapsed));
                    if(rawBytes.length > 0)
                    {
                        LogUtils.logError("AssetBundleLoadHelper","buffer.length > 0");
                        // A name missing from the status map, for example because a reload cleared
                        // it, is logged and its bytes are dropped.
                        if(mLoadBundleStatusMap.containsKey(fileName))
                        {
                            mLoadBundleByteMap.put(fileName, rawBytes);
                            mLoadBundleStatusMap.put(fileName,true);
                        }else{
                            LogUtils.logError("AssetBundleLoadHelper","Bundle Map can't contain this key:" + fileName);
                        }
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    LogUtils.logError("AssetBundleLoadHelper","OpenAssetRes IOException");
                    // A bundle that can't be read counts as done, so the wait ends; it has no bytes.
                    mLoadBundleStatusMap.put(fileName,true);
                }
                // Checked here, off the main thread, so a caller waiting on the main thread is let go.
                CheckAssetBundleStatus();
                return fileName;
            }
            /**
             * when doInBackground method is finished, onPostExecute will be called
             **/
            @Override
            protected void onPostExecute(String file_name) {
                LogUtils.logError("AssetBundleLoadHelper","Async LoadBund Execute, file:" + file_name);
            }
        }.execute(null, null, null);
    }

    /**
     * Recomputes the flag from the status map. It runs after the listing and after each load, so
     * the last load to finish is the one that sets it true.
     */
    private void CheckAssetBundleStatus()
    {
        LogUtils.logError("AssetBundleLoadHelper","CheckAssetBundleStatus");
        mLoadResourcesFinish = IsAllAssetResLoadFinish();
        if(mLoadResourcesFinish)
        {
            LogUtils.logError("LoadAssetBundle","end Async load time:" + Long.toString(System.currentTimeMillis()));
        }
    }

    /**
     * Returns true on an empty map and otherwise stops at the first false entry; for example,
     * {a:true, b:false} returns false.
     */
    private boolean IsAllAssetResLoadFinish()
    {
        boolean LoadFinish = true;
        for(Map.Entry<String, Boolean> entry : mLoadBundleStatusMap.entrySet()) {
            System.out.println(entry.getKey()+"/"+entry.getValue());
            if(!entry.getValue())
            {
                LoadFinish = false;
                break;
            }
        }
        return LoadFinish;
    }

    /**
     * Listing runs on the calling thread and loads start only after it, so every task finds its
     * name already in the status map.
     */
    public void LoadAssetBundle()
    {
        LogUtils.logError("AssetBundleLoadHelper","LoadAssetBundle");
        GetAllBundle();
        // With no bundle to load, loading is finished at once.
        CheckAssetBundleStatus();
        LogUtils.logError("LoadAssetBundle","start Async load time:" + Long.toString(System.currentTimeMillis()));
        for(Map.Entry<String, Boolean> entry : mLoadBundleStatusMap.entrySet()) {
            System.out.println("ab's key= " + entry.getKey() + " and ab's value= " + entry.getValue());
            AsyncLoadBundle(entry.getKey());
        }
    }

    /**
     * Clears both maps and then sets them to null, so this must be the last call on the helper;
     * the rest only prints memory figures. Runtime sizes are bytes divided by 1024 * 1024, so
     * 268435456 bytes prints as 256.0.
     */
    public void ClearData()
    {
        ActivityManager activityManager = (ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE);
        float maxMemory;
        float totalMemory;
        float freeMemory;

        int memory1 = activityManager.getMemoryClass();
        System.out.println("before memory: " + memory1);

        maxMemory = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        totalMemory = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        freeMemory = (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));
        System.out.println("before maxMemory: " + maxMemory);
        System.out.println("before totalMemory: " + totalMemory);
        System.out.println("before freeMemory: " + freeMemory);

        LogUtils.logError("AssetBundleLoadHelper","ClearData1");
        System.out.println(mLoadBundleByteMap.hashCode());
        System.out.println(mLoadBundleStatusMap.hashCode());

        mLoadResourcesFinish = false;
        mLoadBundleByteMap.clear();
        mLoadBundleStatusMap.clear();
        System.out.println(mLoadBundleByteMap.hashCode());
        System.out.println(mLoadBundleStatusMap.hashCode());

        mLoadBundleByteMap = null;
        mLoadBundleStatusMap = null;

        LogUtils.logError("AssetBundleLoadHelper","ClearData2");
        int memory2 = activityManager.getMemoryClass();
        System.out.println("after memory: " + memory2);

        maxMemory = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        totalMemory = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        freeMemory = (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));
        System.out.println("after maxMemory: " + maxMemory);
        System.out.println("after totalMemory: " + totalMemory);
        System.out.println("after freeMemory: " + freeMemory);

    }

    public String[] GetAllAssetBundleFileName()
    {

        // Spins without sleeping until a loader thread sets the flag. If LoadAssetBundle was never
        // called, the flag stays false and this never returns.
        if (!mLoadResourcesFinish)
        {
            System.out.println("load Resources is not Finished");
            while(true)
            {
                if(mLoadResourcesFinish)
                    break;

            }

            System.out.println("load Resources is already Finished");
            // The second call finds the flag true and builds the list.
            return this.GetAllAssetBundleFileName();
        }
        // Order follows HashMap iteration and is unspecified. Names whose read failed are
        // included, since only the status map is walked.
        String[] list = new String[mLoadBundleStatusMap.size()];
        int index = 0;
        for(Map.Entry<String, Boolean> entry : mLoadBundleStatusMap.entrySet()) {
            System.out.println("ab's key= " + entry.getKey() + " and ab's value= " + entry.getValue());
            list[index++] = entry.getKey();
        }
        return list;
    }

    public byte[] GetFileOfByteData(String fileName)
    {
        LogUtils.logError("AssetBundleLoadHelper","GetFileOfByteData filename:" + fileName);

        // A name must be in both maps, so a bundle whose read failed returns null, the same as an
        // unknown name.
        if(mLoadBundleStatusMap.containsKey(fileName) && mLoadBundleByteMap.containsKey(fileName))
        {
            LogUtils.logError("AssetBundleLoadHelper","contain the filename");
            return mLoadBundleByteMap.get(fileName);
        }
        else
        {
            LogUtils.logError("AssetBundleLoadHelper","ab not contain the file");
            return null;
        }
    }
}
