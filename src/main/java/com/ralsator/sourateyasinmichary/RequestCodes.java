package com.ralsator.sourateyasinmichary;

/**
 * Request codes for PendingIntents, a new one per call. The count starts from the clock, so a
 * new process is unlikely to reuse a code of a PendingIntent an earlier process left behind.
 */
public class RequestCodes {

    private static int nextCode = (int) (System.currentTimeMillis() & 0x3fffffff);

    private RequestCodes() {
    }

    public static synchronized int next() {
        return nextCode++;
    }
}
