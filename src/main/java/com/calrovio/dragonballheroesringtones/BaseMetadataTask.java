package com.calrovio.dragonballheroesringtones;

/**
 * Implemented by the services that track per-item cache state.
 */
public interface BaseMetadataTask
{
	/**
	 * Notified when the cached item stored under key gets a new status.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
