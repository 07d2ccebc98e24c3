package com.mivorio.dev137436.app216071;

import android.app.Activity;

/**
 * Where a promotional banner (AnimatedBanner) sits, and whether it may animate.
 */
public final class Promo {

    private Promo() {
    }

    /** The edge the banner is shown at; it slides out over that edge. */
    public static final class PromoPosition {
        /**
         * Positions are plain ints rather than an enum.
         */
        public static final int TOP = 0;
        public static final int BOTTOM = 1;

        private PromoPosition() {
        }
    }

    public static final class PromoPolicy {

        private PromoPolicy() {
        }

        /** The banner animates only on a screen that is still in use. */
        public static boolean isAllowed(Activity activity) {
            // A null activity is never allowed; a finishing one is leaving the screen.
            return activity != null && !activity.isFinishing();
        }
    }
}
