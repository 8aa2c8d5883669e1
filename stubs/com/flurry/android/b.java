/*
 * Stand-in for the Flurry analytics session listener (FlurryAgentListener), under the name the
 * app's code uses. See a.java.
 */
package com.flurry.android;

public interface b {

    /** Called when a session has started. */
    void a();
}
