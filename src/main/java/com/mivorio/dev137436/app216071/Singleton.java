package com.mivorio.dev137436.app216071;

/**
 * Lazily created single instance.
 */
public final class Singleton {
	/**
	 * Private constructor.
	 */
	private Singleton() {
		// Do nothing.
	}

	/**
	 * Lazy-loading singleton holder class.
	 */
	static final class Holder {
		/**
		 * Class initialisation runs on first access to Holder, which makes creation lazy and
		 * thread-safe without locking.
		 */
		public static final Singleton instance = new Singleton();
	}
}
