package com.galtenia.rotilaousku.anak.terbaru;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefers full ARGB_8888 bitmaps when decoding, which use more memory per image.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
