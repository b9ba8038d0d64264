package com.ralratra.orgen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // Starts at 1 and is shared by every caller in the process.
        return lastId.incrementAndGet();
    }
}
