package com.mivorio.dev137436.app216071;

/**
 * The largest bitmap size hardware accelerated drawing accepts, as measured by
 * MaxTextureSizeLinearLayout (0 until measured).
 */
public final class TextureLimits
{
    /**
     * Plain statics with no locking. Both start at 0 again in a new process.
     */
    public static int maxWidth;
    public static int maxHeight;
}
