package com.jalriro.model.picture;

import com.jalriro.model.picture.bitmap.RefBitmap;

import de.jkeylockmanager.manager.exception.KeyLockManagerInterruptedException;
import de.jkeylockmanager.manager.exception.KeyLockManagerTimeoutException;

import java.io.IOException;

/**
 * Receives the outcome of Picture.getBitmap: the bitmap (null when there is none), or the error
 * that stopped it.
 */
public interface WithBitmap {
    void withBitmap(RefBitmap bitmap);

    void onIOException(IOException e);

    void onOutOfMemoryError(OutOfMemoryError e);

    void onLockInterrupted(KeyLockManagerInterruptedException e);

    void onLockTimeout(KeyLockManagerTimeoutException e);
}
