/*
 * Abstract ContentProvider base that keeps a Boolean flag separately for each calling thread.
 */
package com.mivorio.dev137436.app216071;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
