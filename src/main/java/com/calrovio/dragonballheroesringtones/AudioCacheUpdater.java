/*
 * Runs on the IntentService worker thread and handles only the SET_DOWNLOADED action. The map
 * registered for the named file is preferred, so an in-memory copy sees the change too; otherwise
 * the saved file is read, and if there is none an empty map is started. The key is marked
 * downloaded with its path, and the whole map is written back before the result is broadcast.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: that file's registered
 * map (or its saved copy, or a new map) gets the key marked downloaded and is written back.
 * Broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.example.dragonballheroesringtones.";
	private static final int NOTIFICATION_ID = 0x0DA7;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Promoted to the foreground in onStartCommand, as AudioCacheSaver does, before the worker
		// thread takes the intent.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
		String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		Intent resultIntent;
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.readFile(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// There is no saved file yet, so once written the file holds just this key.
					map = new AudioCacheMap(null);
				}
			}
			map.setFlag(key, true);
			map.setPath(key, path);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.writeFile(this, fileName);
			resultIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
			resultIntent.putExtra(PREFIX + "extra.PATH", path);
			// SAVED passes on AUTOPLAY and, when present, AUTOPLAY_INTENT, so the receiver can
			// start playback of the file.
			resultIntent.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
			Parcelable playback = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
			if (playback != null) resultIntent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", playback);
		}
		catch (IOException e)
		{
			// Any read or write failure ends here, including a saved file with an unknown status
			// name.
			resultIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
		}
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Both results carry the key, so the receiver knows which track the outcome is for.
		resultIntent.putExtra(PREFIX + "extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
		stopForeground(true);
	}
}
