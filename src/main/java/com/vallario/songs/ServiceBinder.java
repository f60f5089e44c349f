package com.vallario.songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service, without the binder keeping the service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The service can be collected while a client is still bound, so get() may return null.
        serviceReference = new WeakReference<>(service);
    }
}
