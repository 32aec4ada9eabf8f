/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive;
 * serviceRef.get() returns null once it is collected.
 */
package com.lantavel.popularyoungthugbestsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: a weak reference back to the service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
