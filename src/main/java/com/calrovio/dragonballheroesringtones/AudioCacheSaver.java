package com.calrovio.dragonballheroesringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.example.dragonballheroesringtones.";
	/**
	 * Differs from AudioCacheUpdater's id, so the two services' notifications do not replace each
	 * other.
	 */
	private static final int NOTIFICATION_ID = 0x5A7E;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** The minimal notification shown while a cache file is written (channel from AudioCacheService). */
	static Notification workNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE).setOngoing(true).setShowWhen(false).build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called here rather than on the worker thread, which may start too late for a
		// foreground-service start.
		startForeground(NOTIFICATION_ID, workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// Nothing registered under this name is reported as ERROR without touching the file.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				map.writeFile(this, fileName);
				result = "SAVED";
			}
			catch (IOException ignored)
			{
			}
		}
		// Sent on every request so the caller is never left waiting.
		Intent resultIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(PREFIX + "extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
		// Each intent ends the foreground state and removes the notification. The next start
		// brings it back.
		stopForeground(true);
	}
}
