package adnetwork;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad network behind AdManager (the first commit does not name it, and ad services
 * are not rebuilt): it never fills an ad.
 */
public final class AdNetwork {

    private AdNetwork() {
    }

    /** A banner view to show, or null when no ad is filled (always, here). */
    public static View requestBanner(Context context) {
        return null;
    }
}
