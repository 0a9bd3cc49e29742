package com.ralsator.sourateyasinmichary;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. A client reads the service
 * through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so a client that keeps the binder does not keep a destroyed service alive.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
