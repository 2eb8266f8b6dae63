package com.dalrinor.westlifemp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service so bound clients can call the service object directly. The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Clients must expect get() to return null once the service has been collected.
        serviceRef = new WeakReference<>(service);
    }
}
