// Stand-in for the Adjust attribution SDK (an ad service, not rebuilt): a tracked event is only logged.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event.eventToken + " revenue " + event.revenue + " " + event.currency);
    }
}
