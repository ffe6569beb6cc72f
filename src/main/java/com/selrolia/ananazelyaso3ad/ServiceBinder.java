package com.selrolia.ananazelyaso3ad;

import android.os.Binder;

/**
 * Handed to a bound caller by onBind, so that it can call the running service directly.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
