package com.calrovio.dragonballheroesringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service in this process to the clients that bind it. The reference is weak so a bound
 * client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
