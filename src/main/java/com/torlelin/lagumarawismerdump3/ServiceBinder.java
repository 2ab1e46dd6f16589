/*
 * Binder that hands a bound client a weak reference to the local service.
 */
package com.torlelin.lagumarawismerdump3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() returns null once the service is
     * collected.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
