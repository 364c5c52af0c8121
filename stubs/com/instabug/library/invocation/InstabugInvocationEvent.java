// Stand-in for the bug-report service's ways to open a report.
package com.instabug.library.invocation;

/**
 * Only SHAKE here; the library has more, such as FLOATING_BUTTON.
 */
public enum InstabugInvocationEvent {
    SHAKE
}
