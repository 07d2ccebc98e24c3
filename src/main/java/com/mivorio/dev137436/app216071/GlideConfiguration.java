package com.mivorio.dev137436.app216071;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
    	// Decodes images as ARGB_8888 for full colour and alpha, at four bytes per pixel.
    	builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
