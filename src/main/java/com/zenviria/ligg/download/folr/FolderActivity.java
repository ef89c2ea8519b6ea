/*
 * Lets the user pick a download folder from a tree of device storage and saves the choice in
 * AppConfig. onCreate gathers the visible, readable, writable directories directly under external
 * storage into pathHeader/listDataHeader, then getFolderInter turns those lists into tree nodes
 * three levels deep under an internal-storage node; an SD-card node is added when
 * CommonUtil.sdCardPath is non-empty. Clicking a node shows its path in statusBar and enables OK
 * only when it differs from the saved folder. OK stores the statusBar text, and the default button
 * stores DefaultFolderPaths.defaultFolder. The tree's expansion state is saved under "tState" and
 * restored on recreation.
 */
package com.zenviria.ligg.download.folr;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.constants.DefaultFolderPaths;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.config.AppConfig;
import com.soulhouse.download.hdvideo.R;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FolderActivity extends AppCompatActivity {
    private AndroidTreeView tView;
    private ViewGroup containerView;
    private TextView btn_ok_folder;
    private TextView statusBar;
    private TextView note_location;
    /**
     * Root of primary external storage; also used to tell internal paths from SD-card paths by a
     * substring match in the click listener.
     */
    private String pathInter;
    private TreeNode storage;
    private TreeNode folderExtSDCard;
    /**
     * Parallel lists: index i of pathHeader is the full path whose name is at index i of
     * listDataHeader; getDir fills both and getFolderInter reads them in step.
     */
    private List<String> pathHeader = new ArrayList<String>();
    private List<String> listDataHeader = new ArrayList<String>();
    /**
     * Same parallel pairing for the SD card, filled by getDirExtSDCard and read by
     * getFolderExtSDCard.
     */
    private List<String> pathHeaderExtSDCard = new ArrayList<String>();
    private List<String> listDataHeaderExtSDCard = new ArrayList<String>();
    /**
     * Download folder saved when the screen opened; clicked paths are compared with it to enable
     * or disable OK.
     */
    private String textPath;
    /**
     * Passed to every Arrays.sort here; a null comparator makes the sort use File's natural
     * pathname order.
     */
    private Comparator<? super File> comparator;
    /**
     * Last path segment that getDirExtSDCard steps above before listing.
     */
    private String folder;
    /**
     * Assigned by FolderActivity_MembersInjector, which is why it is package-private rather than
     * private.
     */
    AppConfig mPreferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before mPreferenceManager is read a few lines below.
        BroApp.getComponent().inject(this);

        setContentView(R.layout.act_fol);

        folder = "VideoDownloader";

        pathInter = Environment.getExternalStorageDirectory().toString();

        // Binds views first; note_location is written just after.
        loadGui();

        // Fills pathHeader/listDataHeader, which getFolderInter needs when the internal-storage
        // node is built.
        getDir(pathInter);

        textPath = mPreferenceManager.getDownloadFolder();

        // Initial note follows the saved folder: only an exact match with the SD-card path shows
        // the SD note.
        if (textPath.equals(CommonUtil.sdCardPath)) {
            note_location.setText(noteStorage(this,true));
        } else {
            note_location.setText(noteStorage(this,false));
        }

        TreeNode root = TreeNode.root();

        // The SD node is made only when a card path is known; otherwise folderExtSDCard stays null
        // and decides the root's children below.
        if (!CommonUtil.sdCardPath.isEmpty()) {

            String freeSpace = getFreeSpace(false);



            // Example: "1.5 GB" becomes " (1.5 GB <available text> )"; an empty result, as when
            // the size lookup throws, adds no suffix.
            freeSpace = (!freeSpace.isEmpty()) ? " (" + freeSpace + " " + getResources().getString(R.string.vdr_fd_avaliable) + " )" : "";

            folderExtSDCard = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_sd_card, getResources().getString(R.string.vdr_sl_sd_card) + freeSpace, CommonUtil.sdCardPath,2));


        }
        String freeSpace = getFreeSpace(true);

        freeSpace = (!freeSpace.isEmpty()) ? " (" + freeSpace + " " + getResources().getString(R.string.vdr_fd_avaliable) + " )" : "";
        // bg 1 selects the internal-storage background in IconTreeItemHolder.
        storage = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_phone2, getResources().getString(R.string.vdr_fd_internal_storage) + freeSpace, pathInter,1));
        getFolderInter(storage);



        if (folderExtSDCard != null){


             // SD subfolders are listed only below KitKat; on later versions the SD node appears
             // with no children.
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                 getDirExtSDCard(CommonUtil.sdCardPath);
                 getFolderExtSDCard(folderExtSDCard);
             }
             root.addChildren(storage, folderExtSDCard);

         } else {
             root.addChildren(storage);
         }


        // The holder class, style and listeners set here apply to every node that does not set its
        // own.
        tView = new AndroidTreeView(this, root);
        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        tView.setDefaultViewHolder(IconTreeItemHolder.class);
        tView.setDefaultNodeClickListener(nodeClickListener);
        tView.setDefaultNodeLongClickListener(nodeLongClickListener);

        containerView.addView(tView.getView());

        // Restore only after the tree view exists and is attached, using the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                tView.restoreState(state);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }





    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {

            IconTreeItemHolder.IconTreeItem item = (IconTreeItemHolder.IconTreeItem) value;
            // A "New Folder" row has no path: nothing on disk stands behind it.
            if (item.path == null) return;

            statusBar.setText(item.path);
            // OK is enabled only for a path other than the saved folder, so re-picking the current
            // folder cannot be confirmed.
            if (!textPath.equals(item.path)) {
                btn_ok_folder.setAlpha(1);
                btn_ok_folder.setEnabled(true);
            } else {
                btn_ok_folder.setAlpha(0.5f);
                btn_ok_folder.setEnabled(false);
            }
            // Substring test: any path containing pathInter counts as internal storage, every
            // other path as SD card.
            if (item.path.contains(pathInter)) {
                note_location.setText(noteStorage(FolderActivity.this, false));
            } else {
                note_location.setText(noteStorage(FolderActivity.this, true));
            }
        }
    };

    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
        @Override
        public boolean onLongClick(TreeNode node, Object value) {

            // Reports the long click as handled.
            return true;
        }
    };

    private int counter = 0;

    private void fillDownloadsFolder(TreeNode node) {

        TreeNode folder = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_folder, "Downloads" + (counter++), null));
        node.addChild(folder);

        if (counter < 5) {
            fillDownloadsFolder(folder);
        }
    }

    /**
     * Free bytes on the filesystem holding path, computed as available blocks times block size;
     * StatFs throws IllegalArgumentException for a path it cannot stat, which getFreeSpace
     * catches.
     */
    public static long getAvailableExternalMemorySize(String path) {
        File file = new File(path);
        StatFs stat = new StatFs(file.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Same calculation for the filesystem of Environment.getExternalStorageDirectory(), the root
     * also held in pathInter.
     */
    private long getAvailableInternalMemorySize() {
        String path = Environment.getExternalStorageDirectory().toString();
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Keeps only direct children that are visible, readable, writable directories; a null listing
     * (missing or unreadable dir) leaves the lists unchanged. It appends, so a second call would
     * add duplicates.
     */
    private void getDir(String dir) {
        File f = new File(dir);
        File[] files = f.listFiles();

        if (files != null) {

            Arrays.sort(files, comparator);

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (!file.isHidden() && file.canRead() && file.canWrite() && file.isFile() == false) {
                    if (file.isDirectory()) {
                        pathHeader.add(file.getPath());
                        listDataHeader.add(file.getName());
                    }
                }
            }
        }
    }

    /**
     * Same filter as getDir for the SD card, except that a path ending in the folder name is
     * listed from its parent: "/a/b/VideoDownloader" lists "/a/b".
     */
    private void getDirExtSDCard(String dir) {
        File f;
        String afterAppDir = "";
        if (dir.substring(dir.lastIndexOf("/") + 1).equals(folder)) {
            afterAppDir = dir.substring(0, dir.lastIndexOf("/"));
            f = new File(afterAppDir);

        } else {
            f = new File(dir);
        }
        File[] files = f.listFiles();

        if (files != null) {

            Arrays.sort(files, comparator);

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (!file.isHidden() && file.canRead() && file.canWrite() && file.isFile() == false) {
                    if (file.isDirectory()) {
                        pathHeaderExtSDCard.add(file.getPath());
                        listDataHeaderExtSDCard
                                .add(file.getName());
                    }
                }
            }
        }
    }

    /**
     * OK starts disabled at half alpha and stays so until a folder other than the saved one is
     * clicked.
     */
    private void loadGui() {

        containerView = findViewById(R.id.vdr_container);
        statusBar = findViewById(R.id.vdr_status_bar);
        note_location = findViewById(R.id.vdr_note_location);


        findViewById(R.id.vdr_image_back_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.vdr_btn_defaul_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the default folder without needing any selection.
                mPreferenceManager.setDownloadFolder(DefaultFolderPaths.defaultFolder);
                finish();
            }
        });

        btn_ok_folder = findViewById(R.id.vdr_btn_ok_folder);
        btn_ok_folder.setAlpha(0.5f);
        btn_ok_folder.setEnabled(false);
        btn_ok_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the choice back from statusBar, which the node click listener keeps set to
                // the last clicked path.
                String path = statusBar.getText().toString();
                mPreferenceManager.setDownloadFolder(path);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate restores this expansion state from the same key.
        savedInstanceState.putString("tState", tView.getSaveState());
    }

    /**
     * Formatted free space of internal storage (true) or of the SD-card path's parent directory
     * (false): sdCardPath "/a/b/c" measures "/a/b". Any exception, or an empty card path, yields
     * "", which callers treat as unknown.
     */
    public String getFreeSpace(boolean isStorage) {
        String freeSpace ="";

        try {
            if (isStorage) {
                freeSpace = readableFileSize(getAvailableInternalMemorySize());
            } else {
                if(!CommonUtil.sdCardPath.isEmpty())
                freeSpace = readableFileSize(getAvailableExternalMemorySize(CommonUtil.sdCardPath.substring(0,CommonUtil.sdCardPath.lastIndexOf("/"))));
            }
        } catch (Exception e) {

        }

        return freeSpace;
    }

    /**
     * For each top-level directory from getDir, adds a node holding its qualifying subdirectories,
     * each with their own qualifying subdirectories. A top-level node is added only if its listing
     * is non-null, and a subdirectory node only if its own listing is non-null, so an unlistable
     * entry is dropped with its children.
     */
    private void getFolderInter(TreeNode node) {
        TreeNode file = null;
        TreeNode tempDir = node;
        List<String> pathListExSD = new ArrayList<String>();
        List<String> nameListExSD = new ArrayList<String>();
        File[] files;

        for (int i = 0; i < listDataHeader.size(); i++) {

            file = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_folder, listDataHeader.get(i), pathHeader.get(i)));

            pathListExSD = new ArrayList<String>();
            nameListExSD = new ArrayList<String>();

            files = new File(pathHeader.get(i)).listFiles();

            if (files != null) {
                Arrays.sort(files, comparator);

                for (int j = 0; j < files.length; j++) {
                    File fileInter = files[j];

                    if (!fileInter.isHidden() && fileInter.canRead() && fileInter.canWrite() && fileInter.isFile() == false) {
                        if (fileInter.isDirectory()) {
                            pathListExSD.add(fileInter.getPath());
                            nameListExSD.add(fileInter.getName());

                            TreeNode fileIntInter = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_folder, fileInter.getName(), fileInter.getPath()));

                            File[] filesIntInter = new File(fileInter.toString()).listFiles();
                            if (filesIntInter != null) {

                                Arrays.sort(filesIntInter, comparator);

                                for (int k = 0; k < filesIntInter.length; k++) {
                                    File fileIntInt = filesIntInter[k];
                                    // Grandchildren use the same visible, readable, writable
                                    // directory filter as the two levels above.
                                    if (!fileIntInt.isHidden() && fileIntInt.canRead() && fileIntInt.canWrite() && fileIntInt.isFile() == false && fileIntInt.isDirectory()) {
                                        fileIntInter.addChild(new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_folder, fileIntInt.getName(), fileIntInt.getPath())));
                                    }
                                }
                                file.addChild(fileIntInter);
                            }
                        }
                    }
                }
                // Added once per top-level directory, after all its children are attached.
                tempDir.addChildren(file);
            }
        }
    }

    /**
     * Same three-level build as getFolderInter from the SD-card lists; getDirExtSDCard must run
     * first or the loop has nothing to add.
     */
    private void getFolderExtSDCard(TreeNode node) {

        TreeNode file = null;
        TreeNode tempDir = node;
        List<String> pathListExSD = new ArrayList<String>();
        List<String> nameListExSD = new ArrayList<String>();
        File[] files = null;

        for (int i = 0; i < listDataHeaderExtSDCard.size(); i++) {

            file = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_folder, listDataHeaderExtSDCard.get(i), pathHeaderExtSDCard.get(i)));

            pathListExSD = new ArrayList<String>();

            nameListExSD = new ArrayList<String>();

            files = new File(pathHeaderExtSDCard.get(i)).listFiles();

            if (files != null) {

                Arrays.sort(files, comparator);

                for (int j = 0; j < files.length; j++) {

                    File fileInter = files[j];

                    if (!fileInter.isHidden() && fileInter.canRead() && fileInter.canWrite() && fileInter.isFile() == false) {
                        if (fileInter.isDirectory()) {
                            pathListExSD.add(fileInter.getPath());
                            nameListExSD.add(fileInter.getName());

                            TreeNode fileIntInter = new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_folder, fileInter.getName(), fileInter.getPath()));

                            File[] filesIntInter = new File(fileInter.toString()).listFiles();

                            if (filesIntInter != null) {

                                Arrays.sort(filesIntInter, comparator);

                                for (int k = 0; k < filesIntInter.length; k++) {

                                    File fileIntInt = filesIntInter[k];

                                    if (!fileIntInt.isHidden() && fileIntInt.canRead() && fileIntInt.canWrite() && fileIntInt.isFile() == false)
                                        if (fileIntInt.isDirectory()) {
                                            fileIntInter.addChild(new TreeNode(new IconTreeItemHolder.IconTreeItem(R.string.vdr_ic_folder, fileIntInt.getName(), fileIntInt.getPath())));
                                        }
                                }
                                file.addChild(fileIntInter);
                            }
                        }
                    }
                }
                tempDir.addChildren(file);
            }
        }
    }

    /**
     * Builds the location note: "[" then a storage root then a string resource. For the SD card
     * the path is cut just before the package name, so "/x/Android/data/<pkg>/files" gives
     * "/x/Android/data/"; a path without the package name is used whole.
     */
    private String noteStorage(Context context,boolean isExternalStorage) {
        String notestorage = "";
        String fullPkg = context.getPackageName();
        String primaryStor = Environment.getExternalStorageDirectory().toString();
        if (isExternalStorage) {
          notestorage = (CommonUtil.sdCardPath.contains(fullPkg))?
                  CommonUtil.sdCardPath.substring(0,CommonUtil.sdCardPath.indexOf(fullPkg)):CommonUtil.sdCardPath;
            notestorage = "[" + notestorage + context.getResources().getString(R.string.vdr_fd_note_location_sdcard);
        } else  {
            notestorage = "[" + primaryStor + context.getResources().getString(R.string.vdr_fd_note_location);
        }
        return notestorage;
    }

    /**
     * Zero or negative sizes give "0". Example: 1,572,864 bytes gives log base 1024 of about 2.06,
     * so 2 groups, 1,572,864 / 1024^2 = 1.5, shown as "1.5 MB".
     */
    private String readableFileSize(long sizeBytes) {
        String readableFileSize = "0";
        if (sizeBytes > 0) {
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            // Floor of the base-1024 logarithm: the unit index into units.
            int digitGroups = (int) (Math.log10(sizeBytes) / Math.log10(1024));

            // At most one decimal digit, with grouping separators: 1234.56 shows as "1,234.6".
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
            readableFileSize = decimalFormat.format(sizeBytes / Math.pow(1024, digitGroups)) + " "
                    + units[digitGroups];
        }
        return readableFileSize;
    }
}
