/*
 * Adds no members to Cancellable; it only tags a cancellable type as a task.
 */
package com.mivorio.dev137436.app216071;

public interface CancellableTask extends Cancellable  {
}
