package com.mivorio.dev137436.app216071;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: a client casts it and reads the service from
 * serviceRef. The reference is weak so a client that keeps the binder does not keep the service.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * Read it with get(), which gives null once the service has been collected, so check the
     * result before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
