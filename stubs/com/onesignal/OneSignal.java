/*
 * Stand-in for the OneSignal push SDK, which no registry here serves: only the members the app
 * calls, and starting it does nothing.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        public void init() {
        }
    }
}
