/*
 * Starts one screen headlessly and dumps what it shows; it is a manual tool, not an assertion
 * test. launch resolves the screen name against a fixed list of packages and resets app state
 * through TestSupport.start. It can also seed the download database with a finished entry, then
 * builds the activity with the url and video extras. After idling the main looper, it draws the
 * decor view into a bitmap, writes it as a PNG, and walks the view tree printing visible texts or
 * hints.
 */
package com.zenviria.ligg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program under Robolectric, the app's host here: mvn test -Dtest=AppLauncher
 * [-Dscreen=BroAct|FilesAct|SettingsActivity|FolderActivity|VideoActivity] [-Durl=...] [-Dvideo=N]
 * [-Dfinished=FILE]. It starts the screen through the manifest's BroApp, saves target/SCREEN.png and
 * prints the texts shown. -Dfinished lists a file as a finished download first (VideoActivity plays
 * the finished downloads; each run starts with none). Not run by the plain test command (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Without -Dscreen, the default MainAct is found in the first package.
        String screen = System.getProperty("screen", "MainAct");
        // Tried in order; the first package that holds a class with the screen's simple name wins.
        String[] packages = {"com.zenviria.ligg.", "com.zenviria.ligg.bror.acty.",
                "com.zenviria.ligg.download.", "com.zenviria.ligg.download.folr."};
        Class<?> type = null;
        for (String p : packages) {
            try {
                type = Class.forName(p + screen);
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }
        // Runs before the save: start nulls DownloadDatabase's instance, so the entry goes through
        // the instance that the screen will get.
        TestSupport.start();
        String finished = System.getProperty("finished");
        if (finished != null) {
            File file = new File(finished).getAbsoluteFile();
            // The file's URI is passed twice to the entity, and together with the path it gives
            // the id through FileDownloadUtils.generateId; the size is the file's length as text.
            String url = file.toURI().toString();
            DownloadDatabase.getInstance(TestSupport.app()).save(new DownloadEntity(
                    FileDownloadUtils.generateId(url, file.getPath()), url, file.getPath(), file.getName(),
                    String.valueOf(file.length()), url));
        }
        Intent intent = new Intent(TestSupport.app(), type);
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        // Defaults to 0 when -Dvideo is absent; Integer.getInteger also gives 0 for a value that
        // is not a number.
        intent.putExtra("this_is_cur_video", Integer.getInteger("video", 0));
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        // Two seconds of looper time let posted work, such as layout and loading, finish before
        // the snapshot.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, set by the Config qualifiers; createBitmap throws
        // if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + screen + " (" + png + ")");
        printTexts(root);
    }

    /**
     * Depth-first in child order; a view that is not visible skips its whole subtree, visible
     * children included.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint: an empty field prints its hint in brackets, and a field with
            // neither prints nothing.
            if (text.length() > 0) {
                System.out.println(text);
            } else if (hint != null) {
                System.out.println("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
