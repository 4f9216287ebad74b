package com.calrovio.dragonballheroesringtones;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network check for callers that hold no Context; the process's Application is found through
 * ActivityThread, which is hidden API and therefore reached by reflection.
 */
public final class ConnectivityHelper
{
	private ConnectivityHelper()
	{
	}

	public static boolean isConnected()
	{
		try
		{
			// The method is static, so invoke takes a null receiver. A missing class or method
			// lands in the catch below and reads as offline.
			Application app = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// Null info means no active network, which also counts as offline.
			return info != null && info.isConnected();
		}
		catch (ReflectiveOperationException e)
		{
			return false;
		}
	}
}
