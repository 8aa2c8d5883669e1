package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280371_TrackInfoFallbackRunnable implements Runnable {
    final Audio280371 this$0;
    final AudioItem val$item;

    Audio280371_TrackInfoFallbackRunnable(Audio280371 audio280371, AudioItem audioItem) {
        this.this$0 = audio280371;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audio280371.DIALOG_TRACK_INFO_PROGRESS);
        Audio280371.clearTrackInfo(this.this$0);
        Audio280371.prepareTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio280371.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(Audio280371.DIALOG_TRACK_INFO);
    }
}
