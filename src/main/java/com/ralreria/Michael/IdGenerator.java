/*
 * A shared atomic counter that starts at 1000; each call returns the next value, 1001 first, with
 * no duplicates across threads.
 */
package com.ralreria.Michael;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
