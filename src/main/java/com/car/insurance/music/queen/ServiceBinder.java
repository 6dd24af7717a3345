/*
 * Wraps the service in a WeakReference; a client calls serviceRef.get() and must handle null once
 * the service has been collected.
 */
package com.car.insurance.music.queen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, held weakly so that the binder doesn't keep it alive. */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
