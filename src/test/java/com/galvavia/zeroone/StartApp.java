/*
 * Prints what a user sees at launch. With the StubServer rule's server running, it asks the
 * package manager for the app's own launcher intent, builds the activity that intent names through
 * Robolectric's full setup, and walks the window's view tree printing each visible, non-empty
 * text. Which screen appears depends only on the manifest's launcher entry.
 */
package com.galvavia.zeroone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the server stand-in, then App and the launcher activity
 * through its launcher intent, and prints the texts of the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public StubServer server = new StubServer();

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent launcher) {
        try {
            // Class.forName turns the launcher component's class name into a class Robolectric can
            // build; an unknown name becomes an IllegalStateException, so the run fails at once.
            return (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts inside a hidden
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
