/*
 * Holds the service only through a weak reference, so callers must check get() for null once the
 * service has been collected.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind it, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
