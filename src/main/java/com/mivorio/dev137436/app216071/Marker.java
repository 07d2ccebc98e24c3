package com.mivorio.dev137436.app216071;

/**
 * This interface has no methods and is used only to tag types.
 */
public interface Marker
{
}
