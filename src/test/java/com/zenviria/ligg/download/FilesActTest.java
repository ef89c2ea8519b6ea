/*
 * Robolectric tests of FilesAct's two pages: running downloads in the PROGRESS list and finished
 * ones in the FINISHED list. queue starts real FileDownloader tasks through DownloadManager, and
 * finished writes a file and saves its entity straight to the database. A local server holds its
 * answers until the test raises the static phase. At 0 nothing is sent, at 1 the first 4000 bytes,
 * and at 2 the rest. Tests open the screen, lay it out with list so the RecyclerViews bind rows,
 * then step phase to bring downloads to a known state. tearDown sets phase 2 before it stops
 * downloads and closes the server.
 */
package com.zenviria.ligg.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.soulhouse.download.hdvideo.R;
import com.sun.net.httpserver.HttpServer;
import com.zenviria.ligg.TestSupport;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.model.DownloadRecord;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FilesActTest {

    /**
     * With 4000 bytes let through, progress is 4000/200000 = 2 percent, shown as "4.0 kB/200.0
     * kB".
     */
    private static final int SIZE = 200_000;
    private static final int PROGRESS = R.id.vdr_recycler_view_progress;
    private static final int FINISHED = R.id.vdr_recycler_view_finished;
    /** The server holds each answer until 1, then the body after its first 4000 bytes until 2. */
    private static volatile int phase;
    private HttpServer server;
    private String folder;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        // Static, so it must be reset for each test.
        phase = 0;
        // A folder of the test's own (FileDownloader takes a file there as downloaded) with free
        // space (Robolectric's is 0).
        folder = new File(TestSupport.app().getFilesDir(), "Downloads").getPath();
        new AppConfig(TestSupport.app()).setDownloadFolder(folder);
        new File(folder).mkdirs();
        // The arguments are the path, total blocks, free blocks and available blocks, so space
        // checks on the folder see room.
        ShadowStatFs.registerStats(folder, 1_000_000, 500_000, 500_000);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each held request its own thread; one thread would let a single held
        // answer block every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // FileDownloader asks for bytes=0-0 first, then bytes=N- (N > 0 to resume).
            String range = exchange.getRequestHeaders().getFirst("Range");
            // "bytes=0-0" gives 0 and "bytes=4000-" gives 4000.
            int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // The probe gets 1 byte; a resume from 4000 gets 196000, with Content-Range "bytes
            // 4000-199999/200000".
            int length = range.endsWith("-0") ? 1 : SIZE - from;
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (from + length - 1) + "/" + SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // Held before the headers, so at phase 0 the client gets no answer at all.
                hold(1);
                exchange.sendResponseHeaders(206, length);
                out.write(new byte[Math.min(4000, length)]);
                out.flush();
                if (length > 4000) {
                    // The transfer stalls here after 4000 bytes until phase 2.
                    hold(2);
                    out.write(new byte[length - 4000]);
                }
            } catch (Exception paused) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Releases any handler still sleeping in hold; without it those threads would loop forever
        // after the test.
        phase = 2;
        TestSupport.stopDownloads();
        server.stop(0);
    }

    /**
     * Page 0 counts two running downloads; pause all stops both, resume all runs them again (the
     * tabs keep their badges), and once finished they are on page 1, whose badge clears when the
     * page is opened.
     */
    @Test
    public void pagesCountPauseResumeAndFinish() throws Exception {
        queue("a");
        queue("b");
        FilesAct act = open(0);
        assertEquals(2, list(act, PROGRESS).getAdapter().getItemCount());
        // Lets both downloads start; the running badge then counts "2".
        phase = 1;
        TestSupport.waitFor(() -> "2".equals(badge(act, 0)), 5000);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.vdr_action_pause_all));
        // Pause all hides the running badge, so badge returns null.
        TestSupport.waitFor(() -> badge(act, 0) == null, 5000);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.vdr_action_resume_all));
        assertEquals(null, badge(act, 1));
        // Lays out again so the resumed rows are bound.
        list(act, PROGRESS);
        TestSupport.waitFor(() -> "2".equals(badge(act, 0)), 5000);

        phase = 2;
        // Phase 2 lets both finish; the finished tab then counts "2".
        TestSupport.waitFor(() -> "2".equals(badge(act, 1)), 10000);
        assertEquals(SIZE, new File(folder, "a.mp4").length());
        // Opening page 1 must clear its badge.
        page(act, 1);
        assertEquals(null, badge(act, 1));
    }

    /**
     * A row shows name, status and progress; Pause and Start stop and resume it; Delete asks, then
     * drops the download and its temp file; Website hands the page back to the caller.
     */
    @Test
    public void progressRowsPauseStartDeleteWebsite() throws Exception {
        DownloadEntity a = queue("a");
        DownloadEntity b = queue("b");
        FilesAct act = open(0);
        list(act, PROGRESS);
        phase = 1;
        // 4000 is where phase 1 stops the body, so the row has a fixed state to check.
        TestSupport.waitFor(() -> DownloadManager.getInstance().getSoFar(a.getId()) == 4000, 5000);
        DownloadRecord row = row(act, PROGRESS, 0);
        assertEquals("a.mp4", text(row.nameText));
        row.actionButton.performClick();
        TestSupport.waitFor(() -> "Paused".equals(text(row.statusText)), 5000);
        assertEquals("4.0 kB/200.0 kB", text(row.sizeText));
        // 4000 of 200000 bytes is 2 percent.
        assertEquals(2, row.progressBar.getProgress());
        row.actionButton.performClick();
        // The button's tag shows it is back to offering Pause, so the download runs again.
        TestSupport.waitFor(() -> "Pause".equals(row.actionButton.getTag()), 5000);

        // Taken before the delete, since the temp file's path comes from the entity's path.
        File temp = new File(FileDownloadUtils.getTempPath(b.getPath()));
        row(act, PROGRESS, 1).deleteButton.performClick();
        // Delete only asks; the dialog's button removes the download.
        click(R.id.vdr_btn_delete);
        assertFalse(DownloadManager.getInstance().entities.contains(b));
        TestSupport.waitFor(() -> !temp.exists(), 2000);
        row(act, PROGRESS, 0).websiteButton.performClick();
        // a's website is its referer, set by queue.
        assertWebsite(act, TestSupport.base(server) + "/a.html");
    }

    /**
     * Finished rows show name and size; a tap plays a video at its position or opens another file
     * in the viewer; the row menu shares, renames (keeping folder and extension, on disk and in
     * the database; a name taken or empty shows the error and keeps the dialog), deletes and hands the
     * website back.
     */
    @Test
    public void finishedRowsOpenShareRenameDeleteWebsite() throws Exception {
        finished("clip.mp4", 1500);
        finished("doc.pdf", 20);
        finished("last.mp4", 10);
        FilesAct act = Robolectric.buildActivity(FilesAct.class).setup().get();
        DownloadRecord clip = row(act, FINISHED, 0);
        assertEquals("clip.mp4 1.5 kB", text(clip.nameText) + " " + text(clip.sizeText));
        // Rows keep insertion order: clip.mp4, doc.pdf, last.mp4. The extra is 2, the row position
        // counting the pdf row, not 1, its index among videos.
        row(act, FINISHED, 2).itemView.performClick();
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("this_is_cur_video", -1));
        row(act, FINISHED, 1).itemView.performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());

        menu(act, 0, R.id.vdr_d_share);
        // The shared intent is wrapped in the started intent's EXTRA_INTENT, so it is unwrapped
        // before checking.
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " video/mp4", share.getAction() + " " + share.getType());

        menu(act, 0, R.id.vdr_d_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.vdr_edit_file_name);
        // The field holds the name without its extension.
        assertEquals("clip", name.getText().toString());
        // "last" collides with last.mp4. "???" loses its characters the way "new:name?" below
        // becomes "newname", leaving an empty name.
        for (String refused : new String[] {"last", "???"}) {
            name.setText(refused);
            click(R.id.vdr_btn_rename);
            assertEquals("Could not rename the file: a file with that name may already exist",
                    ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing() && new File(folder, "clip.mp4").exists());
        }
        // ':' and '?' are dropped and ".mp4" kept: "new:name?" becomes newname.mp4.
        name.setText("new:name?");
        click(R.id.vdr_btn_rename);
        assertFalse(dialog.isShowing() || new File(folder, "clip.mp4").exists());
        assertEquals("newname.mp4", text(row(act, FINISHED, 0).nameText));
        assertTrue(new File(folder, "newname.mp4").exists());
        // The rename must also update the stored path, not only the file on disk.
        try (Cursor c = DownloadDatabase.getInstance(act).getReadableDatabase()
                .rawQuery("SELECT path FROM downloads WHERE name = 'newname.mp4'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new File(folder, "newname.mp4").getPath(), c.getString(0));
        }

        menu(act, 0, R.id.vdr_d_delete);
        click(R.id.vdr_btn_delete);
        // Deleting row 0, the renamed clip, leaves doc.pdf and last.mp4.
        assertEquals(2, DownloadDatabase.getInstance(act).getEntities().size());
        menu(act, 1, R.id.vdr_d_website);
        // After the delete, row 1 is last.mp4; its website is its URL plus ".html", as finished
        // stores it.
        assertWebsite(act, "http://127.0.0.1:9/last.mp4.html");
    }

    /** A finished file whose name has no dot is renamed as a whole, with no extension. */
    @Test
    public void nameWithoutDotRenamesWhole() throws Exception {
        finished("notes", 10);
        FilesAct act = Robolectric.buildActivity(FilesAct.class).setup().get();
        menu(act, 0, R.id.vdr_d_rename);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.vdr_edit_file_name);
        // With no dot, the whole name goes into the field and nothing is kept back as an
        // extension.
        assertEquals("notes", name.getText().toString());
        name.setText("memo");
        click(R.id.vdr_btn_rename);
        assertTrue(new File(folder, "memo").exists());
    }

    /**
     * Selection: row taps and select all / clear all set the "N selected" title, the bottom bar's
     * dialog removes only the checked downloads (running ones with their temp file), and back
     * leaves selection mode before it closes the screen.
     */
    @Test
    public void selectionTitlesDeleteAndBack() throws Exception {
        DownloadEntity a = queue("a");
        queue("b");
        queue("c");
        finished("x.mp4", 10);
        finished("y.mp4", 10);
        FilesAct act = open(0);
        TextView title = act.findViewById(R.id.vdr_title_progress);
        View bar = act.findViewById(R.id.vdr_ll_delete_bottom);
        File temp = new File(FileDownloadUtils.getTempPath(a.getPath()));
        list(act, PROGRESS);
        phase = 1;
        // The temp file existing shows that a's download has started writing.
        TestSupport.waitFor(temp::exists, 5000);

        act.onOptionsItemSelected(new RoboMenuItem(R.id.vdr_action_batch_delete));
        row(act, PROGRESS, 0).itemView.performClick();
        // Select all counts all three running rows, including row 0 already tapped; a second click
        // clears them all.
        act.findViewById(R.id.vdr_check_progress).performClick();
        assertEquals("3 SELECTED", text(title));
        act.findViewById(R.id.vdr_check_progress).performClick();
        assertEquals("0 SELECTED", text(title));
        row(act, PROGRESS, 0).itemView.performClick();
        row(act, PROGRESS, 2).itemView.performClick();
        // Rows 0 and 2 are a and c, so b must be left at index 0.
        assertEquals("2 SELECTED", text(title));
        bar.performClick();
        click(R.id.vdr_btn_delete);
        assertEquals("b.mp4", DownloadManager.getInstance().entities.get(0).getName());
        assertEquals(View.GONE, bar.getVisibility());
        TestSupport.waitFor(() -> !temp.exists(), 2000);

        page(act, 1);
        act.findViewById(R.id.vdr_delete_finished).performClick();
        // Row 1 of finished is y.mp4, so x.mp4 must remain.
        row(act, FINISHED, 1).itemView.performClick();
        assertEquals("1 SELECTED", text(act.findViewById(R.id.vdr_title_finished)));
        bar.performClick();
        click(R.id.vdr_btn_delete);
        assertEquals("x.mp4", DownloadDatabase.getInstance(act).getEntities().get(0).getName());
        // Enters selection mode again, so the first back leaves it and only the second back
        // finishes the screen.
        act.findViewById(R.id.vdr_delete_finished).performClick();
        act.onBackPressed();
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    private static void hold(int until) throws InterruptedException {
        // Polls every 20 ms on the server thread until the test raises phase.
        while (phase < until) {
            Thread.sleep(20);
        }
    }

    private DownloadEntity queue(String name) {
        DownloadRegistry.DownloadItem item = new DownloadRegistry.DownloadItem();
        item.url = TestSupport.base(server) + "/" + name + ".mp4";
        item.name = name;
        item.extension = "mp4";
        // The referer is what Website hands back, so each name gets its own page URL.
        item.referer = TestSupport.base(server) + "/" + name + ".html";
        AppConfig config = new AppConfig(TestSupport.app());
        // The entity comes first, since the task is built from it, then is added to the manager
        // and started.
        DownloadEntity entity = DownloadManager.getInstance().createEntity(item, config);
        BaseDownloadTask task = CommonUtil.createTask(entity, config);
        DownloadManager.getInstance().addTask(task);
        DownloadManager.getInstance().startTask(task);
        return entity;
    }

    private void finished(String name, int bytes) throws Exception {
        // Writes a file of the given length, so the sizes shown and sent match it.
        String path = Files.write(new File(folder, name).toPath(), new byte[bytes]).toString();
        String url = "http://127.0.0.1:9/" + name;
        // The id is built with FileDownloader's own generator from the URL and path; the size is
        // kept as a string and the website is the URL plus ".html".
        DownloadDatabase.getInstance(TestSupport.app()).save(new DownloadEntity(
                FileDownloadUtils.generateId(url, path), url, path, name, String.valueOf(bytes), url + ".html"));
    }

    private static FilesAct open(int page) {
        // This extra picks the page the screen opens on.
        Intent intent = new Intent(TestSupport.app(), FilesAct.class).putExtra("position_viewpager", page);
        return Robolectric.buildActivity(FilesAct.class, intent).setup().get();
    }

    private static void page(FilesAct act, int page) {
        ((ViewPager) act.findViewById(R.id.vdr_viewpager)).setCurrentItem(page);
    }

    /** Lays the screen out so the lists bind their rows. */
    private static RecyclerView list(FilesAct act, int id) {
        View decor = act.getWindow().getDecorView();
        // Two passes, each followed by idling the looper, so work posted after the first layout is
        // laid out by the second.
        for (int pass = 0; pass < 2; pass++) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            ShadowLooper.idleMainLooper();
        }
        return act.findViewById(id);
    }

    private static DownloadRecord row(FilesAct act, int list, int position) {
        // Null if the row at that position is not bound.
        return (DownloadRecord) list(act, list).findViewHolderForAdapterPosition(position);
    }

    private static void menu(FilesAct act, int position, int entry) {
        // The row menu opens as a dialog, and click presses the entry in the latest dialog.
        row(act, FINISHED, position).menuButton.performClick();
        click(entry);
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertWebsite(FilesAct act, String url) {
        // Website finishes the screen with RESULT_OK and the URL in "this_is_new_url".
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(url, shadowOf(act).getResultIntent().getStringExtra("this_is_new_url"));
        assertTrue(act.isFinishing());
    }

    /** The tab's count, null when hidden. */
    private static String badge(FilesAct act, int tab) {
        View custom = ((TabLayout) act.findViewById(R.id.vdr_id_tabs)).getTabAt(tab).getCustomView();
        TextView count = custom == null ? null : custom.findViewById(R.id.vdr_tv_count);
        // Returns "no badge view" when the tab lacks its count view, so an assertion cannot pass
        // by matching null; null means the badge is hidden.
        return count == null ? "no badge view" : count.getVisibility() == View.VISIBLE ? text(count) : null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
