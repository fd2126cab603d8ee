/*
 * Binder that holds its service only weakly, so a client keeping the binder does not keep the
 * service.
 */
package com.ralreria.Michael;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; the weak reference lets the service be collected once
 * it is destroyed.
 */
public class AudioBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected; callers must check.
     */
    final WeakReference<T> serviceReference;

    AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
