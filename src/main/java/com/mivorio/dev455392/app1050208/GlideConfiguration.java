package com.mivorio.dev455392.app1050208;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Asks for ARGB_8888 decoding, trading memory for colour depth and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
