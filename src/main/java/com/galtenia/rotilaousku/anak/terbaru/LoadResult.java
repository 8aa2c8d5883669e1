/*
 * An immutable set of figures that MetadataTask parses from one status line, plus one shared empty
 * instance.
 */
package com.galtenia.rotilaousku.anak.terbaru;

/**
 * The figures of a SHOUTcast server's status page (/7.html).
 */
class LoadResult {

    /**
     * The single shared empty instance, so identity comparison with empty() works.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the server has a source, i.e. the stream is online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    /**
     * The parameters follow the order of the fields on the status line.
     */
    LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * No figures: the screens compare with == and then show the item alone.
     */
    static LoadResult empty() {
        // A parsed page of all zeros is a different object, so == tells "no figures" from "zero
        // listeners".
        return EMPTY;
    }

    /**
     * The song now playing, never null.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
