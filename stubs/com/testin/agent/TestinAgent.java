// Stand-in for Testin's crash-report agent (com.testin.agent): no report service is reachable, so nothing is sent.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {

    public static void init(Context context) {
    }

    public static void setLocalDebug(boolean localDebug) {
    }
}
