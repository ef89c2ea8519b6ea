/*
 * Tests FolderActivity, the download-folder chooser, under Robolectric: its tree of storage roots
 * and folders, its buttons, and how the chosen folder reaches Settings and new downloads. setUp
 * builds visible folders (Movies/Clips/Old/Deep, Music), hidden ones (.thumbs, .hidden) and two
 * files under external storage, so the tests can check what the tree leaves out. The helpers walk
 * the view tree below vdr_container and collect the visible node labels in order. A tap climbs to
 * the view that holds the click listener, then idles the main looper so posted tree changes show.
 * The chosen folder passes between activities only through AppConfig.
 */
package com.zenviria.ligg.download.folr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soulhouse.download.hdvideo.R;
import com.zenviria.ligg.MainAct;
import com.zenviria.ligg.TestSupport;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.constants.DefaultFolderPaths;
import com.zenviria.ligg.download.SettingsActivity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {

    private File ext;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        ext = Environment.getExternalStorageDirectory();
        for (String dir : new String[]{"Movies/Clips/Old/Deep", "Movies/.thumbs", "Music", ".hidden/Inside"}) {
            // mkdirs returns false when a folder already exists, so this also proves each test
            // starts from empty storage.
            assertTrue(new File(ext, dir).mkdirs());
        }
        assertTrue(new File(ext, "notes.txt").createNewFile());
        assertTrue(new File(ext, "Movies/a.mp4").createNewFile());
    }

    /**
     * The job: Settings shows the default folder, its row opens the chooser, a tapped folder is
     * saved by OK, Settings shows it on return and a new download lands in it.
     */
    @Test
    public void chosenFolderIsSavedAndUsedForDownloads() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.findViewById(R.id.vdr_main_settings).performClick();
        // The Settings screen is built from the intent MainAct fired when its settings button was
        // clicked.
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TextView shown = settings.get().findViewById(R.id.vdr_settings_folder_path);
        assertEquals(DefaultFolderPaths.defaultFolder, shown.getText().toString());

        settings.get().findViewById(R.id.vdr_settings_folder_row).performClick();
        Intent open = shadowOf(settings.get()).getNextStartedActivity();
        FolderActivity folders = Robolectric.buildActivity(FolderActivity.class, open).setup().get();
        // Roots start collapsed; Music only becomes a node after Internal storage is expanded.
        tap(node(folders, "Internal storage"));
        tap(node(folders, "Music"));
        String music = new File(ext, "Music").getPath();
        assertEquals(music, text(folders, R.id.vdr_status_bar));
        folders.findViewById(R.id.vdr_btn_ok_folder).performClick();
        assertTrue(folders.isFinishing());

        // The same TextView must show Music after pause and resume, so Settings reads the folder
        // again when it is resumed.
        settings.pause().resume();
        assertEquals(music, shown.getText().toString());
        DownloadRegistry.DownloadItem item = new DownloadRegistry.DownloadItem();
        item.url = "http://127.0.0.1:9/v.mp4";
        item.name = "clip";
        item.extension = "mp4";
        // The new entity's path is the saved folder joined with name + "." + extension:
        // Music/clip.mp4.
        String path = DownloadManager.getInstance().createEntity(item, config()).getPath();
        assertEquals(new File(music, "clip.mp4").getPath(), path);
    }

    /**
     * The tree: the roots with their free space (SD card only when one is known, no delete on
     * them), non-hidden folders (no files) three levels down, add (a tap on the new row changes
     * nothing) and delete, and the expanded nodes after a restart of the screen.
     */
    @Test
    public void treeShowsVisibleFoldersAndKeepsItsState() {
        File card = new File(ext.getParentFile(), "card");
        assertTrue(new File(card, "files").mkdirs());
        // Robolectric's StatFs uses 4096-byte blocks: 3,000,000 available blocks are
        // 12,288,000,000 bytes, shown as 11.4 GB in 1024-based units; the card's single block
        // shows as 4 kB.
        ShadowStatFs.registerStats(ext, 4_000_000, 3_000_000, 3_000_000);
        ShadowStatFs.registerStats(card, 10, 1, 1);
        // Built before sdCardPath is set, so only the internal root is listed.
        FolderActivity plain = Robolectric.buildActivity(FolderActivity.class).setup().get();
        assertEquals(Arrays.asList("Internal storage"), labels(plain));
        assertEquals("Internal storage (11.4 GB available )", node(plain, "Internal").getText().toString());

        // A static field read when the activity is created, so it must be set before the next
        // build.
        CommonUtil.sdCardPath = new File(card, "files").getPath();
        ActivityController<FolderActivity> controller = Robolectric.buildActivity(FolderActivity.class).setup();
        FolderActivity a = controller.get();
        assertEquals("SD card (4 kB available )", node(a, "SD card").getText().toString());
        // Root rows hide their delete button.
        assertEquals(View.GONE, button(node(a, "SD card"), R.id.vdr_btn_delete).getVisibility());
        tap(node(a, "SD card"));
        assertEquals(CommonUtil.sdCardPath, text(a, R.id.vdr_status_bar));

        tap(node(a, "Internal storage"));
        tap(node(a, "Movies"));
        tap(node(a, "Clips"));
        tap(node(a, "Old"));
        // Deep, a fourth level below the root, stays out even after Old is tapped; .thumbs,
        // .hidden, notes.txt and a.mp4 never appear; the children of Movies come before Music.
        assertEquals(Arrays.asList("Internal storage", "Movies", "Clips", "Old", "Music", "SD card"), labels(a));
        assertEquals(View.GONE, button(node(a, "Internal"), R.id.vdr_btn_delete).getVisibility());

        button(node(a, "Clips"), R.id.vdr_btn_addFolder).performClick();
        button(node(a, "Music"), R.id.vdr_btn_delete).performClick();
        // Add and delete only show after the looper runs: the new row follows Old under Clips, and
        // Music is gone.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Internal storage", "Movies", "Clips", "Old", "New Folder", "SD card"), labels(a));
        String shown = text(a, R.id.vdr_status_bar);
        tap(node(a, "New Folder"));
        // Tapping the new row leaves the selected path unchanged.
        assertEquals(shown, text(a, R.id.vdr_status_bar));
        button(node(a, "New Folder"), R.id.vdr_btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Internal storage", "Movies", "Clips", "Old", "SD card"), labels(a));

        // recreate builds a new activity; the same nodes come back expanded.
        controller.recreate();
        assertEquals(Arrays.asList("Internal storage", "Movies", "Clips", "Old", "Music", "SD card"),
                labels(controller.get()));
    }

    /**
     * OK is enabled only for a folder other than the saved one; Default saves the default folder,
     * back saves nothing.
     */
    @Test
    public void okOnlyForAnotherFolderAndDefaultAndBack() {
        String music = new File(ext, "Music").getPath();
        // With Music saved, OK starts disabled and becomes enabled for Movies. Choosing Music
        // again disables it.
        config().setDownloadFolder(music);
        FolderActivity a = Robolectric.buildActivity(FolderActivity.class).setup().get();
        View ok = a.findViewById(R.id.vdr_btn_ok_folder);
        assertFalse(ok.isEnabled());
        tap(node(a, "Internal storage"));
        tap(node(a, "Movies"));
        assertTrue(ok.isEnabled());
        tap(node(a, "Music"));
        assertEquals(music, text(a, R.id.vdr_status_bar));
        assertFalse(ok.isEnabled());

        a = Robolectric.buildActivity(FolderActivity.class).setup().get();
        // Back finishes the activity, and the saved folder is still Music.
        a.findViewById(R.id.vdr_image_back_folder).performClick();
        assertTrue(a.isFinishing());
        assertEquals(music, config().getDownloadFolder());

        a = Robolectric.buildActivity(FolderActivity.class).setup().get();
        a.findViewById(R.id.vdr_btn_defaul_folder).performClick();
        assertTrue(a.isFinishing());
        assertEquals(DefaultFolderPaths.defaultFolder, config().getDownloadFolder());
    }

    /**
     * A fresh AppConfig on each call reads the values stored at that moment.
     */
    private static AppConfig config() {
        return new AppConfig(TestSupport.app());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The add and delete buttons are siblings of the label inside its row.
     */
    private static View button(TextView label, int id) {
        return ((View) label.getParent()).findViewById(id);
    }

    /** The shown node labels in tree order, each cut before its free-space suffix. */
    private static List<String> labels(Activity activity) {
        List<String> out = new ArrayList<>();
        for (TextView view : nodes(activity.findViewById(R.id.vdr_container), new ArrayList<>())) {
            // Cuts from " (" onward, so "Internal storage (11.4 GB available )" becomes "Internal
            // storage".
            out.add(view.getText().toString().replaceAll(" \\(.*", ""));
        }
        return out;
    }

    /**
     * Depth-first in child order. The children of a group that is not visible are skipped, so
     * collapsed folders are not counted. A label is collected by its id, whatever its own
     * visibility.
     */
    private static List<TextView> nodes(View view, List<TextView> out) {
        if (view.getId() == R.id.vdr_node_value) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                nodes(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Returns the first label whose text starts with prefix, so "Internal" matches the full root
     * text with its free-space suffix.
     */
    private static TextView node(Activity activity, String prefix) {
        for (TextView view : nodes(activity.findViewById(R.id.vdr_container), new ArrayList<>())) {
            if (view.getText().toString().startsWith(prefix)) {
                return view;
            }
        }
        throw new AssertionError("no node " + prefix + " in " + labels(activity));
    }

    /** Clicks the node's view (atv listens on the wrapper above the row) and runs the looper. */
    private static void tap(TextView label) {
        View view = label;
        // If no ancestor has a listener, the climb reaches a parent that is not a View, and the
        // cast throws ClassCastException.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the expand, collapse or select work the click posted, before the test reads the
        // tree.
        ShadowLooper.idleMainLooper();
    }
}
