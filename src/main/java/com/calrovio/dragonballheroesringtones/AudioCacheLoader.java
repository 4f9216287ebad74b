/*
 * Runs one intent at a time on the IntentService worker thread. The named file is read through
 * AudioCacheMap.readFile, and the map is registered only when that read succeeds. A local
 * broadcast then reports which file was handled and what happened.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map from the app's private file FILENAME, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.example.dragonballheroesringtones.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// Not acted on here; it is echoed in the result broadcast for the receiver to act on.
		boolean merge = intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false);
		String result;
		try
		{
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFile(this, fileName));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// Caught ahead of IOException, its superclass, so a missing file is told apart from an
			// unreadable one.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent resultIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(PREFIX + "extra.FILENAME", fileName);
		resultIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
