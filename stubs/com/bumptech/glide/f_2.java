// Stand-in for the image loader's obfuscated builder: holds the decode format it is given.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
