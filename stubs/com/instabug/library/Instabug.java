// Stand-in for the bug-report service: the app only builds a builder, so nothing is reported.
package com.instabug.library;

import android.app.Application;

import com.instabug.library.invocation.InstabugInvocationEvent;

public class Instabug {

    public static class Builder {

        public Builder(Application application, String token) {
        }

        /**
         * Events are ignored here; Instabug stores them.
         */
        public Builder setInvocationEvent(InstabugInvocationEvent... events) {
            return this;
        }
    }
}
