/*
 * Starts BackendServer, sets up the launcher activity and idles until the login view shows and an
 * appsbuilderid is stored. It then prints the mode, the server, the app id, the appsbuilderid and
 * every visible text in the window. Nothing is asserted and idleUntil's result is not checked, so
 * the printout runs even when the wait times out.
 */
package com.torverel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher under Robolectric against BackendServer, until the flow waits for the user
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {

        BackendServer.start(RuntimeEnvironment.getApplication().getString(R.string.baseurl));
        final AppsBuilderMain main = Robolectric.setupActivity(AppsBuilderMain.class);

        idleUntil(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return main.findViewById(R.id.login) != null && AppsBuilderApplication.getAppsBuilderId(main).length() > 0;
            }
        });

        System.out.println("mode: " + main.mode);
        System.out.println("server: " + ((AppsBuilderApplication) main.getApplication()).getServer());
        System.out.println("app id: " + AppsBuilderApplication.getAppId());
        System.out.println("appsbuilderid: " + AppsBuilderApplication.getAppsBuilderId(main));
        printTexts(main.getWindow().getDecorView());
    }

    /**
     * Runs the main looper until done, with short sleeps for the replies, 10 seconds at most
     */
    static boolean idleUntil(final Callable<Boolean> done) throws Exception {

        // Each round idles the main looper for 50 ms, checks done, then sleeps 50 ms of real time
        // so background replies can arrive. 200 rounds of 50 ms sleep give the 10 seconds. A
        // condition met in the first round returns before any sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static void printTexts(final View view) {

        // Visits the view tree depth first, and Buttons and EditTexts count here because they are
        // TextViews too. isShown also checks the ancestors, so texts under a hidden group are
        // skipped even though the group's children are still visited.
        if (view instanceof TextView && view.isShown()) {
            final TextView text = (TextView) view;
            // An empty text prints the hint in brackets instead, or [null] when there is no hint
            // either.
            System.out.println("screen: " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
