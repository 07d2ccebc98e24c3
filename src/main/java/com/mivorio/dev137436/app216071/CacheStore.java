package com.mivorio.dev137436.app216071;

/**
 * Interface for writing and reading from the app cache.
 */
public interface CacheStore {
	/**
	 * Callback interface for an item in the cache.
	 */
	public interface CacheCallback {
		/**
		 * Callback for an item in the cache reaching a particular state.
		 * 
		 * @param cacheKey
		 *            The key of the item being called back.
		 * @param status
		 *            The new status of the item.
		 */
		void onResult(final String cacheKey, final CacheItem.CacheState status);
	}

	/**
	 * Registers the listener for callbacks from the cache.
	 * 
	 * @param listener
	 *            The listener to receive callbacks.
	 */
	void registerListener(final CacheCallback listener);

	/**
	 * Gets a string representing the current key.
	 * 
	 * @return A string representing the current key.
	 */
	String getCurrentKey();

	/**
	 * Returns a cache item for the given key.
	 * 
	 * @param key
	 *            The key to search against.
	 * @return A cache item.
	 */
	CacheItem getItem(final String key);

	/**
	 * Sets an integer value for the given key.
	 * 
	 * @param key
	 *            The key to write to.
	 * @param value
	 *            The integer value to put into.
	 */
	void setInt(final String key, final int value);

	/**
	 * Sets an integer value and the cache state.
	 * 
	 * @param key
	 *            The key to write to.
	 * @param value
	 *            The integer value to put into.
	 * @param type
	 *            The cache state of the key.
	 */
	void setIntWithType(final String key, final int value, final CacheItem.CacheState type);

	/**
	 * Sets the cache state of a key.
	 * 
	 * @param key
	 *            The key to write to.
	 * @param type
	 *            The cache state of the key.
	 */
	void setType(final String key, final CacheItem.CacheState type);

	/**
	 * Sets a string value for the given key.
	 * 
	 * @param key
	 *            The key to write to.
	 * @param value
	 *            The string value to put into.
	 */
	void setString(final String key, final String value);

	/**
	 * Sets a boolean value for the given key.
	 * 
	 * @param key
	 *            The key to set to.
	 * @param value
	 *            The boolean value to put into.
	 */
	void setBoolean(final String key, final boolean value);

	/**
	 * Checks whether the key exists.
	 * 
	 * @param key
	 *            The key to check for.
	 * @return Whether the cache currently has data for the key.
	 */
	boolean contains(final String key);

	/**
	 * Checks whether the content is expired.
	 * 
	 * @param key
	 *            The key for which to search.
	 * @return Whether or not the cached key is expired.
	 */
	boolean isExpired(final String key);

	/**
	 * Gets the cache state of the content.
	 * 
	 * @param key
	 *            The key for which to search.
	 * @return The cache state of the content.
	 */
	CacheItem.CacheState getType(final String key);

	/**
	 * Gets the string value for a particular key.
	 * 
	 * @param key
	 *            The key to retrieve.
	 * @return The string value given that key.
	 */
	String getString(final String key);

	/**
	 * Gets the file path to a cached key.
	 * @param key The key to retrieve.
	 * @return The value of the item found.
	 */
	String getFilePath(String key);
	
	/**
	 * Gets the file that a download of a key is written to.
	 * @param key The key to retrieve the download path for.
	 * @return The path of the key's downloaded file.
	 */
	String getDownloadPath(String key);

}
