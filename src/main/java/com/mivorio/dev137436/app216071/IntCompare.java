/*
 * Tells whether two int values are equal by comparing them with ==.
 */
package com.mivorio.dev137436.app216071;

public final class IntCompare
{
    public static boolean isEqual(int a, int b)
    {
        return a == b;
    }
}
