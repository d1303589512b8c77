package com.norneNix.almunchedhamoodalkhder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for the app's PendingIntents. PendingIntents that differ only in their extras are
 * taken for the same one, so each gets a code of its own.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
