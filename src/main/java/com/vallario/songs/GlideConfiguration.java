package com.vallario.songs;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Decodes images with full 32-bit colour instead of a smaller format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
