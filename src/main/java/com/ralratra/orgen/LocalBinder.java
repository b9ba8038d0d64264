package com.ralratra.orgen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service of its own process; a weak reference, so a binder the system
 * keeps does not keep the service.
 */
public class LocalBinder extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    final WeakReference<Object> service;

    LocalBinder(Object service) {
        this.service = new WeakReference<>(service);
    }
}
