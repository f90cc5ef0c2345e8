/*
 * getService returns the Service object itself, so a caller casts it and calls it directly, which
 * works only inside the same process.
 */
package com.taldefen.zain.rawi3;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handing a bound client the service itself, which runs in the same process
 */
public class ServiceBinder extends Binder
{
    private final Service service;

    public ServiceBinder(Service service)
    {
        this.service = service;
    }

    public Service getService()
    {
        return service;
    }
}
