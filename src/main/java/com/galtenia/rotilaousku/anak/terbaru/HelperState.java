/*
 * Int constants, from IDLE 0 to SHOWING 3; the private constructor keeps the class from being
 * instantiated.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * The states of an interstitial ad that InterstitialHelperBase reads through getState().
 */
final class HelperState {

    static final int IDLE = 0;
    static final int LOADING = 1;
    static final int LOADED = 2;
    static final int SHOWING = 3;

    private HelperState() {
    }
}
