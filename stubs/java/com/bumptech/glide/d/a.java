// Stand-in for Glide's GlideModule under its obfuscated name d.a (com.bumptech.glide): applies
// options to the builder. The app has no image loading, so nothing else of Glide is here.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}
