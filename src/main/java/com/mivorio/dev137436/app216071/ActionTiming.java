package com.mivorio.dev137436.app216071;

/**
 * When an interstitial's pending action runs (InterstitialHelperBase.getState()).
 */
public final class ActionTiming {

    /** Before the interstitial shows. */
    public static final int BEFORE_SHOW = 0;
    /** Right after it shows. */
    public static final int AFTER_SHOW = 1;
    /** When it is dismissed. */
    public static final int ON_DISMISS = 2;
    /** When it is dismissed or fails to load. */
    public static final int ON_DISMISS_OR_FAIL = 3;

    /**
     * Holds only constants and is never instantiated. Callers compare the values as plain ints.
     */
    private ActionTiming() {
    }
}
