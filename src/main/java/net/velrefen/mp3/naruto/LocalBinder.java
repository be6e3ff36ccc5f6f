package net.velrefen.mp3.naruto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound from this process: the client takes the service from the reference.
 */
class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; the client must expect get() to return
     * null.
     */
    final WeakReference<T> reference;

    LocalBinder(T service) {
        this.reference = new WeakReference<>(service);
    }
}
