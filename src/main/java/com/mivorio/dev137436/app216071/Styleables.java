package com.mivorio.dev137436.app216071;

/**
 * The styleable attribute arrays the custom views read, declared in res/values/attrs.xml.
 */
public final class Styleables
{
    /**
     * These are aliases of the generated R.styleable arrays, so each view indexes them exactly as
     * R does.
     */
    public static final class Styleable
    {
        /** Index 0: the scrim drawable; shared by the three ScrimInsets layouts. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        /** Index 0: the fade duration in ms. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** Index 0: the tint colour or colour state list. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
