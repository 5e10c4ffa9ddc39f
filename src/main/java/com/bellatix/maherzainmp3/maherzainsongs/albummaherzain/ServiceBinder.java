package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a bound service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        // Weak, so a client holding the binder does not keep the service in memory; get() can give
        // null.
        this.serviceRef = new WeakReference<>(service);
    }
}
