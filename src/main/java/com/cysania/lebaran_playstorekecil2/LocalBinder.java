package com.cysania.lebaran_playstorekecil2;

import android.os.Binder;

/**
 * The binder a service returns from onBind, handing the service itself to a client in the same
 * process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(final T service)
    {
        this.service = service;
    }

    public T getService()
    {
        // The instance given to the constructor.
        return service;
    }
}
