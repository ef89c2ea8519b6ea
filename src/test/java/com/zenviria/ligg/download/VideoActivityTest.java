/*
 * Tests VideoActivity under Robolectric. It is driven through its buttons and through the
 * completion listener of the platform VideoView inside the player view. setUp writes three small
 * files and saves a DownloadEntity for each. Each test opens the activity with a list index in the
 * intent, then checks the played path, the playing state, toasts, the repeat icon, the stored
 * repeat mode, the info dialog and the requested orientation. The shared paths array links each
 * list index to its file, so every assertion expects the activity's list to follow the save order.
 */
package com.zenviria.ligg.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ImageView;

import com.soulhouse.download.hdvideo.R;
import com.zenviria.ligg.TestSupport;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import tcking.github.com.giraffeplayer2.VideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Filled by setUp so that paths[i] is the file saved with id 100 + i, and compared with the
     * path the display's shadow recorded.
     */
    private final String[] paths = new String[3];

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        // Three finished downloads of 10, 20 and 30 bytes.
        for (int i = 0; i < 3; i++) {
            File file = new File(TestSupport.app().getFilesDir(), "clip" + i + ".mp4");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[10 * (i + 1)]);
            }
            paths[i] = file.getPath();
            // The fifth argument is the size as text ("10", "20", "30"), which the info dialog
            // later shows for clip0 as "10 B".
            DownloadDatabase.getInstance(TestSupport.app()).save(new DownloadEntity(100 + i,
                    "http://127.0.0.1:9/clip" + i + ".mp4", paths[i], "clip" + i + ".mp4",
                    String.valueOf(10 * (i + 1)), "http://127.0.0.1:9/page.html"));
        }
    }

    /**
     * Opens the second video with its title, steps next / next (toast) / previous, cycles the
     * repeat mode through its four icons, shows the info dialog and locks and restores the
     * orientation; without the extra the first video opens.
     */
    @Test
    public void playsStepsAndControls() throws Exception {
        VideoActivity act = open(1);
        assertPlaying(act, 1);
        assertEquals("clip1.mp4", title(act));

        tap(act, R.id.vdr_btn_next);
        assertPlaying(act, 2);
        assertEquals("clip2.mp4", title(act));
        tap(act, R.id.vdr_btn_next);
        // In the default mode, next at the last entry does not wrap; it only toasts and keeps
        // playing index 2.
        assertEquals("There is no next video", ShadowToast.getTextOfLatestToast());
        assertPlaying(act, 2);
        tap(act, R.id.vdr_btn_previous);
        // Two steps back from index 2 pass through 1 to reach 0.
        tap(act, R.id.vdr_btn_previous);
        assertPlaying(act, 0);
        tap(act, R.id.vdr_btn_previous);
        assertEquals("There is no previous video", ShadowToast.getTextOfLatestToast());
        assertPlaying(act, 0);

        // After each tap k (from 0), the stored mode is (k + 1) % 4, so icons[k] is the icon of
        // mode k + 1: 1 shuffle, 2 repeat, 3 loop, then 0 order again.
        int[] icons = {R.drawable.ic_repeat_shuffle, R.drawable.ic_repeat_repeat,
                R.drawable.ic_repeat_loop, R.drawable.ic_repeat_order};
        assertEquals(R.drawable.ic_repeat_order, repeatIcon(act));
        for (int mode = 0; mode < 4; mode++) {
            tap(act, R.id.vdr_btn_repeat);
            assertEquals(icons[mode], repeatIcon(act));
            assertEquals((mode + 1) % 4, new AppConfig(TestSupport.app()).getRepeatMode());
        }

        // Index 0 is playing here, so the dialog must describe clip0: its name, its path and its
        // 10 bytes as "10 B".
        tap(act, R.id.vdr_btn_info);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("clip0.mp4") && info.contains(paths[0]) && info.contains("10 B"));

        // The first rotate tap locks portrait; the second must give back exactly this earlier
        // value, not a fixed one.
        int free = act.getRequestedOrientation();
        tap(act, R.id.vdr_btn_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        tap(act, R.id.vdr_btn_rotate);
        assertEquals(free, act.getRequestedOrientation());

        // Built without the extra, so the activity falls back to index 0.
        VideoActivity first = Robolectric.buildActivity(VideoActivity.class).setup().get();
        assertPlaying(first, 0);
    }

    /**
     * At the end of a video: order plays the next and closes after the last, repeat plays the
     * same one again, loop wraps to the first, shuffle reaches every entry; the stored mode's icon
     * shows on opening.
     */
    @Test
    public void endOfVideoFollowsRepeatMode() throws Exception {
        VideoActivity order = open(1);
        // In order mode, the end of index 1 starts index 2, and the end of the last one finishes
        // the activity.
        end(order);
        assertPlaying(order, 2);
        end(order);
        assertTrue("order closes after the last", order.isFinishing());

        // The mode must be stored before open, because the icon is checked right after opening.
        setMode(2);
        VideoActivity repeat = open(2);
        assertEquals(R.drawable.ic_repeat_repeat, repeatIcon(repeat));
        end(repeat);
        assertPlaying(repeat, 2);
        assertFalse(repeat.isFinishing());

        setMode(3);
        VideoActivity loop = open(2);
        assertEquals(R.drawable.ic_repeat_loop, repeatIcon(loop));
        // In loop mode, the end of the last entry (2) wraps to 0, and the next end moves on to 1.
        end(loop);
        assertPlaying(loop, 0);
        end(loop);
        assertPlaying(loop, 1);

        setMode(1);
        VideoActivity shuffle = open(1);
        assertEquals(R.drawable.ic_repeat_shuffle, repeatIcon(shuffle));
        Set<String> played = new HashSet<>();
        // If every pick were uniform over the three entries, 60 picks would miss one of them with
        // a chance of about 3·(2/3)^60, under 1e-10.
        for (int n = 0; n < 60; n++) {
            end(shuffle);
            assertTrue(display(shuffle).isPlaying());
            played.add(shadowOf(display(shuffle)).getVideoPath());
        }
        assertEquals(3, played.size());
        assertFalse(shuffle.isFinishing());
    }

    /**
     * A rotation lock outlives the change of video: after the next video starts, the next rotate
     * tap still restores the orientation the screen had before the lock.
     */
    @Test
    public void rotateLockOutlivesNextVideo() throws Exception {
        VideoActivity act = open(0);
        int free = act.getRequestedOrientation();
        tap(act, R.id.vdr_btn_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        end(act);
        assertPlaying(act, 1);
        tap(act, R.id.vdr_btn_rotate);
        assertEquals(free, act.getRequestedOrientation());
    }

    /**
     * The extra "this_is_cur_video" carries the list index; setup() runs the activity through
     * create, start and resume before it is returned.
     */
    private VideoActivity open(int index) {
        Intent intent = new Intent(TestSupport.app(), VideoActivity.class)
                .putExtra("this_is_cur_video", index);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    /**
     * Writes through a fresh AppConfig; the activity reads the mode when it opens.
     */
    private static void setMode(int mode) {
        new AppConfig(TestSupport.app()).setRepeatMode(mode);
    }

    private static void tap(VideoActivity act, int id) {
        act.findViewById(id).performClick();
    }

    /**
     * The platform VideoView is child 0 of the player view; its Robolectric shadow keeps the path,
     * the playing state and the completion listener.
     */
    private static android.widget.VideoView display(VideoActivity act) {
        return (android.widget.VideoView) ((VideoView) act.findViewById(R.id.vdr_video_view)).getChildAt(0);
    }

    /** The video plays to its end: the display stops, then reports the completion. */
    private static void end(VideoActivity act) {
        // Pausing first means isPlaying is false until the activity itself restarts playback, so a
        // later assertPlaying proves the restart happened.
        display(act).pause();
        // The listener is called with a null player, so the activity's handler must not use its
        // argument.
        shadowOf(display(act)).getOnCompletionListener().onCompletion(null);
    }

    private void assertPlaying(VideoActivity act, int index) {
        assertEquals(paths[index], shadowOf(display(act)).getVideoPath());
        assertTrue("playing", display(act).isPlaying());
    }

    /**
     * getCreatedFromResId gives the drawable resource the button's image was loaded from, so icons
     * compare as resource ids.
     */
    private static int repeatIcon(VideoActivity act) {
        ImageView button = (ImageView) act.findViewById(R.id.vdr_btn_repeat);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The title the activity set on the player (the stand-in keeps it without a getter). */
    private static String title(VideoActivity act) throws Exception {
        Object info = ((VideoView) act.findViewById(R.id.vdr_video_view)).getVideoInfo();
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails the
        // test.
        Field field = info.getClass().getDeclaredField("title");
        field.setAccessible(true);
        return (String) field.get(info);
    }
}
