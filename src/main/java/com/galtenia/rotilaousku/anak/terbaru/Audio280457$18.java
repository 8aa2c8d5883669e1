package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280457$18 implements Runnable {
    final Audio280457 owner;
    final AudioItem item;

    Audio280457$18(Audio280457 audio280457, AudioItem audioItem) {
        this.owner = audio280457;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.playInRandomOrder();
        this.owner.setIsAudio();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.path;
        this.owner.populatePlayer();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
