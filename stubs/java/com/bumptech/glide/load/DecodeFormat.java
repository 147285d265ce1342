// Stand-in for Glide's DecodeFormat (com.bumptech.glide.load).
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
