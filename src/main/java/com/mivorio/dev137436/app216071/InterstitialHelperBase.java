package com.mivorio.dev137436.app216071;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;
	private Runnable pendingAction;
	private static AudioServiceReceiver stateReceiver;
	static boolean loading;
	static AudioItem currentItem;
	static boolean awaitingItem;
	static Context context;
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
				// valueOf throws on a null or unknown STATE extra, and nothing here catches that.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Paused:
					// Only the first Paused broadcast after awaitingItem is set records the
					// current item; later ones leave it unchanged.
					if (awaitingItem) {
						currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app216071.extra.CURRENT_ITEM");
						awaitingItem = false;
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	static void registerStateReceiver(Context context) {
		// A single receiver is shared by all instances; a second register call does nothing until
		// unregister clears it.
		if (stateReceiver == null) { 
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) { 
			try {
				context.unregisterReceiver(stateReceiver);
			} 
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	/**
	 * Override to indicate implementation-specific state is ready to show the ad.
	 * @return Interstitial ready to show
	 */
	protected abstract boolean isReady();

	/**
	 * Override to determine if interstitial can be shown for this activity.
	 * @param activity Activity 
	 * @return true if the Interstitial should be shown
	 */
	protected abstract boolean canShow(Activity activity);

	/**
	 * Reset to initial state and load the next interstitial ad.
	 */
	protected abstract void load();
	
	protected abstract boolean doShow(Activity activity);

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onHidden() {		
	}
	
	/**
	 * Runs the pending action if the current state asks for it on dismissal.
	 */
	@SuppressWarnings("javadoc")
	protected final void onDismissed() {
		if (getState() == ActionTiming.ON_DISMISS || getState() == ActionTiming.ON_DISMISS_OR_FAIL)
			runPendingAction();
		AdManager.onInterstitialFinished();
	}
	
	@SuppressWarnings("javadoc")
	protected final void onFailed() {
		if (getState() == ActionTiming.ON_DISMISS_OR_FAIL)
			runPendingAction();
		AdManager.onInterstitialFinished();
	}

	/**
	 * Returns one of the ActionTiming values, which decides when the pending action runs.
	 */
	protected abstract int getState();

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so the action runs at most once per show call even when
			// several triggers fire.
			pendingAction = null;
		}
	}

	/** 
	 * Shows the Interstitial for the given Activity.
	 * 
	 * @param activity The current activity to show over
	 * @param action Action to run before, after or instead of the Interstitial, depending on
	 * the current state.
	 * 
	 * @return Returns true if the Interstitial was actually displayed
	 */
	public final boolean show(Activity activity, Runnable action) {
		// Replaces any action still pending from an earlier show, which then never runs.
		pendingAction = action;

		if (getState() == ActionTiming.BEFORE_SHOW) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		
		// In BEFORE_SHOW mode the action has already run and AdManager.onInterstitialFinished has
		// already been called, so if the ad fails to show, the finished call happens twice.
		boolean showed = doShow(activity);
		// When nothing shows, the action runs now, because no dismiss or fail callback would
		// follow.
		if (!showed || getState() == ActionTiming.AFTER_SHOW) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		return showed;
	}
}
