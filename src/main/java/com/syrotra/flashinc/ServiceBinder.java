/*
 * A client in the same process casts the IBinder to ServiceBinder and calls getService to reach
 * the service object directly.
 */
package com.syrotra.flashinc;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind; it hands a bound client the service itself.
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
