// Stand-in for the image loader's obfuscated module interface: applies options to a builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
