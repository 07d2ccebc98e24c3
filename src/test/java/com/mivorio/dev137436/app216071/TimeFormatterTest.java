/*
 * Checks that a millisecond position is shown as minutes and two-digit seconds with the remainder
 * dropped: 999 gives 0:00, 607000 is 607 s and gives 10:07, and 4500000 gives 75:00 because
 * minutes never roll into hours.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
    @Test
    public void positionsShowAsMinutesAndTwoDigitSeconds()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:05", TimeFormatter.format(5000));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("10:07", TimeFormatter.format(607000));
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
