package com.calrovio.dragonballheroesringtones;

/**
 * One entry of an audio cache map: where the downloaded copy lives and what is happening to it.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Empty rather than null while the item has no download yet.
	 */
	public String filePath = "";
	public CacheStatus status = CacheStatus.NONE;
	public boolean notFound;
	/** True when filePath holds a complete download. */
	public boolean downloaded;
	public int progress;

	/** A fresh item that belongs to no map. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	/**
	 * Copies field by field. Strings and enums are immutable, so changing the copy leaves this
	 * item, and any map holding it, untouched.
	 */
	final CacheItem copy()
	{
		CacheItem result = new CacheItem();
		result.filePath = filePath;
		result.status = status;
		result.notFound = notFound;
		result.downloaded = downloaded;
		result.progress = progress;
		return result;
	}
}
