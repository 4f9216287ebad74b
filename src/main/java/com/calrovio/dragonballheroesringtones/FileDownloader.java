/*
 * Runs as an IntentService, so download requests are handled one at a time on a worker thread,
 * while cancel requests are also seen at once on the main thread in onStartCommand. Each request
 * reads its extras under PREFIX, checks cancellation and the overwrite rule, streams the body to
 * the target file and reports every step through local broadcasts built by send. The cancelTimes
 * map is the only state shared between the two threads: the main thread records cancel times and
 * the worker checks them before and during each copy.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL request stops every download of its uri that was
 * requested no later than the cancel's TIMESTAMP, whether running or still queued.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.example.dragonballheroesringtones.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	/**
	 * Minimum gap between PROGRESS broadcasts, so a 1 MB body read in up to 128 chunks of 8 KB
	 * sends only a few updates instead of one per chunk.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/** Uri to the time of its latest cancel; written on the main thread, read by the worker. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here because onHandleIntent only sees the cancel after the running download.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
			// A cancel without TIMESTAMP uses the current time, so it stops everything of that uri
			// requested until now; a later cancel for the same uri replaces the earlier time.
			if (uri != null) cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent is still queued as usual; onHandleIntent then drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Example: a request stamped 100 is stopped by a cancel stamped 150, while a new request
	 * stamped 200 for the same uri runs; equal times count as cancelled.
	 */
	private boolean isCancelled(String uri, long requestTime)
	{
		Long cancelTime = cancelTimes.get(uri);
		return cancelTime != null && requestTime <= cancelTime;
	}

	/**
	 * The action ends with the result name, and the broadcast echoes FROM_URI, TO_PATH and
	 * AUDIO_CACHE_FILENAME of the request so receivers can tell which download it is about.
	 */
	private void send(Intent request, String result, Intent extras)
	{
		Intent resultIntent = new Intent(PREFIX + "FileDownloader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null) resultIntent.putExtras(extras);
		for (String name : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" })
		{
			resultIntent.putExtra(PREFIX + "extra." + name, request.getStringExtra(PREFIX + "extra." + name));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	private void sendError(Intent request, String message)
	{
		send(request, "ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		// A request without TIMESTAMP counts as time 0, so any recorded cancel for its uri stops
		// it.
		long requestTime = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		if (isCancelled(fromUri, requestTime))
		{
			send(intent, "CANCELLED", null);
			return;
		}
		// An existing file is only replaced when OVERWRITE is set; this check returns before any
		// connection is made.
		if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
		{
			sendError(intent, "File already exists: " + target.getPath());
			return;
		}
		send(intent, "DOWNLOADING", null);
		HttpURLConnection connection = null;
		// Set once writing starts, so a failure never deletes a file this request did not touch.
		File partial = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status other than 200, such as 206 or 404, ends as ERROR with text like "404 Not
			// Found", before the target file is touched.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				sendError(intent, code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null)
			{
				// Parameters and case are stripped before the lookup, so "Audio/MPEG; charset=x"
				// becomes "audio/mpeg" and the unacceptable list must hold lower-case bare types.
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mimeType))
				{
					sendError(intent, "Unacceptable content type: " + mimeType);
					return;
				}
			}
			// An unknown length (-1) is reported as TOTAL_BYTES 0.
			long total = Math.max(connection.getContentLength(), 0);
			target.getParentFile().mkdirs();
			long done = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS broadcast.
			long lastProgressTime = 0;
			boolean cancelled = false;
			// Set just before FileOutputStream truncates the target; from here on an IOException
			// deletes the file.
			partial = target;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target))
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					// Checked after each read, so a cancel takes effect within one chunk; the
					// streams are closed by the try block before the file is deleted below.
					if (isCancelled(fromUri, requestTime))
					{
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgressTime = now;
						send(intent, "PROGRESS", new Intent().putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
								.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled)
			{
				target.delete();
				send(intent, "CANCELLED", null);
				return;
			}
			// DOWNLOADED carries AUTOPLAY and, when the request had one, the AUTOPLAY_INTENT
			// parcelable back to the receiver.
			Intent extras = new Intent().putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
			Parcelable playback = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
			if (playback != null) extras.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", playback);
			send(intent, "DOWNLOADED", extras);
		}
		catch (IOException e)
		{
			if (partial != null) partial.delete();
			// Some IOExceptions have no message, so the exception's own text is sent instead.
			sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		finally
		{
			// Runs on every path, including the early error returns after the connection was
			// opened.
			if (connection != null) connection.disconnect();
		}
	}
}
