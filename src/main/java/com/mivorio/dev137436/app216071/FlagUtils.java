/*
 * Tests whether bit value 8 is set in an int. For example, 12 gives true and 4 gives false.
 */
package com.mivorio.dev137436.app216071;

public final class FlagUtils
{
    public static boolean hasFlag(int flag)
    {
        return (flag & 8) != 0;
    }
}
