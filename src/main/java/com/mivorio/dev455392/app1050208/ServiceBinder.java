package com.mivorio.dev455392.app1050208;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns. Clients reach the service through serviceRef; the weak
 * reference lets a destroyed service be collected while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
