// Stand-in for the app-side runtime's interceptors, which the injected code calls; the app brings the real ones.
// Each interceptor records every call it receives, so a run or a test can read what was captured, and prints it.
package com.fyber.fairbid.adtransparency.interceptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Interceptor {

    public final List<List<Object>> calls = new ArrayList<List<Object>>();

    protected void record(String method, Object... arguments) {
        calls.add(Arrays.asList(arguments));
        System.out.println(getClass().getSimpleName() + "." + method + Arrays.deepToString(arguments));
    }

    /** The JavaScript bridge that the ironSource controller's WebView gets. */
    public static class LoadListener {
    }
}
