// Stand-in for Glide's GlideBuilder under its obfuscated name f_2 (com.bumptech.glide): the
// options a module sets; g is the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
