package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280457$17 implements TrackInfoCallback {
    final Audio280457 owner;
    final AudioItem item;

    Audio280457$17(Audio280457 audio280457, AudioItem audioItem) {
        this.owner = audio280457;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.playInRandomOrder();
        this.owner.trackTitle = this.item.title;
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackGenre = info.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.populatePlayer();
        this.owner.trackInfoReady = true;
        this.owner.setIsAudio();
        this.owner.showDialog(2);
    }
}
