package com.mivorio.dev137436.app216071;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; clients read the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder
{
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service)
  {
    serviceRef = new WeakReference<T>(service);
  }
}
