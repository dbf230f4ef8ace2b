/*
 * Runs the app by hand under Robolectric: it asks the package manager for the launcher intent,
 * builds and sets up that activity, and prints its visible view tree to standard output. With the
 * accept property it clicks btn_two, follows the activity that click starts, advances the main
 * looper by 1.5 s and prints that screen too.
 */
package com.cf40.research.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app the way Android does, under Robolectric as the host: the manifest's launcher
 * activity (BankApplication is created first), then prints what the screen shows. With
 * -Daccept=true it taps the agreement's accept button and prints the main screen that opens.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity first = start(launch);
        // Boolean.getBoolean reads a JVM system property, so accept must be passed with -D. The
        // null check skips the tap when the launcher screen has no btn_two.
        if (Boolean.getBoolean("accept") && first.findViewById(R.id.btn_two) != null) {
            System.out.println("-- tap: " + ((TextView) first.findViewById(R.id.btn_two)).getText());
            first.findViewById(R.id.btn_two).performClick();
            // Robolectric records started activities but does not launch them, so the recorded
            // intent is built and set up by hand through start().
            Intent next = shadowOf(first).getNextStartedActivity();
            Activity main = start(next);
            // The main screen's switch from its welcome view is posted with a delay. Idling the
            // main looper for 1500 ms runs that switch before the tree is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            System.out.println("-- after the 1.5 s splash:");
            print(main.getWindow().getDecorView(), "  ");
        }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName() + " (" + RuntimeEnvironment.getApplication().getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only IDs in the app's 0x7f package are resolved to entry names. NO_ID (-1), 0 and
        // framework IDs print no name and never reach getResourceEntryName.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof WebView) {
            System.out.println(indent + "WebView " + id + ": " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        }
        // The WebView is a ViewGroup, but its internal children are not walked. Children keep the
        // parent's indent, so the output is a flat list.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
