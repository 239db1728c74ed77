// Stand-in for the app-side runtime's logger, which the injected code calls; the app brings the real one.
package com.fyber.fairbid.internal;

public final class Logger {

    public static boolean isEnabled() {
        return true;
    }

    public static void trace(String message, Throwable throwable) {
        System.out.println(message + ": " + throwable);
    }
}
