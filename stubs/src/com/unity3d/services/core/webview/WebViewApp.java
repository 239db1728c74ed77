// Stand-in for Unity Ads' SDK: the webview app that sends the ad's events to its web view.
package com.unity3d.services.core.webview;

public class WebViewApp {

    public enum EventCategory {
        ADUNIT
    }

    public enum EventId {
        ON_SHOW
    }

    public boolean sendEvent(Enum eventCategory, Enum eventId, Object... params) {
        return params != null;
    }
}
