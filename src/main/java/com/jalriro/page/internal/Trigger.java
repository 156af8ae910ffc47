package com.jalriro.page.internal;

/**
 * Something that reports an event and its arguments back to the JS.
 */
public interface Trigger {
    void trigger(Object... args);
}
