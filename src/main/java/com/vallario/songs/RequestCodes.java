package com.vallario.songs;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no other PendingIntent of the app uses. */
public class RequestCodes {
    /**
     * Codes from next() start at 1001, and the atomic counter keeps concurrent callers from
     * getting the same one.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
