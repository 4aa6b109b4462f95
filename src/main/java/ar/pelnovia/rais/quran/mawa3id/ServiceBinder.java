/*
 * Holds one final service reference set in the constructor and returns it unchanged from
 * getService, whatever type T is.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.os.Binder;

/**
 * What onBind returns: a client in the same process gets the service itself from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
