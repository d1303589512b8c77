package com.norneNix.almunchedhamoodalkhder;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out. It holds the service itself, weakly, so the connection
 * can call it directly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
