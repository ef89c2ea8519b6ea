/*
 * Robolectric tests of the download sheet and the quality list that the browser screen opens, with
 * real downloads from a local HTTP server. setUp points AppConfig's download folder at a fresh
 * temporary folder and serves three bodies of 3000, 5000 and 700 bytes. Each test fills the static
 * DownloadRegistry.items through add, opens the sheet with the browser's button and clicks its
 * views. It then waits for entities to leave DownloadManager's entities list and reach the
 * database's list. tearDown stops downloads before it stops the server, so no transfer is cut off
 * from under a callback.
 */
package com.zenviria.ligg.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.soulhouse.download.hdvideo.R;
import com.sun.net.httpserver.HttpServer;
import com.zenviria.ligg.TestSupport;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadSheetTest {

    /**
     * The quality list's size text for an item that is already added; tests check both that a row
     * shows it and that a row does not.
     */
    private static final String ALREADY = "Already in the download list";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Both lists are fetched once in setUp and later only read through these fields, so the waits
     * below see downloads start and finish only as these same list objects change.
     */
    private List<DownloadEntity> running;
    private List<DownloadEntity> stored;

    @Before
    public void setUp() throws Exception {
        // Must run first, because every later line reaches the application through
        // TestSupport.app().
        TestSupport.start();
        // Each test gets a new empty folder from the rule, so file parents and lengths can be
        // checked against it exactly.
        new AppConfig(TestSupport.app()).setDownloadFolder(folder.getRoot().getPath());
        // The arguments come in triples of path, content type and body; these body lengths are the
        // numbers the file-length assertions expect.
        server = TestSupport.serve("/a.mp4", "video/mp4", new byte[3000], "/b.mp4", "video/mp4", new byte[5000],
                "/c.mp4", "video/mp4", new byte[700]);
        running = DownloadManager.getInstance().entities;
        stored = DownloadDatabase.getInstance(TestSupport.app()).getEntities();
    }

    /** Lets a failed test's downloads end, so their callbacks cannot stall the next test's. */
    @After
    public void tearDown() throws Exception {
        TestSupport.stopDownloads();
        server.stop(0);
    }

    /**
     * Two items checked in the sheet end as files of their length in the download folder; each
     * entity moves from the manager to the database and is counted, and the rows then show as added.
     */
    @Test
    public void sheetDownloadsCheckedItemsIntoTheFolder() throws Exception {
        // Sizes are passed as the strings the sheet displays, and they match the served body
        // lengths; items start unchecked, so the rows are clicked below.
        add("/a.mp4", "first", "3000", null, 0);
        add("/b.mp4", "second", "5000", null, 0);
        BroAct browser = Robolectric.buildActivity(BroAct.class).setup().get();
        DownloadSheet sheet = open(browser);
        ListView list = list(sheet);
        assertEquals("first.mp4", text(row(list, 0), R.id.vdr_file_name));
        // A row click toggles the item's check. row inflates a fresh view each time, so the
        // checkbox read next reflects state kept outside the view.
        row(list, 0).performClick();
        row(list, 1).performClick();
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.vdr_checkbox)).isChecked());
        click(sheet, R.id.vdr_download);

        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // Both entities are in the manager right after the click, before either download has
        // finished.
        assertEquals(2, running.size());
        // Done means both saved and none left running; this allows up to 20 seconds.
        TestSupport.waitFor(() -> stored.size() == 2 && running.isEmpty(), 20000);
        assertEquals(2, CommonUtil.finishedCount);
        for (DownloadEntity entity : stored) {
            File file = new File(entity.getPath());
            assertEquals(folder.getRoot(), file.getParentFile());
            // The body length is picked from the URL: /a.mp4 served 3000 bytes and /b.mp4 served
            // 5000.
            assertEquals(entity.getUrl().endsWith("/a.mp4") ? 3000 : 5000, file.length());
        }
        // Reopening rebuilds the rows from current state, so finished items now show View and
        // re-download instead of a checkbox.
        list = list(open(browser));
        for (int i = 0; i < 2; i++) {
            assertTrue(shown(row(list, i), R.id.vdr_view) && shown(row(list, i), R.id.vdr_re_download));
            assertFalse(shown(row(list, i), R.id.vdr_checkbox));
        }
    }

    /**
     * The quality list shows the title without its suffix and the qualities highest first;
     * Download on a row queues that quality to a file, and the row then shows "already in list".
     */
    @Test
    public void qualityListDownloadsOneQuality() throws Exception {
        // Added as 720, 1080, 360, so the 1080p, 720p, 360p rows below prove sorting by quality,
        // highest first, rather than insertion order.
        add("/b.mp4", "clip_720", "5000", "clip_720", 720);
        add("/a.mp4", "clip_1080", "3000", "clip_1080", 1080);
        add("/c.mp4", "clip_360", "700", "clip_360", 360);
        BroAct browser = Robolectric.buildActivity(BroAct.class).setup().get();
        // With titles set, the fragment under the sheet's tag is a VideoListFragment; open's
        // unchecked cast takes its type from this variable.
        VideoListFragment sheet = open(browser);
        // The header is the title without its quality suffix: "clip_720" gives "clip".
        assertEquals("clip", text(sheet.getView(), R.id.vdr_name_chunk));
        ListView list = list(sheet);
        assertEquals("1080p", text(row(list, 0), R.id.vdr_file_name));
        assertEquals("720p", text(row(list, 1), R.id.vdr_file_name));
        assertEquals("360p", text(row(list, 2), R.id.vdr_file_name));
        // Row 1 is 720p, which is /b.mp4, so the file must be 5000 bytes.
        row(list, 1).findViewById(R.id.vdr_download).performClick();

        assertEquals(1, running.size());
        TestSupport.waitFor(() -> stored.size() == 1 && running.isEmpty(), 20000);
        assertEquals(1, CommonUtil.finishedCount);
        // The file name is the item's title plus its extension, in the chosen folder.
        File file = new File(folder.getRoot(), "clip_720.mp4");
        assertEquals(file.getPath(), stored.get(0).getPath());
        assertEquals(5000, file.length());
        list = list(open(browser));
        assertEquals(ALREADY, text(row(list, 1), R.id.vdr_size));
        assertNotEquals(ALREADY, text(row(list, 0), R.id.vdr_size));
    }

    /**
     * An item running in the manager or stored in the database counts as added in both sheets:
     * shown with View, left out by "check all", not queued again when checked; the other items
     * show name and size and are queued.
     */
    @Test
    public void addedItemsAreShownAsAddedAndNotQueuedAgain() throws Exception {
        AppConfig config = new AppConfig(TestSupport.app());
        // An empty size shows as "Loading…" in the plain sheet; "-1" marks the item that will be
        // stored.
        DownloadRegistry.DownloadItem inManager = add("/a.mp4", "run", "", null, 0);
        DownloadRegistry.DownloadItem inDatabase = add("/b.mp4", "done", "-1", null, 0);
        add("/c.mp4", "fresh", "", null, 0);
        DownloadManager.getInstance().createEntity(inManager, config);
        // createEntity appends to the manager's list, so this entity sits at index 1 after
        // inManager's entity; removing it below leaves it only in the database.
        DownloadDatabase.getInstance(TestSupport.app()).save(DownloadManager.getInstance().createEntity(inDatabase, config));
        running.remove(1);
        // Checked in advance, so the check-all step can show that it clears the check on added
        // items.
        inManager.checked = true;

        BroAct browser = Robolectric.buildActivity(BroAct.class).setup().get();
        DownloadSheet sheet = open(browser);
        ListView list = list(sheet);
        assertTrue(shown(row(list, 0), R.id.vdr_view) && shown(row(list, 1), R.id.vdr_view));
        assertFalse(shown(row(list, 0), R.id.vdr_checkbox) || shown(row(list, 1), R.id.vdr_checkbox));
        assertEquals("fresh.mp4", text(row(list, 2), R.id.vdr_file_name));
        assertEquals("Loading…", text(row(list, 2), R.id.vdr_size));
        click(sheet, R.id.vdr_check_all);
        assertFalse(inManager.checked || inDatabase.checked);
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.vdr_checkbox)).isChecked());
        // Checking an added item directly must still not queue it: after the click only /c.mp4
        // joins inManager's entity, giving 2.
        inDatabase.checked = true;
        click(sheet, R.id.vdr_download);
        assertEquals(2, running.size());
        assertTrue(running.get(1).getUrl().endsWith("/c.mp4"));
        // inManager's entity is never started, so the second stored entity can only be /c.mp4's,
        // added to the one saved earlier.
        TestSupport.waitFor(() -> stored.size() == 2, 20000);

        // The quality list judges by the item's id; the database case is in the test above.
        DownloadRegistry.items.clear();
        // Only the id ties this item to the running entity; a size of "-1" on the next item leaves
        // its size text empty.
        add("/a.mp4", "q_720", "3000", "q_720", 720).id = inManager.id;
        add("/c.mp4", "q_360", "-1", "q_360", 360);
        list = list(open(browser));
        assertEquals(ALREADY, text(row(list, 0), R.id.vdr_size));
        assertEquals("", text(row(list, 1), R.id.vdr_size));
    }

    /** Only an item whose name another item has is renamed, so two items never share a file. */
    @Test
    public void onlyADuplicateNameIsRenamed() throws Exception {
        // All items are checked before the sheet opens, so one Download click queues all three.
        add("/a.mp4", "same", "3000", null, 0).checked = true;
        add("/b.mp4", "same", "5000", null, 0).checked = true;
        add("/c.mp4", "solo", "700", null, 0).checked = true;
        click(open(Robolectric.buildActivity(BroAct.class).setup().get()), R.id.vdr_download);

        assertEquals(3, running.size());
        // The manager keeps registry order: 0 and 1 are the two "same" items, 2 is "solo".
        assertNotEquals("two items, one file", running.get(0).getPath(), running.get(1).getPath());
        assertTrue("one keeps its name", running.get(0).getName().equals("same.mp4")
                || running.get(1).getName().equals("same.mp4"));
        assertEquals("a unique name is kept", "solo.mp4", running.get(2).getName());
        // Waits for all three so no transfer is still running when tearDown stops the server.
        TestSupport.waitFor(() -> stored.size() == 3, 20000);
    }

    /** A video whose name is a file on disk already gets a name of its own; that file stays. */
    @Test
    public void nameOnDiskIsNotTakenAsDownloaded() throws Exception {
        File first = new File(folder.getRoot(), "alpha.mp4");
        // An existing 3000-byte file holds the name the item would take.
        Files.write(first.toPath(), new byte[3000]);
        add("/b.mp4", "alpha", "5000", null, 0).checked = true;
        click(open(Robolectric.buildActivity(BroAct.class).setup().get()), R.id.vdr_download);
        TestSupport.waitFor(() -> stored.size() == 1, 20000);
        assertNotEquals(first.getPath(), stored.get(0).getPath());
        // The new file has the served 5000 bytes, and the existing file keeps its 3000.
        assertEquals(5000, new File(stored.get(0).getPath()).length());
        assertEquals(3000, first.length());
    }

    /** Download with nothing checked queues nothing and asks to select one. */
    @Test
    public void emptySelectionAsksToSelectOne() throws Exception {
        // The one item stays unchecked.
        add("/a.mp4", "first", "3000", null, 0);
        click(open(Robolectric.buildActivity(BroAct.class).setup().get()), R.id.vdr_download);
        assertEquals("Please select at least one video", ShadowToast.getTextOfLatestToast());
        assertTrue(running.isEmpty());
    }

    /**
     * Builds an item for a served path and appends it to the static registry. A null title and
     * quality 0 give the plain sheet; tests set checked or id on the returned item.
     */
    private DownloadRegistry.DownloadItem add(String path, String name, String size, String title, int quality) {
        DownloadRegistry.DownloadItem item = new DownloadRegistry.DownloadItem();
        item.url = TestSupport.base(server) + path;
        item.name = name;
        item.extension = "mp4";
        item.size = size;
        item.title = title;
        item.quality = quality;
        DownloadRegistry.items.add(item);
        return item;
    }

    /** Taps the browser's Download button and returns the sheet it shows. */
    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T open(BroAct browser) {
        // Idling the main looper lets the fragment transaction commit, so the tag lookup finds the
        // shown sheet.
        browser.findViewById(R.id.vdr_bro_download).performClick();
        ShadowLooper.idleMainLooper();
        return (T) browser.getSupportFragmentManager().findFragmentByTag("download_sheet");
    }

    private static void click(DialogFragment sheet, int id) {
        sheet.getView().findViewById(id).performClick();
        // Runs posted work such as toasts and new dialogs before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(DialogFragment sheet) {
        return sheet.getView().findViewById(R.id.vdr_download_list);
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate and bind a new row each call; clicks on it
        // act through listeners bound to the item.
        return list.getAdapter().getView(i, null, list);
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
