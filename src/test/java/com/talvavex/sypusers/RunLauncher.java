package com.talvavex.sypusers;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: runs LauncherScenario (the app from its launcher, under Robolectric) outside surefire. */
public final class RunLauncher {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LauncherScenario.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
