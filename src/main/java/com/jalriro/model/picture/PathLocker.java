/*
 * Runs a block while holding a lock keyed by a file's path, so work on one path is serialized
 * across threads while different paths proceed independently. Failures inside the block and lock
 * failures go to the optional WithBitmap callbacks; with a null callback they are dropped.
 */
package com.jalriro.model.picture;

import androidx.annotation.Nullable;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;
import de.jkeylockmanager.manager.exception.KeyLockManagerInterruptedException;
import de.jkeylockmanager.manager.exception.KeyLockManagerTimeoutException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PathLocker {

    public interface WithLock {
        void withLock() throws IOException, OutOfMemoryError;
    }

    KeyLockManager manager;

    public PathLocker() {
        // Waiting for a path's lock gives up after 60 seconds, reported through onLockTimeout.
        manager = KeyLockManagers.newLock(60, TimeUnit.SECONDS);
    }

    public void execute(File file, @Nullable WithBitmap bitmap, WithLock withLock) {
        try {
            manager.executeLocked(file.getPath(), () -> {
                try {
                    withLock.withLock();
                } catch (IOException e) {
                    if (bitmap != null) {
                        bitmap.onIOException(e);
                    }
                } catch (OutOfMemoryError e) {
                    if (bitmap != null) {
                        bitmap.onOutOfMemoryError(e);
                    }
                }
            });
        } catch (KeyLockManagerInterruptedException e) {
            if (bitmap != null) {
                bitmap.onLockInterrupted(e);
            }
        } catch (KeyLockManagerTimeoutException e) {
            if (bitmap != null) {
                bitmap.onLockTimeout(e);
            }
        }
    }
}
