package com.mivorio.dev137436.app216071;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: runs LaunchRunner under Robolectric (the host here) and exits. */
public final class LaunchMain
{
    /**
     * The exit status is 0 only when LaunchRunner passes. Failures are printed because runClasses
     * alone reports nothing.
     */
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(LaunchRunner.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon main thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
