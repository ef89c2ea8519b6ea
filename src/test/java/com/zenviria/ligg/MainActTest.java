/*
 * Checks MainAct's navigation under Robolectric without following real navigation: clicks record
 * the started intents in the shadow activity. Each intent is then built into its own activity to
 * show that its layout inflates. setUp calls TestSupport.start, so every test begins with fresh
 * singletons and a bound download service.
 */
package com.zenviria.ligg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.soulhouse.download.hdvideo.R;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.download.SettingsActivity;
import com.zenviria.ligg.dxh.notification.DownloadNotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
    }

    /**
     * The launcher's three buttons open the browser, the downloads and the settings, and each
     * screen comes up with its layout.
     */
    @Test
    public void buttonsOpenTheThreeScreens() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        ShadowActivity shadow = shadowOf(main);

        main.findViewById(R.id.vdr_main_go).performClick();
        // getNextStartedActivity gives null when nothing was started, so an empty url field must
        // start no activity.
        assertNull("an empty field opens nothing", shadow.getNextStartedActivity());
        ((EditText) main.findViewById(R.id.vdr_main_url)).setText("http://127.0.0.1:9/page.html");
        main.findViewById(R.id.vdr_main_go).performClick();
        // Each call takes the next recorded intent, so the checks read them in click order.
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(BroAct.class.getName(), browser.getComponent().getClassName());
        assertNotNull(startFrom(BroAct.class, browser).findViewById(R.id.vdr_bro_web_view));

        main.findViewById(R.id.vdr_main_downloads).performClick();
        Intent files = shadow.getNextStartedActivity();
        assertEquals(FilesAct.class.getName(), files.getComponent().getClassName());
        assertNotNull(startFrom(FilesAct.class, files).findViewById(R.id.vdr_viewpager));

        main.findViewById(R.id.vdr_main_settings).performClick();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertNotNull(startFrom(SettingsActivity.class, settings).findViewById(R.id.vdr_settings_folder_path));
    }

    /**
     * A notification click opens the downloads on the running page (true) or the finished page.
     */
    @Test
    public void notificationOpensTheMatchingPage() {
        // Builds MainAct once for each flag value; the extra alone decides which page index it
        // passes on.
        for (boolean downloading : new boolean[]{true, false}) {
            Intent intent = new Intent(TestSupport.app(), MainAct.class)
                    .putExtra(DownloadNotificationListener.intentFlag, downloading);
            MainAct main = Robolectric.buildActivity(MainAct.class, intent).setup().get();
            Intent files = shadowOf(main).getNextStartedActivity();
            // Running downloads are page 0 and finished ones page 1; the default of -1 fails the
            // check if the extra is missing.
            assertEquals(downloading ? 0 : 1, files.getIntExtra("position_viewpager", -1));
        }
    }

    private static <T extends Activity> Activity startFrom(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so the layout is in place before findViewById.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }
}
