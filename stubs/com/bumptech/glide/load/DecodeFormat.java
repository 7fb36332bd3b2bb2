// Stand-in for the image loader's decode formats.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
