/*
 * Reports a task's boolean outcome and, separately, that it has finished.
 */
package com.mivorio.dev137436.app216071;

public interface Callback
{
    void onResult(boolean success);
    void onComplete();
}
