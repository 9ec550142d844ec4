/*
 * Robolectric tests of the launcher activity against BackendServer, which setUp starts before each
 * test; later starts reuse the server that is already running. Both tests go through
 * launchToLogin, which sets up AppsBuilderMain and waits until the login view shows and a numeric
 * appsbuilderid has been stored. The first test then drives login, the news question and the promo
 * popup until a beacon is stored. The second refuses the login, then checks a launch that comes
 * from a push message.
 */
package com.torverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torverel.AppsBuilderApplication.ABMode;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.start(RuntimeEnvironment.getApplication().getString(R.string.baseurl));
    }

    static AppsBuilderMain launchToLogin() throws Exception {

        final AppsBuilderMain main = Robolectric.setupActivity(AppsBuilderMain.class);
        AppsBuilderApplicationTest.waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                // The id must be all digits, because BackendServer's device route replies with a
                // counter such as "1". An empty id does not match \\d+, so this wait also covers
                // the device registration.
                return main.findViewById(R.id.login) != null && AppsBuilderApplication.getAppsBuilderId(main).matches("\\d+");
            }
        });
        return main;
    }

    @Test
    public void launchRunsTheStartOfAppOne() throws Exception {

        final AppsBuilderMain main = launchToLogin();
        assertEquals(ABMode.RELEASE, main.mode);
        assertEquals(1, AppsBuilderApplication.getAppId());

        AppsBuilderApplicationTest.logIn(main, "welcome");
        AppsBuilderApplicationTest.waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return ((TextView) main.findViewById(R.id.message)).getText().toString().equals("Get our news by email");
            }
        });

        main.findViewById(R.id.no).performClick();
        AppsBuilderApplicationTest.waitFor(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return main.findViewById(R.id.promopopupContainer) != null;
            }
        });

        // The button is looked up inside promopopupContainer, so the mbButton in that popup is
        // clicked and not another view with the same id. After the click, exactly one beacon row
        // is expected in the database.
        main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        assertEquals(1, new DBBeaconsAdapter(main).open().getAllBeacons().getCount());
    }

    @Test
    public void refusedLoginFinishesAndPushSkipsTheDownload() throws Exception {

        final AppsBuilderMain main = launchToLogin();
        main.findViewById(R.id.no).performClick();
        assertTrue(main.isFinishing());

        final AppsBuilderMain push = Robolectric.buildActivity(AppsBuilderMain.class, new Intent(main, AppsBuilderMain.class)
                .putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale starts now")).setup().get();
        // The preferences are cleared just after setup, and the sleep and idle below give the flow
        // time to run. The isEmpty check at the end then shows that nothing was written to them in
        // that time.
        push.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().clear().commit();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertEquals(ABMode.PUSH, push.mode);
        assertEquals("Sale starts now", ((TextView) push.findViewById(R.id.mbMessage)).getText().toString());
        assertTrue(push.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getAll().isEmpty());
    }
}
