/*
 * With a single constant, valueOf accepts only the stored name STREAM.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * How a track is played; stored by name in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerMode {
    STREAM
}
