package com.melretor.copd_congress;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: resolves the manifest's launcher entry, starts
 * it inside the app's Application as Android would, lets its background work finish and prints
 * what the screen shows. Not part of the test run; the README names its command:
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * With the web service stand-in running (see README), the start's data sync fills the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity screen = AppTestSupport.launch().get();
        // settled: no progress shown for two seconds, time for the data check and sync to run
        long[] quietSince = { System.currentTimeMillis() };
        AppTestSupport.waitFor("the screen to settle", () -> {
            if (screen.findViewById(R.id.progressBarView).getVisibility() == View.VISIBLE) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 2000;
        });
        StringBuilder shown = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
        print(screen.getWindow().getDecorView(), shown);
        System.out.println(shown);
    }

    private static void print(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(view.isClickable() ? "  [button] " : "  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
