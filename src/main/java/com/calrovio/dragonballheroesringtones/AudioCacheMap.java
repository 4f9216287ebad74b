package com.calrovio.dragonballheroesringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by source url. Concurrent because the loader, saver and updater threads read
 * and write maps that the main thread also uses. The file format shared by those services lives
 * here (readFile / writeFile).
 */
public class AudioCacheMap
{
	public interface DeleteResultListener
	{
		void onDeleteResult(String key, String path, boolean result);
	}

	/**
	 * One shared instance with no delete listener.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/**
	 * Entries are only added, through obtain, readFile and mergeFrom.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	volatile BaseMetadataTask.StatusListener statusListener;
	volatile DeleteResultListener deleteListener;

	public AudioCacheMap(DeleteResultListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/** The entry for key, created when missing. */
	private CacheItem obtain(String key)
	{
		// putIfAbsent decides a race, so two threads creating the same key both end up with the
		// item that was stored.
		CacheItem item = items.get(key);
		if (item == null)
		{
			CacheItem created = new CacheItem();
			item = items.putIfAbsent(key, created);
			if (item == null) item = created;
		}
		return item;
	}

	public final void setFlag(String key, boolean value)
	{
		obtain(key).downloaded = value;
	}

	public final void setProgress(String key, int percentage)
	{
		obtain(key).progress = percentage;
	}

	public final void setStatus(String key, CacheItem.CacheStatus status)
	{
		CacheItem item = obtain(key);
		// Listeners hear only real changes. The listener is read once, so it cannot become null
		// between the check and the call.
		if (item.status != status)
		{
			item.status = status;
			BaseMetadataTask.StatusListener listener = statusListener;
			if (listener != null) listener.onStatusChanged(key, status);
		}
	}

	public final CacheItem.CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public final void setPath(String key, String path)
	{
		obtain(key).filePath = path;
	}

	public final String getPath(String key)
	{
		return getItem(key).filePath;
	}

	public final boolean contains(String key)
	{
		return key != null && items.containsKey(key);
	}

	public final boolean isCached(String key)
	{
		return getItem(key).downloaded;
	}

	/** The entry itself, or a detached empty item for an unknown key. */
	public final CacheItem getItem(String key)
	{
		// Getters on an unknown or null key read the defaults of a detached item instead of
		// failing.
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/** The audio folder in this package's cache area on external storage. */
	public final String getDirectory()
	{
		String packageName = AudioCacheMap.class.getPackage().getName();
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache/audio").getAbsolutePath();
	}

	/** A new, unused file path in the cache folder, with the extension of the url's file name. */
	public final String newTempPath(String key)
	{
		String extension = "";
		String name = Uri.parse(key).getLastPathSegment();
		if (name != null)
		{
			int dot = name.lastIndexOf('.');
			if (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) extension = name.substring(dot);
		}
		return new File(getDirectory(), UUID.randomUUID().toString() + extension).getAbsolutePath();
	}

	/** Adds copies of the other map's entries whose keys this map lacks. */
	public final void mergeFrom(AudioCacheMap other)
	{
		// Keys already present keep their own entry.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			items.putIfAbsent(entry.getKey(), entry.getValue().copy());
		}
	}

	/** Reads a map from the app's private file; throws FileNotFoundException when there is none. */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		// Format: an int count, then per entry: key, path, status name (UTF), downloaded, notFound
		// (booleans), progress (int). writeFile must match this order.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
		{
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				// A null path was written as "", so it comes back as "", not null.
				item.filePath = in.readUTF();
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.notFound = in.readBoolean();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		catch (IllegalArgumentException e)
		{
			// A status name that is no longer in the enum counts as a damaged file.
			throw new IOException("Unknown cache status in " + fileName, e);
		}
		return map;
	}

	/** Writes this map to the app's private file, replacing its contents. */
	final void writeFile(Context context, String fileName) throws IOException
	{
		// Snapshot, so the count written matches the entries that follow even while other threads
		// add keys.
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filePath == null ? "" : item.filePath);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.downloaded);
				out.writeBoolean(item.notFound);
				out.writeInt(item.progress);
			}
		}
	}
}
