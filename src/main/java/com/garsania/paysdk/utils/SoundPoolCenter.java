package com.garsania.paysdk.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Class SoundPoolCenter . Manages sounds which are playing on Android
 * */
public class SoundPoolCenter extends SoundPool {
	/**
	 * Maps a raw resource id to the sample id returned by SoundPool.load.
	 */
	private Map<Integer, Integer> mSoundsMap = new HashMap<Integer, Integer>();
	/**
	 * Maps a registered name to its raw resource id. Registering only records the mapping; loading
	 * happens in loadSound or loadAllSound.
	 */
	private Map<String, Integer> mSoundsNameMap = new HashMap<String, Integer>();
	private Activity mActivity;

	/**
	 * Construct new audio sources manager.
	 *
	 * @param voice
	 *            - maximum of the sounds at a time.
	 * @param activity
	 *            - activity used to load sounds and run playback.
	 */
	public SoundPoolCenter(int voice, Activity activity) {
		super(voice, AudioManager.STREAM_MUSIC, 0);
		mActivity = activity;
		setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
			}
		});
	}

	/**
	 * Add resources to storage
	 *
	 * @param name
	 *            - this is the resource name used to play sound.
	 * @param resourceID
	 *            - raw resource ID of the sound.
	 */

	public void registerRawSound(String name, int resourceID) {
		mSoundsNameMap.put(name, resourceID);
	}

	/**
	 * Plays a loaded sound at the given volume.
	 *
	 * @param soundID
	 *            ID of the loaded sound.
	 * @param level
	 *            - volume.
	 * */
	public void play(int soundID, final float level) {
		// Same volume on both channels, priority 1, no loop (0), normal rate 1.0.
		play(soundID, level, level, 1, 0, 1.0f);
	}

	/**
	 * Plays a registered sound at the given volume.
	 *
	 * @param name
	 *            - this is the resource name used to play sound.
	 * @param level
	 *            - volume.
	 * */
	public void playSound(String name, final float level) {

		int soundID = 0;

		if (name == null || !mSoundsNameMap.containsKey(name)) {
			LogUtils.logError("SoundPluginUnity", "SoundsNameMap can't contain Key!");
			return;
		}

		int resId = mSoundsNameMap.get(name);
		if (mSoundsMap.containsKey(resId)) {
			soundID = mSoundsMap.get(resId);
		}
		// Sample id 0 means load failed, so it is treated as not loaded. Playback is posted to the
		// UI thread, with the id captured at post time.
		if (mSoundsMap.containsKey(resId) && soundID != 0) {
			mActivity.runOnUiThread(new Runnable() {
						int soundID;
						public void run() {
							play(soundID, level);
						}

						public Runnable setSoundID(int id) {
							soundID = id;
							return this;
						}
					}.setSoundID(soundID));
		} else
			LogUtils.logError("SoundPluginUnity", "File has not been loaded!");
	}

	/**
	 * Load resource into cache.
	 * */
	public void loadAllSound() {

		for (Entry<String, Integer> mSound : mSoundsNameMap.entrySet())
			loadSound(mSound.getValue());

	}

	/**
	 * Load resources specified by ID into cache.
	 *
	 * @param resourceID
	 *            ID of resource.
	 * @return int . Loaded sound ID.
	 * */
	public int loadSound(final int resourceID) {
		int sampleID = load(mActivity, resourceID, 1);
		// Re-loading the same resource unloads the old sample that its new id replaces.
		Integer old = mSoundsMap.put(resourceID, sampleID);
		if (old != null) unload(old);
		return sampleID;
	}

	/**
	 * Remove resources from memory.
	 *
	 * @param name
	 *            - this is the resource name used to play sound.
	 * */

	public void unloadSound(String name) {
		Integer resId = mSoundsNameMap.get(name);
		Integer sound = resId == null ? null : mSoundsMap.get(resId);
		// The mapping is removed only if SoundPool.unload succeeds. The name registration is kept,
		// so the sound can be loaded again.
		if (sound != null && unload(sound)) {
			mSoundsMap.remove(resId);
		} else {
			LogUtils.logError("SoundPluginUnity", "File has not been loaded!");
		}
	}
}
