/*
 * Starts the Backend and asks the package manager for this package's launch intent. It builds the
 * activity that intent names through Robolectric, idles the main looper so posted work runs, and
 * prints that activity's view tree to standard output.
 */
package com.talvavex.sypusers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend replacement, opens the app's launcher activity and prints its screen. Not a
 * *Test: surefire skips it; RunLauncher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScenario {
    @Test
    public void launch() throws Exception {
        backend.Backend.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // Null here if the package declares no launcher activity, and the next line then throws.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        System.out.println("launcher activity = " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> ac = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(ac, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dump(a.getWindow().getDecorView(), "");
    }

    private static void dump(View v, String indent) {
        // Views without an id have a non-positive id and print no #name.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Each line reads like TextView #name "text", plus (hidden) when the view is not VISIBLE.
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children print two spaces deeper than their parent.
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
