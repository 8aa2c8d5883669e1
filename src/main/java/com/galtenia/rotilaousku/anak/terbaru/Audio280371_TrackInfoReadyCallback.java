package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280371_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio280371 this$0;
    final AudioItem val$item;

    Audio280371_TrackInfoReadyCallback(Audio280371 audio280371, AudioItem audioItem) {
        this.this$0 = audio280371;
        this.val$item = audioItem;
    }

    /**
     * The progress dialog is removed and old fields are cleared before new values go in. All fields
     * are set before the track info dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(Audio280371.DIALOG_TRACK_INFO_PROGRESS);
        Audio280371.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with the title and description from the item and
        // the other fields empty.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio280371.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio280371.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(Audio280371.DIALOG_TRACK_INFO);
    }
}
