package com.calrovio.dragonballheroesringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that owns the active audio cache map, starts the loader, saver and downloader
 * services, and re-broadcasts their results locally; every receiver and public call runs against
 * whichever map is current when it arrives.
 */
public class AudioCacheService extends Service implements BaseMetadataTask
{
	// Fields
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private String loadingFile;
	private String savingFile;
	private String queuedFile = "";
	AudioCacheMap cacheMap;
	String currentFile = "";
	private long lastChangeTime;
	private long lastSaveTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;

	LocalBroadcastManager broadcaster;

	public final void setItemFlag(String key, boolean value)
	{
		if (cacheMap != null) cacheMap.setFlag(key, value);
	}

	public final void setItemProgress(String key, int percentage)
	{
		if (cacheMap != null) cacheMap.setProgress(key, percentage);
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if (cacheMap != null) cacheMap.setStatus(key, status);
	}

	private BaseMetadataTask.StatusListener statusListener;

	private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener()
	{
		@Override
		public final void onDeleteResult(String key, String path, boolean result)
		{
			// If the file was deleted, send deleted broadcast
			if (result) sendDeleted(key, path);
				// Otherwise send delete error message
			else sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	private BaseMetadataTask.StatusListener itemListener = new BaseMetadataTask.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			// Send status changed broadcast
			sendStatusChange(key, status);
			// If we have an external listener
			// Pass the status change on
			if (statusListener != null) statusListener.onStatusChanged(key, status);
		}
	};
	/**
	 * Shared across instances and with the loader and saver, which exchange maps by filename
	 * through this registry; it is created lazily and is concurrent because those services may
	 * touch it from other threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// Methods
	public static void registerCacheMap(String file, AudioCacheMap map)
	{
		// If we have a filename
		if (file != null && file.length() > 0)
		{
			// If we don't have a map
			if (cacheMaps == null)
			{
				// Create one
				cacheMaps = new ConcurrentHashMap<>();
			}
			// Make sure we have a map
			if (cacheMaps != null)
			{
				// If we have an audio cache map to register
				if (map != null)
				{
					// Register it
					cacheMaps.put(file, map);
				}
				// Otherwise attempt to unregister and delete
				else
				{
					cacheMaps.remove(file);
				}
			}
		}
	}

	/**
	 * The value must not be null. An empty value always reads as not marked, and a marker set by
	 * markNotFound persists in this service's private preferences.
	 */
	static boolean isMarkedNotFound(Context context, String value)
	{
		boolean result = false;
		int len = value.length();
		// If we have a filename
		if (len > 0)
		{
			// Find the cache service shared preferences
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			// If we got them
			if (prefs != null)
			{
				// Check if the filename has already been marked as not found
				result = prefs.getBoolean("notfound_" + value, false);
			}
		}
		return result;
	}

	/**
	 * Called when downloads reach zero and on destroy, so the map is written at most once per idle
	 * period unless it changes again.
	 */
	private void saveIfChanged()
	{
		// If we have changes that need to be saved
		if (hasChangedSinceSave())
		{
			// Save the current file
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * A second request for a file already being saved is dropped until the saver reports back; the
	 * map is registered first because the saver looks it up by filename.
	 */
	private void startSaver(String fileName, AudioCacheMap saveMap)
	{
		// Check parameters
		if (fileName != null && fileName.length() > 0 && saveMap != null)
		{
			// If we are not already saving this file
			if (!fileName.equals(savingFile))
			{
				// create the save intent
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(fileName, saveMap);
				// Add request parameters
				saveIntent.putExtra("com.example.dragonballheroesringtones.extra.FILENAME", fileName);
				savingFile = fileName;
				// Started as a foreground service so the save can run while the app is in the
				// background.
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String fileName)
	{
		AudioCacheMap result = null;
		// If we have a filename
		if (fileName != null && fileName.length() > 0)
		{
			// If we have filename cacheMap pairs
			if (cacheMaps != null)
			{
				// Find the match
				result = cacheMaps.get(fileName);
			}
		}
		return result;
	}

	private static void markNotFound(Context context, String value)
	{
		// If we have a filename
		if (value != null && value.length() > 0)
		{
			// Find the cache service shared preferences
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			// If we got them
			if (prefs != null)
			{
				// Get a shared preferences editor
				SharedPreferences.Editor editor = prefs.edit();
				// If we got it
				if (editor != null)
				{
					// Mark the filename as not found
					editor.putBoolean("notfound_" + value, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Compares wall-clock times, so a change and a save in the same millisecond counts as saved.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// If we don't have a notification builder object
		if (notificationBuilder == null)
		{
			// Create a notification builder object
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		// Return the notification builder object
		return notificationBuilder;
	}

	private Set<String> pendingDownloads;

	private void addPendingDownload(String key)
	{
		// If we don't have a pending downloads object
		if (pendingDownloads == null)
		{
			// Create one
			pendingDownloads = new ArraySet<>();
		}
		// Add the key
		pendingDownloads.add(key);
	}

	/**
	 * Sends a generic error with an empty FILE and no message, for failures that have no
	 * file-specific text.
	 */
	final void sendError()
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.dragonballheroesringtones.extra.FILE", "");
		broadcaster.sendBroadcast(errorIntent);
	}

	final void saveCache(String fileName)
	{
		startSaver(fileName,  cacheMap);
	}

	/**
	 * Stops using the file's map as the current one. The map stays registered, since a saver
	 * started for it looks it up by name.
	 */
	final void closeCache(String fileName)
	{
		if (fileName != null && fileName.equals(currentFile))
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
			currentFile = "";
		}
	}

	/**
	 * An unknown file gets a fresh registered map, and a load is started for it; a known one is
	 * adopted, with this service's listeners attached and, if merge is set, the previous map's
	 * entries merged in. currentFile changes in both cases.
	 */
	final void setCurrentFile(String newFileName, boolean merge)
	{
		AudioCacheMap newCacheMap = getCacheMap(newFileName);
		if (newCacheMap == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = itemListener;
			registerCacheMap(newFileName, cacheMap);
			loadCache(newFileName);
		}
		else
		{
			newCacheMap.deleteListener = mapListener;
			newCacheMap.statusListener = itemListener;
			if (merge && cacheMap != null && newCacheMap != cacheMap)
			{
				newCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = newCacheMap;
		}
		currentFile = newFileName;

	}

	final void sendLoaded(String file)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.example.dragonballheroesringtones.extra.FILENAME", file);
		broadcaster.sendBroadcast(loadedIntent);
	}

	final void sendCancelled(String file)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.CANCELLED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.example.dragonballheroesringtones.extra.FILENAME", file);
		broadcaster.sendBroadcast(loadedIntent);
	}

	public final boolean queueDownload(String key)
	{
		return download(key, false, false, null);
	}

	public final boolean download(String key, boolean forceDownload, boolean autoplay, PendingIntent playback)
	{
		// Initialize our result to false
		boolean result = false;
		// A key already in flight is reported as accepted without counting or starting it again,
		// so a duplicate request never adds a second decrement.
		if (isPending(key))
		{
			result = true;
		}
		else
		{

			// If we have a cache map, a key, and we aren't forcing downloads
			// and the cache map has a copy of the file
			if (cacheMap != null && key != null && key.length() > 0)
			{
				if (!forceDownload && cacheMap.isCached(key))
				{
					// And the file still exists on the local file system
					String filePath = cacheMap.getPath(key);
					File localFile = new File(filePath);
					if (localFile.exists())
					{
						// Mark it as ready
						cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
						// Tell everyone we already have it
						Intent downloadedIntent = new Intent();
						downloadedIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
						downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadedIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI", key);
						downloadedIntent.putExtra("com.example.dragonballheroesringtones.extra.TO_PATH", filePath);
						broadcaster.sendBroadcast(downloadedIntent);
						// If we should play it, send the playback intent
						if (autoplay && playback != null)
						{
							try
							{
								playback.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{

							}
						}
						result = true;
					}
				}
				// This is reached when the item is not cached, the local file has vanished, or
				// forceDownload is set; with no connection the method returns false and the status
				// is left unchanged.
				if (!result)
				{

					// If we have an internet connection
					if (ConnectivityHelper.isConnected())
					{
						// Queue the file to be downloaded
						cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
						// Make sure the cache directory exists
						new File(cacheMap.getDirectory()).mkdirs();
						// Create a temporary file path for downloading
						String toPath = cacheMap.newTempPath(key);
						// The temporary path is stored in the map before the intent reads it back,
						// so the download target and the cache entry always agree.
						cacheMap.setPath(key, toPath);
						// Create the download intent
						Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
						fileDownloadIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI", key);
						fileDownloadIntent.putExtra("com.example.dragonballheroesringtones.extra.TO_PATH", cacheMap.getPath(key));
						fileDownloadIntent.putExtra("com.example.dragonballheroesringtones.extra.ACCEPT_HEADER", "audio/*");
						fileDownloadIntent.putExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY", autoplay);
						fileDownloadIntent.putExtra("com.example.dragonballheroesringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
						fileDownloadIntent.putExtra("com.example.dragonballheroesringtones.extra.TIMESTAMP", System.currentTimeMillis());
						if (playback != null)
						{
							fileDownloadIntent.putExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY_INTENT", playback);
						}
						fileDownloadIntent.putExtra("com.example.dragonballheroesringtones.extra.OVERWRITE", false);
						ArrayList<String> unacceptable = new ArrayList<>();
						unacceptable.add("text/html");
						fileDownloadIntent.putStringArrayListExtra("com.example.dragonballheroesringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
						// Each started download bumps the counter and re-posts the foreground
						// notification; the matching decrement happens in the receivers, and the
						// service leaves the foreground only when the count drops to zero.
						Notification notification = getNotificationBuilder().setContentText("").build();
						activeDownloads++;
						startForeground(R.id.audio_download_notification, notification);
						// Start the download service
						startService(fileDownloadIntent);
						// The key is added only after the service has been started; the
						// DOWNLOADING broadcast adds it again, which is harmless in a set.
						addPendingDownload(key);
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * A repeated request for the file already loading is ignored; loadingFile is cleared only by
	 * the loader's result broadcasts or onDestroy.
	 */
	final void loadCache(String fileName)
	{
		// Check parameters
		if (fileName != null && fileName.length() > 0)
		{
			// If we are not already loading this file
			if (!fileName.equals(loadingFile))
			{
				// Create the load intent
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				// Add request parameters
				loadIntent.putExtra("com.example.dragonballheroesringtones.extra.FILENAME", fileName);
				loadingFile = fileName;
				startService(loadIntent);
				if (fileName.equals(queuedFile))
				{
					queuedFile = "";
				}
			}
		}
	}

	final void sendDeleted(String key, String filePath)
	{
		// Send deleted intent
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI", key);
		deletedIntent.putExtra("com.example.dragonballheroesringtones.extra.TO_PATH", filePath);
		broadcaster.sendBroadcast(deletedIntent);
	}

	private void sendStatusChange(String key, CacheItem.CacheStatus newStatus)
	{
		final Intent statusIntent = new Intent();
		statusIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.example.dragonballheroesringtones.extra.STATUS", newStatus.name());
		statusIntent.putExtra("com.example.dragonballheroesringtones.extra.FILE", key);
		broadcaster.sendBroadcast(statusIntent);
	}

	final void sendErrorMessage(String file, String msg)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.dragonballheroesringtones.extra.ERROR_MESSAGE", msg);
		errorIntent.putExtra("com.example.dragonballheroesringtones.extra.FILE", file);
		broadcaster.sendBroadcast(errorIntent);
	}

	final void sendDownloaded(String key, String filePath)
	{
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI", key);
		downloadedIntent.putExtra("com.example.dragonballheroesringtones.extra.TO_PATH", filePath);
		broadcaster.sendBroadcast(downloadedIntent);
	}

	final boolean isPending(String key)
	{
		boolean result = false;
		if (pendingDownloads != null && key != null)
		{
			result = pendingDownloads.contains(key);
		}
		return result;
	}

	/**
	 * Returns false with no connection, with an empty key, or for an uncached item. A null or
	 * empty path, or a file already missing, counts as deleted without a broadcast, while an
	 * existing file is deleted in the background and reported by broadcast.
	 */
	public final boolean deleteItem(final String key)
	{
		boolean result = false;
		if (cacheMap != null && key != null && key.length() > 0 && ConnectivityHelper.isConnected())
		{
			if (cacheMap.isCached(key))
			{
				final String filePath = cacheMap.getPath(key);
				if (filePath == null || filePath.length() == 0)
				{
					result = true;
				}
				else
				{
					File localFile = new File(filePath);
					if (localFile.exists())
					{
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onDeleteResult(boolean result)
							{
								if (result)
								{
									cacheMap.setFlag(key, false);
									cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
									sendDeleted(key, filePath);
								}
								else
								{
									sendErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						});
						deleteTask.execute(filePath);
						result = true;
					}
					else
					{
						cacheMap.setFlag(key, false);
						cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
						result = true;
					}
				}
			}
		}
		return result;
	}

	public final CacheItem getItem(String key)
	{
		CacheItem result;
		if (cacheMap != null)
		{
			// Return the item from the cache map
			result = cacheMap.getItem(key);
		}
		else
		{
			// Create a temporary empty item
			result = CacheItem.empty();
		}
		return result;
	}

	public final boolean isItemAvailable(String key)
	{
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.contains(key);
		}
		return result;
	}

	public final String getItemPath(String key)
	{
		String result = "";
		if (cacheMap != null)
		{
			result = cacheMap.getPath(key);
		}
		return result;
	}

	public final boolean isItemCached(String key)
	{
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.isCached(key);
		}
		return result;
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the incoming action
			String action = intent.getAction();
			// If the cache finished saving
			if ("com.example.dragonballheroesringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FILENAME");
				// Results for a file other than the one being saved are ignored; each terminal
				// result clears savingFile and then starts any load that was queued behind the
				// save.
				if (file != null && file.equals(savingFile))
				{
					lastSaveTime = System.currentTimeMillis();
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.example.dragonballheroesringtones.extra.FILENAME", file);
					broadcaster.sendBroadcast(saveIntent);

					savingFile = "";
					// If we have a queued file
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			// Otherwise if the cache was cancelled
			else if ("com.example.dragonballheroesringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FILENAME");
				if (file != null && file.equals(savingFile))
				{
					sendCancelled(file);
					savingFile = "";
					// If we have a queued file
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			// Otherwise if we encountered an error
			else if ("com.example.dragonballheroesringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FILENAME");
				if (file != null && file.equals(savingFile))
				{
					sendError();
					savingFile = "";
					// If we have a queued file
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the incoming action
			String action = intent.getAction();
			// If the cache finished loading
			if ("com.example.dragonballheroesringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Get what was loaded
				String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FILENAME");
				// If we have a file
				if (file != null && file.length() > 0)
				{
					// A merge-and-delete load folds a side file into the current map: the loaded
					// map absorbs the current entries, is registered again under currentFile, its
					// source file is deleted and marked not found, and its own registration is
					// dropped.
					if (intent.getBooleanExtra("com.example.dragonballheroesringtones.extra.MERGE_AND_DELETE", false))
					{
						boolean success = false;
						if (file != null && file.length() > 0 && !file.equals(currentFile))
						{
							AudioCacheMap loadedMap = AudioCacheService.getCacheMap(file);

							if (loadedMap != null)
							{
								loadedMap.deleteListener = mapListener;
								loadedMap.statusListener = itemListener;
								if (loadedMap != cacheMap && cacheMap != null)
								{
									loadedMap.mergeFrom(cacheMap);
								}
								cacheMap = loadedMap;
								// The merged map is re-registered under the current name so that
								// getCacheMap(currentFile) and later saves see the merged data.
								registerCacheMap(currentFile, cacheMap);
								// Delete the temporary file if one exists
								File tempFile = getFileStreamPath(file);
								String filePath = tempFile.getAbsolutePath();
								if (tempFile.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleteResult(boolean result)
										{
											// Nothing to do with the result
										}
									});
									deleteTask.execute(filePath);
								}
								// The marker is persisted so that isMarkedNotFound reports this
								// source as consumed even after its file is gone.
								markNotFound(AudioCacheService.this, file);
								// Unregister the merged map
								if (file != null && file.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(file);
								}
								success = true;
							}
						}
						if (success)
						{
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(file);
						}
					}
					else if (file.equals(currentFile) || file.equals(loadingFile))
					{
						// Switch to the new file and merge any missing data
						setCurrentFile(file, true);

						if (file.equals(queuedFile))
						{
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(file);
						loadingFile = "";
					}
				}
			}
			// Otherwise if the cache was cancelled
			else if ("com.example.dragonballheroesringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FILENAME");
				if (file != null && file.equals(loadingFile))
				{
					sendCancelled(file);
					loadingFile = "";
				}
			}
			// Otherwise if we could not find the requested file
			else if ("com.example.dragonballheroesringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FILENAME");
				// A missing merge source is only marked, so later checks can skip it; no error is
				// broadcast for it.
				if (intent.getBooleanExtra("com.example.dragonballheroesringtones.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, file);
				}
				else if (file != null && file.equals(loadingFile))
				{
					sendError();
					loadingFile = "";
				}
			}
			// Otherwise if we encountered an error
			else if ("com.example.dragonballheroesringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FILENAME");
				if (!intent.getBooleanExtra("com.example.dragonballheroesringtones.extra.MERGE_AND_DELETE", false) && file != null && file.equals(loadingFile))
				{
					sendError();
					loadingFile = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.dragonballheroesringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// Get the file key
				String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Get the file's path
					String filePath = intent.getStringExtra("com.example.dragonballheroesringtones.extra.PATH");
					// If we should open the file
					if (intent.getBooleanExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY", false))
					{
						// Send the open intent
						PendingIntent openIntent = intent.getParcelableExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY_INTENT");
						if (openIntent != null)
						{
							try
							{
								openIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{

							}
						}
					}
					// Only downloads this service queued adjust the counter; an unknown key is
					// still reported as downloaded.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						sendDownloaded(key, filePath);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						sendDownloaded(key, filePath);
					}
				}
			}
			else if ("com.example.dragonballheroesringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Get the file key
				String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.dragonballheroesringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Get the file key
				String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (file != null && file.equals(currentFile));
			if ("com.example.dragonballheroesringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					// For a foreign file the item must already exist in the current map before its
					// state is touched here; when isCurrent is true the map is used without a null
					// check.
					if (isCurrent || cacheMap.contains(key))
					{
						String toPath = intent.getStringExtra("com.example.dragonballheroesringtones.extra.TO_PATH");
						cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
						addPendingDownload(key);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.example.dragonballheroesringtones.extra.FROM_URI", key);
						downloadingIntent.putExtra("com.example.dragonballheroesringtones.extra.TO_PATH", toPath);
						broadcaster.sendBroadcast(downloadingIntent);
					}
				}
			}
			// If the download finished
			if ("com.example.dragonballheroesringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Get the file key
				String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrent || cacheMap.contains(key))
					{
						String toPath = intent.getStringExtra("com.example.dragonballheroesringtones.extra.TO_PATH");
						cacheMap.setFlag(key, true);
						cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						// If we should open the file
						if (intent.getBooleanExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY", false))
						{
							// Send the autoplay intent
							PendingIntent openIntent = intent.getParcelableExtra("com.example.dragonballheroesringtones.extra.AUTOPLAY_INTENT");
							if (openIntent != null)
							{
								try
								{
									openIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{

								}
							}
						}
						// Pending state must be read before the key is removed below; a download
						// for the current file always counts, and one for another file counts only
						// if this service queued it, which keeps activeDownloads in step with the
						// startForeground calls made in download().
						boolean decrement = isCurrent || isPending(key);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						sendDownloaded(key, toPath);
						if (decrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download that belongs to another cache file is handed to AudioCacheUpdater
					// with all the original extras, so that file's map is updated even when it is
					// not loaded here; its SAVED reply is handled by AudioCacheUpdaterReceiver.
					if (!isCurrent)
					{
						String toPath = intent.getStringExtra("com.example.dragonballheroesringtones.extra.TO_PATH");
						if (file != null && !file.isEmpty())
						{
							if (key != null && !key.isEmpty())
							{
								if (toPath != null && !toPath.isEmpty())
								{
									Intent finishIntent = new Intent("com.example.dragonballheroesringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
									{
										finishIntent.putExtras(intent.getExtras());
									}
									finishIntent.putExtra("com.example.dragonballheroesringtones.extra.AUDIO_CACHE_FILENAME", file);
									finishIntent.putExtra("com.example.dragonballheroesringtones.extra.KEY", key);
									finishIntent.putExtra("com.example.dragonballheroesringtones.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, finishIntent);
								}
							}
						}
					}
				}
			}
			// Otherwise if the download is making progress
			else if ("com.example.dragonballheroesringtones.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrent || cacheMap.contains(key))
					{
						long progress = intent.getLongExtra("com.example.dragonballheroesringtones.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.dragonballheroesringtones.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.example.dragonballheroesringtones.extra.TO_PATH");
						String showMoreText = "";
						if (path != null)
						{
							showMoreText = path;
							// Only the last path segment is shown, for example "/data/cache/a.mp3"
							// becomes "a.mp3"; backslash is tried only when there is no forward
							// slash.
							int i = showMoreText.lastIndexOf('/');
							if (i < 0) i = showMoreText.lastIndexOf('\\');
							if (i >= 0) showMoreText = showMoreText.substring(i + 1);
						}
						Notification notification = getNotificationBuilder().setContentText(showMoreText)
								.setProgress((int)total, (int)progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// Otherwise if the download was cancelled
			else if ("com.example.dragonballheroesringtones.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Get the file key
				String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrent || cacheMap.contains(key))
					{
						// Mark it as cancelled
						cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
						// Same order as the DOWNLOADED branch: decide whether to decrement before
						// the key leaves the pending set.
						boolean decrement = isCurrent || isPending(key);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						if (decrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			// Otherwise if we encountered an error
			else if ("com.example.dragonballheroesringtones.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Get the file key
				String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (isCurrent || cacheMap.contains(key))
					{
						// Mark it as failed
						cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
						// Send the error message
						String errorMessage = intent.getStringExtra("com.example.dragonballheroesringtones.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.example.dragonballheroesringtones.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The message is sent in the FILE extra, not ERROR_MESSAGE, so
							// receivers of this broadcast read it from there.
							errorIntent.putExtra("com.example.dragonballheroesringtones.extra.FILE", errorMessage);
							broadcaster.sendBroadcast(errorIntent);
						}
						else
						{
							sendError();
						}
						// Same order as the DOWNLOADED branch: decide whether to decrement before
						// the key leaves the pending set.
						boolean decrement = isCurrent || isPending(key);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						if (decrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Create a new local binder
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		// Perform base onCreate
		super.onCreate();

		// Get a broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);

		// Get a notification manager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// If we don't already have a cache map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
		{
			// Create a new empty one
			cacheMap = new AudioCacheMap(mapListener);
		}
		// Register the status listener
		cacheMap.statusListener = itemListener;

		// If we don't already have a downloader receiver
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.example.dragonballheroesringtones.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.dragonballheroesringtones.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.dragonballheroesringtones.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.dragonballheroesringtones.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.dragonballheroesringtones.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// If we could create it
			if (downloaderReceiver != null)
			{
				// Register the broadcast receiver
				broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// If we don't already have a saver receiver
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.example.dragonballheroesringtones.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.dragonballheroesringtones.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.dragonballheroesringtones.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			// If we could create it
			if (saverReceiver != null)
			{
				// Register the broadcast receiver
				broadcaster.registerReceiver(saverReceiver, saverFilter);
				// The receivers clear these markers whenever they are registered or unregistered,
				// so a stale name cannot block a later load or save.
				savingFile = "";
			}
		}

		// If we don't already have a loader receiver
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.example.dragonballheroesringtones.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.dragonballheroesringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.dragonballheroesringtones.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.dragonballheroesringtones.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			// If we could create it
			if (loaderReceiver != null)
			{
				// Register the broadcast receiver
				broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.example.dragonballheroesringtones.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.dragonballheroesringtones.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.dragonballheroesringtones.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			// If we could create it
			if (updaterReceiver != null)
			{
				// Register the broadcast
				broadcaster.registerReceiver(updaterReceiver, updaterFilter);
			}

		}
	}

	@Override
	public void onDestroy()
	{
		// Release broadcast receivers
		// If we have a downloader receiver
		if (downloaderReceiver != null)
		{
			// Unregister it
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// If we have a saver receiver
		if (saverReceiver != null)
		{
			// Unregister it
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		// If we have a loader receiver
		if (loaderReceiver != null)
		{
			// Unregister it
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save changes if any were made
		saveIfChanged();

		// If we have a cache map
		if (cacheMap != null)
		{
			// Clear the status listener
			cacheMap.statusListener = null;
			// The listeners are detached because the map may stay in the static registry after
			// this service has been destroyed.
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		// Perform base onDestroy
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		// Perform base onLowMemory
		super.onLowMemory();
	}

	/**
	 * The intent is dereferenced without a check, so this expects to be started with an explicit
	 * action; the service always returns START_NOT_STICKY, so it is not restarted after the
	 * process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Get the action that was sent
		String action = intent.getAction();
		// If this is the start intent
		if (action.equals("com.example.dragonballheroesringtones.AudioCache.action." + "START"))
		{
			// Nothing to do
		}
		// Otherwise if this is a save request
		else if (action.equals("com.example.dragonballheroesringtones.AudioCache.action." + "SAVE_CACHE"))
		{
			// Get the request filename
			String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra." + "FILENAME");
			// If we were given no filename and we have a current filename
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				// Use the current file
				file = currentFile;
			}
			if (!intent.getBooleanExtra("com.example.dragonballheroesringtones.extra." + "ONLY_IF_CHANGED", false) || hasChangedSinceSave())
			{
				saveCache(file);
			}
		}
		// Otherwise if this is a load request
		else if (action.equals("com.example.dragonballheroesringtones.AudioCache.action." + "LOAD_CACHE"))
		{
			// Get the request filename
			String file = intent.getStringExtra("com.example.dragonballheroesringtones.extra." + "FILENAME");
			// If we were given no filename and we have a current filename
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				// Reload the current file
				file = currentFile;
			}
			loadCache(file);
		}
		else if (action.equals("com.example.dragonballheroesringtones.AudioCache.action." + "SET_ITEM"))
		{

		}
		else if (action.equals("com.example.dragonballheroesringtones.AudioCache.action." + "DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra." + "FROM_URI");
			boolean forceDownload = intent.getBooleanExtra("com.example.dragonballheroesringtones.extra." + "OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.example.dragonballheroesringtones.extra." + "AUTOPLAY", false);
			PendingIntent playback = intent.getParcelableExtra("com.example.dragonballheroesringtones.extra." + "AUTOPLAY_INTENT");
			download(key, forceDownload, autoPlay, playback);
		}
		else if (action.equals("com.example.dragonballheroesringtones.AudioCache.action." + "DELETE"))
		{
			String key = intent.getStringExtra("com.example.dragonballheroesringtones.extra." + "FROM_URI");
			deleteItem(key);
		}
		// Return Service.START_NOT_STICKY so that the service won't restart itself
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Perform base OnTaskRemoved
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks for onRebind when clients bind again.
		return true;
	}
}
