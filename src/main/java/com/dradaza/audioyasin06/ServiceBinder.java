/*
 * Lets a bound client reach the service object: the binder holds only a weak reference, so get()
 * returns null once the service has been garbage-collected.
 */
package com.dradaza.audioyasin06;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so that a client holding the
 * binder does not keep a destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
