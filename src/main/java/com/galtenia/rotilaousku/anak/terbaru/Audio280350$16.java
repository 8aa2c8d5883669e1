package com.galtenia.rotilaousku.anak.terbaru;

final class Audio280350$16 implements ResultLoader.LoadCallback
{
    final Audio280350 owner;
    final AudioItem item;

    Audio280350$16(Audio280350 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        Audio280350.access$3100(owner, item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 keep the message, as the owner's lastHtml. Every other code is
        // ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastHtml = message;
                break;
            default:
                break;
        }
    }
}
