package com.dalrinor.westlifemp3;

/**
 * Hands out request codes for PendingIntents, each one higher than the last, so no two
 * PendingIntents made by the app share a code.
 */
public final class RequestCodes {
    private static int lastCode = 0;

    private RequestCodes() {
    }

    public static int next() {
        // The first code is 1. The count restarts with each new process.
        return ++lastCode;
    }
}
