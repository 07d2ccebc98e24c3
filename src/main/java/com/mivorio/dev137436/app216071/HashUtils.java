package com.mivorio.dev137436.app216071;

import java.util.Arrays;

public final class HashUtils
{
    /** Combines a seed with the hash of the array's elements (consistent with Arrays.equals). */
    public static int hash(int seed, Object[] items)
    {
        // Example: seed 1 with an empty array gives 31 * 1 + 1 = 32, and a null array gives 31.
        return 31 * seed + Arrays.hashCode(items);
    }
}
