/*
 * Shows a screen of downloads with two pages, in-progress at index 0 and finished at index 1, each
 * with its own toolbar for selection mode, select-all and batch delete. In-progress entities come
 * from the DownloadManager singleton's entities list and finished ones from DownloadDatabase. Each
 * entity's checked flag holds the selection, which the title counts, the select-all toggles and
 * the delete dialog all read. Background code posts integer codes through the static sendMessage
 * to UiHandler, which refreshes the pages and the tab badges. The badge numbers live in
 * CommonUtil's static downloadingCount and finishedCount fields.
 */
package com.zenviria.ligg.download;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bana.lib.FeedbackPrompt;
import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.utils.CommonUtils;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.dxh.data.UncaughtExceptionHandler;
import com.zenviria.ligg.download.fragment.FinishedFragment;
import com.zenviria.ligg.download.fragment.ProgressFragment;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.dxh.notification.NotificationHelper;
import com.zenviria.ligg.download.util.CommonUtil;
import com.liulishuo.filedownloader.FileDownloader;
import com.soulhouse.download.hdvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Both toolbars sit in one layout and only the one for the current page is visible, so the back
 * key and UiHandler use isShown on them to decide whose edit mode applies.
 */
public class FilesAct extends AppCompatActivity implements View.OnClickListener {
    /**
     * ProgressFragment标题控件
     */
    private TextView          progressTitle;
    /**
     * ProgressFragment删除按钮
     */
    private ImageView         deleteProgressIcon;
    /**
     * ProgressFragment选择按钮
     */
    private ImageView         checkProgressIcon;
    /**
     * ProgressFragment菜单按钮
     */
    private ImageView         menuProgressIcon;

    /**
     * FinishedFragment标题控件
     */
    private TextView          finishedTitle;

    /**
     * FinishedFragment全选控件
     */
    private ImageView         checkFinishedIcon;

    /**
     * 底部删除控件
     */
    private LinearLayout      deleteBottomBar;

    /**
     * ProgressFragment
     */
    private ProgressFragment  progressFragment;

    /**
     * FinishedFragment
     */
    private FinishedFragment  finishedFragment;

    /**
     * Tabs are first built from the pager's titles by setupWithViewPager, then each one gets a
     * custom view with a title and a count badge.
     */
    private TabLayout         tabLayout;

    /**
     * Holds the text from CommonUtil.getMemoryInfo and is shown only while the finished page is in
     * selection mode and that text is not empty.
     */
    private TextView          memoryText;

    /**
     * Exactly one of these two is visible: onCreate picks it from the start page and
     * onPageSelected swaps them.
     */
    private LinearLayout      progressToolbar;
    private LinearLayout      finishedToolbar;

    /**
     * Set in onDestroy so that UiHandler drops messages already queued for a destroyed activity;
     * onCreate resets it.
     */
    private boolean           destroyed;

    /**
     * ViewPager
     */
    private MyViewPager      viewPager;
    /**
     * ViewPagerAdapter
     */
    private FragmentAdapter pagerAdapter;
    /**
     * 第一次恢复已下载任务
     */
    private boolean firstResume;

    /**
     * Static, so background code can post without holding the activity. Each onCreate replaces it,
     * so only the newest instance gets messages. sendMessage does nothing until the first onCreate
     * has run, nor after the newest instance's onDestroy.
     */
    private static Handler             handler;
    // This instance's handler, taken out of the static one at destroy unless a newer one replaced it
    private Handler                    uiHandler;

    /**
     * Codes are 0 to refresh the pages and the visible selection title, 1 to recount running
     * downloads for the badge, and 2 to refresh the pages only; UiHandler ignores any other code.
     * The handler is created on the main thread, so the work is queued there whatever thread calls
     * this.
     */
    public static void sendMessage(int message) {
        if (handler != null) {
            Message msg = Message.obtain(null, message);
            handler.sendMessage(msg);
        }
    }

    // Set when the feedback prompt was shown, so the next resume skips the background task once
    private boolean feedbackShown = false;

    /**
     * An inner class so handleMessage can reach the activity's views and fragments. onCreate
     * builds it with Handler's no-argument constructor, which binds it to that thread's looper.
     */
    @SuppressLint("HandlerLeak")
    class UiHandler extends Handler {

        private UiHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages queued before onDestroy can still be delivered afterwards, and touching the
            // views then would act on a finished activity.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                // Refresh the pages and the selection title of the visible toolbar
                case 0:
                    refreshProgressList();
                    // Only the page whose toolbar is visible has its title recounted, and only
                    // while that page is in edit mode, when the title shows the number of checked
                    // entities.
                    if (progressToolbar.isShown()) {
                        if (progressFragment.isEditMode()) {
                            updateProgressTitle();
                        }
                    } else if (finishedToolbar.isShown()) {
                        if (finishedFragment.isEditMode()) {
                            updateFinishedTitle();
                        }
                    }
                    break;
                // Recount the running downloads for the tab badge
                case 1:
                    // Reset first because the loop counts from scratch. FileDownloader uses
                    // positive statuses for pending or active states, so, for example, statuses 3,
                    // -2 and 6 give a badge of 2.
                    CommonUtil.downloadingCount = 0;
                    for (DownloadEntity entity : DownloadManager.getInstance().entities) {
                        if (FileDownloader.getImpl().getStatus(entity.getUrl(), entity.getPath()) > 0) {
                            CommonUtil.downloadingCount++;
                        }
                    }
                    refreshTabCounts();
                    break;
                // Refresh the pages only
                case 2:
                    refreshProgressList();
                    break;
            }
        }

    }

    /**
     * The order of addFragment sets the page index: progress is 0 and finished is 1. This matches
     * the position_viewpager extra, the switch in onPageSelected and the loop bound of 2 in the
     * tab methods. The fragment references are kept so toolbar clicks can switch their edit mode
     * and reach their adapters.
     */
    private void setupPager(ViewPager viewPager) {
        pagerAdapter =
                new FragmentAdapter(getSupportFragmentManager());
        progressFragment =
                ProgressFragment.newInstance(0);
        finishedFragment =
                FinishedFragment.newInstance(1);
        pagerAdapter.addFragment(progressFragment, getString(R.string.vdr_progress_fix));
        pagerAdapter.addFragment(finishedFragment, getString(R.string.vdr_finished_fix));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Entering selection mode sets the title to the selected string for zero, and leaving it sets
     * the title to empty. onPageSelected later reads an empty title as selection mode off.
     * Entities' checked flags are left as they are in both directions.
     */
    private void setProgressSelectionMode(boolean status) {
        if (status) {
            progressTitle.setText(getString(R.string.vdr_selected, 0).toUpperCase());
            deleteProgressIcon.setVisibility(View.VISIBLE);
            checkProgressIcon.setVisibility(View.VISIBLE);
            deleteBottomBar.setVisibility(View.VISIBLE);
            menuProgressIcon.setVisibility(View.GONE);
            progressFragment.setEditMode(true);
        } else {
            progressTitle.setText("");
            deleteProgressIcon.setVisibility(View.GONE);
            checkProgressIcon.setVisibility(View.GONE);
            deleteBottomBar.setVisibility(View.GONE);
            menuProgressIcon.setVisibility(View.VISIBLE);
            progressFragment.setEditMode(false);
        }
    }

    /**
     * Works like the progress version, plus the memory text, which stays hidden if getMemoryInfo
     * gives null or empty. The finished toolbar has no menu icon to swap.
     */
    private void setFinishedSelectionMode(boolean mode) {
        if (mode) {
            String memory = CommonUtil.getMemoryInfo(this, appConfig);
            if (!TextUtils.isEmpty(memory)) {
                memoryText.setText(memory);
                memoryText.setVisibility(View.VISIBLE);
            }
            deleteBottomBar.setVisibility(View.VISIBLE);
            finishedTitle.setText(getString(R.string.vdr_selected, 0).toUpperCase());
            checkFinishedIcon.setVisibility(View.VISIBLE);
            finishedFragment.setEditMode(true);
        } else {
            deleteBottomBar.setVisibility(View.GONE);
            memoryText.setVisibility(View.GONE);
            finishedTitle.setText("");
            checkFinishedIcon.setVisibility(View.GONE);
            finishedFragment.setEditMode(false);
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each list belongs to page i.
     */
    class FragmentAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments   = new ArrayList<Fragment>();
        private final List<String> titles           = new ArrayList<String>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE marks every page as changed on notifyDataSetChanged, so each refresh from
         * refreshProgressList makes the pager drop and re-add its pages instead of keeping their
         * current views.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Called only from setupPager, before the adapter is set on the pager, so getCount never
         * changes under it afterwards.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

    /**
     * Replaces both tabs' views with fresh ones from createTabView, padded 15dp top and bottom. It
     * is called again after each adapter change, because TabLayout rebuilds its tabs from the
     * adapter and loses the custom views. If getTabAt gives null, the catch logs the trace and
     * returns, leaving any later tab untouched.
     */
    private void setupTabs() {
        for (int i = 0; i < 2; i++) {
            try {
                tabLayout.getTabAt(i).setCustomView(createTabView(i));
                tabLayout.getTabAt(i).getCustomView()
                        .setPadding(0,
                                CommonUtils.dp2px(15.0F),
                                0,
                                CommonUtils.dp2px(15.0F));
            } catch (Exception ignored) {
                ignored.printStackTrace();
                return;
            }
        }
    }

    /**
     * A badge shows its count only when it is above zero. INVISIBLE rather than GONE keeps the
     * badge's space, so the title does not shift. Position 0 reads downloadingCount and any other
     * position reads finishedCount.
     */
    private View createTabView(int position) {
        View root = getLayoutInflater().inflate(R.layout.tab_lay_act_fil, null);
        TextView tvTitle = root.findViewById(R.id.vdr_tv_title);
        TextView tvCount = root.findViewById(R.id.vdr_tv_count);
        if (position == 0) {
            tvTitle.setText(getString(R.string.vdr_progress_fix));
            if (CommonUtil.downloadingCount > 0) {
                tvCount.setVisibility(View.VISIBLE);
                tvCount.setText(CommonUtil.downloadingCount + "");
            } else {
                tvCount.setVisibility(View.INVISIBLE);
            }
        } else {
            tvTitle.setText(getString(R.string.vdr_finished_fix));
            if (CommonUtil.finishedCount > 0) {
                tvCount.setVisibility(View.VISIBLE);
                tvCount.setText(CommonUtil.finishedCount + "");
            } else {
                tvCount.setVisibility(View.INVISIBLE);
            }
        }
        return root;
    }

    /**
     * Updates the badges in place. If a tab or its custom view is missing, for example after the
     * tabs were rebuilt, the resulting exception is caught and both tabs are rebuilt by setupTabs,
     * which reads the same counts.
     */
    private void refreshTabCounts() {
        for (int i = 0; i < 2; i++) {
            try {
                TextView tvCount =
                        tabLayout.getTabAt(i).getCustomView()
                                .findViewById(R.id.vdr_tv_count);
                if (0 == i) {
                    if (CommonUtil.downloadingCount <= 0) {
                        tvCount.setVisibility(View.INVISIBLE);
                    } else {
                        tvCount.setVisibility(View.VISIBLE);
                        tvCount.setText(CommonUtil.downloadingCount + "");
                    }
                } else {
                    if (CommonUtil.finishedCount <= 0) {
                        tvCount.setVisibility(View.INVISIBLE);
                    } else {
                        tvCount.setVisibility(View.VISIBLE);
                        tvCount.setText(CommonUtil.finishedCount + "");
                    }
                }
            } catch (Exception e) {
                setupTabs();
                return;
            }
        }
    }

    /**
     * Must run after setContentView. Every clickable view here and in bindFinishedViews shares the
     * one onClick, which switches on the view id.
     */
    private void bindProgressViews() {
        progressTitle =
                findViewById(R.id.vdr_title_progress);
        deleteProgressIcon =
                findViewById(R.id.vdr_delete_progress);
        deleteProgressIcon.setOnClickListener(this);
        checkProgressIcon =
                findViewById(R.id.vdr_check_progress);
        checkProgressIcon.setOnClickListener(this);
        menuProgressIcon =
                findViewById(R.id.vdr_menu_progress);
        menuProgressIcon.setOnClickListener(this);
        findViewById(R.id.vdr_back_progress).setOnClickListener(this);
    }

    private void bindFinishedViews() {
        finishedTitle =
                findViewById(R.id.vdr_title_finished);
        checkFinishedIcon =
                findViewById(R.id.vdr_check_finished);
        checkFinishedIcon.setOnClickListener(this);
        findViewById(R.id.vdr_delete_finished).setOnClickListener(this);
        findViewById(R.id.vdr_back_finish).setOnClickListener(this);
    }

    /**
     * Returns without doing anything until onCreate has set the pager and the adapter. The work
     * goes through runOnUiThread, so callers off the main thread are allowed; on the main thread
     * it runs at once. The tabs are rebuilt afterwards because the adapter change resets them.
     */
    public void refreshProgressList() {
        if (viewPager == null
                || pagerAdapter == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.getAdapter().notifyDataSetChanged();
                setupTabs();
            }
        });
    }

    /**
     * Counts the checked entities in DownloadManager's list. For example, 5 entities with 2
     * checked give the selected string formatted with 2, then upper-cased.
     */
    public void updateProgressTitle() {
        int selectedNumber = 0;
        for (DownloadEntity entity : DownloadManager.getInstance().entities) {
            if (entity.isChecked()) {
                selectedNumber++;
            }
        }
        progressTitle.setText(getString(R.string.vdr_selected, selectedNumber).toUpperCase());
    }

    /**
     * Does the same count over the database's finished entities, which getEntities fetches again
     * on each call.
     */
    public void updateFinishedTitle() {
        int selectedNumber = 0;
        for (DownloadEntity entity : DownloadDatabase.getInstance(this).getEntities()) {
            if (entity.isChecked()) {
                selectedNumber++;
            }
        }
        finishedTitle.setText(getString(R.string.vdr_selected, selectedNumber).toUpperCase());
    }

    /**
     * In selection mode, the first back press only leaves that mode and a second one finishes the
     * activity. If neither toolbar is shown, the press is consumed without finishing.
     */
    @Override
    public void onBackPressed() {
        if (progressToolbar.isShown()) {
            if (progressFragment.isEditMode()) {
                setProgressSelectionMode(false);
                return;
            }
        } else if (finishedToolbar.isShown()) {
            if (finishedFragment.isEditMode()) {
                setFinishedSelectionMode(false);
                return;
            }
        } else {
            return;
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both back icons reuse onBackPressed, so they follow the same rule of leaving
            // selection mode first.
            case R.id.vdr_back_finish:
            case R.id.vdr_back_progress:
                onBackPressed();
                break;
            // The progress toolbar's delete icon only leaves selection mode; entering it goes
            // through the options menu's batch delete item.
            case R.id.vdr_delete_progress:
                setProgressSelectionMode(false);
                break;
            case R.id.vdr_check_progress:
                // Select-all toggle: if every entity is checked, all are unchecked; otherwise all
                // are checked. An empty list counts as all checked, so the title shows zero. For
                // example, 3 of 4 checked becomes 4 checked, and the title takes getTaskCount.
                boolean isAllChecked = true;
                for (DownloadEntity entity : DownloadManager.getInstance().entities) {
                    if (!entity.isChecked()) {
                        isAllChecked = false;
                        break;
                    }
                }
                for (DownloadEntity entity : DownloadManager.getInstance().entities) {
                    entity.setChecked(!isAllChecked);
                }
                if (isAllChecked) {
                    progressTitle.setText(
                            getString(R.string.vdr_selected, 0).toUpperCase());
                } else {
                    progressTitle.setText(getString(R.string.vdr_selected,
                            DownloadManager.getInstance().getTaskCount())
                            .toUpperCase());
                }
                progressFragment.adapter.notifyDataSetChanged();
                break;
            case R.id.vdr_menu_progress:
                openOptionsMenu();
                break;
            // On the finished page this icon switches selection mode both on and off.
            case R.id.vdr_delete_finished:
                if (finishedFragment.isEditMode()) {
                    setFinishedSelectionMode(false);
                } else {
                    setFinishedSelectionMode(true);
                }
                break;
            case R.id.vdr_check_finished:
                // Same toggle rule as the progress page, except the title count is the size of the
                // database's entity list.
                boolean isAllFinishedChecked = true;
                for (DownloadEntity entity : DownloadDatabase.getInstance(this).getEntities()) {
                    if (!entity.isChecked()) {
                        isAllFinishedChecked = false;
                        break;
                    }
                }
                for (DownloadEntity entity : DownloadDatabase.getInstance(this).getEntities()) {
                    entity.setChecked(!isAllFinishedChecked);
                }
                if (isAllFinishedChecked) {
                    finishedTitle.setText(getString(R.string.vdr_selected,
                            0).toUpperCase());
                } else {
                    finishedTitle.setText(
                            getString(R.string.vdr_selected,
                                    DownloadDatabase.getInstance(this).getEntities().size())
                                    .toUpperCase());
                }
                finishedFragment.adapter.notifyDataSetChanged();
                break;
            case R.id.vdr_ll_delete_bottom:
                // The bottom bar is shared by both pages, so the dialog's delete button acts on
                // whichever page is current when it is pressed, not when the dialog opened.
                final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
                dialog.setContentView(R.layout.dia_del);
                dialog.findViewById(R.id.vdr_btn_cancel)
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                dialog.findViewById(R.id.vdr_btn_delete)
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        switch (viewPager.getCurrentItem()) {
                                            case 0:
                                                // A copy is walked so that removals made by
                                                // removeEntity cannot disturb the iteration.
                                                List<DownloadEntity> downloadingList =
                                                        new ArrayList<>(DownloadManager.getInstance().entities);
                                                for (DownloadEntity entity : downloadingList) {
                                                    if (entity.isChecked()) {
                                                        // Each checked download is paused before its task,
                                                        // notification and entity are dropped. Then its
                                                        // temporary file from FileDownloadUtils.getTempPath
                                                        // is deleted, while the file at the target path
                                                        // itself is not touched.
                                                        FileDownloader.getImpl().pause(entity.getId());
                                                        DownloadManager.getInstance().removeTask(entity.getId());
                                                        NotificationHelper.getNotificationManager().cancel(entity.getId());
                                                        DownloadManager.getInstance().removeEntity(entity);
                                                        File file =
                                                                new File(com.liulishuo.filedownloader.util.FileDownloadUtils.getTempPath(entity.getPath()));
                                                        file.delete();
                                                    }
                                                }
                                                setProgressSelectionMode(false);
                                                break;

                                            case 1:
                                                // A copy is walked here too. Each checked entity
                                                // only has its notification cancelled and its
                                                // database row deleted; no file is removed in this
                                                // code.
                                                List<DownloadEntity> downloadedList =
                                                        new ArrayList<>(DownloadDatabase.getInstance(FilesAct.this)
                                                                .getEntities());
                                                for (DownloadEntity entity : downloadedList) {
                                                    if (entity.isChecked()) {
                                                        NotificationHelper.getNotificationManager().cancel(entity.getId());
                                                        DownloadDatabase.getInstance(FilesAct.this)
                                                                .delete(entity);
                                                    }
                                                }
                                                setFinishedSelectionMode(false);
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                dialog.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BroApp.getInstance().addActivity(this);
        // appConfig is filled here; getMemoryInfo and createTask read it later.
        BroApp.getComponent().inject(this);
        setContentView(R.layout.act_fil);
        destroyed = false;
        firstResume = true;
        // The static and the instance references point to the same handler, so onDestroy can tell
        // whether a newer instance has since replaced the static one.
        handler = uiHandler = new UiHandler();
        // The start page defaults to 1 (finished), and 0 opens in-progress. It picks the visible
        // toolbar and the pager's first item.
        int targetPage =
                getIntent().getIntExtra("position_viewpager", 1);
        // Opening on the finished page clears its badge count and may show the feedback prompt.
        // The boolean result is kept so the next onResume skips its background step once.
        if (targetPage == 1) {
            CommonUtil.finishedCount = 0;
            feedbackShown = FeedbackPrompt.showIfNeeded(this,
                    2,
                    "feedback@mail.example",
                    getResources().getString(R.string.vdr_app_name) + " videodownloader-" + getString(R.string.vdr_version_name));
        }
        Toolbar toolbar =
                findViewById(R.id.vdr_toolbar_files);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        progressToolbar = findViewById(R.id.vdr_toolbar_progress);
        progressToolbar.setVisibility(targetPage == 0 ? View.VISIBLE : View.GONE);
        // bringToFront draws each toolbar above its siblings in the shared parent.
        progressToolbar.bringToFront();
        finishedToolbar = findViewById(R.id.vdr_toolbar_finished);
        finishedToolbar.setVisibility(targetPage == 1 ? View.VISIBLE : View.GONE);
        finishedToolbar.bringToFront();
        bindProgressViews();
        bindFinishedViews();
        memoryText = findViewById(R.id.vdr_tv_memory);
        deleteBottomBar = findViewById(R.id.vdr_ll_delete_bottom);
        deleteBottomBar.setOnClickListener(this);
        viewPager =
                findViewById(R.id.vdr_viewpager);
        setupPager(viewPager);
        viewPager.setEnableScroll(true);
        // With only two pages, this keeps both fragments alive, so their views and edit state
        // survive page switches.
        viewPager.setOffscreenPageLimit(2);
        // Set before the listener is added, so the start page does not fire onPageSelected and
        // repeat the prompt handled above.
        viewPager.setCurrentItem(targetPage);
        viewPager
                .addOnPageChangeListener(
                        new ViewPager.OnPageChangeListener() {

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }

                            @Override
                            public void onPageScrolled(int position,
                                    float positionOffset,
                                    int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                switch (position) {
                                    case 0:
                                        if (!TextUtils.isEmpty(progressTitle.getText())) {
                                            deleteBottomBar.setVisibility(View.VISIBLE);
                                        } else {
                                            deleteBottomBar.setVisibility(View.GONE);
                                        }
                                        memoryText.setVisibility(View.GONE);
                                        progressToolbar.setVisibility(View.VISIBLE);
                                        finishedToolbar.setVisibility(View.GONE);
                                        break;

                                    case 1:
                                        if (!TextUtils.isEmpty(finishedTitle.getText())) {
                                            memoryText.setVisibility(View.VISIBLE);
                                            deleteBottomBar.setVisibility(View.VISIBLE);
                                        } else {
                                            memoryText.setVisibility(View.GONE);
                                            deleteBottomBar.setVisibility(View.GONE);
                                        }
                                        progressToolbar.setVisibility(View.GONE);
                                        finishedToolbar.setVisibility(View.VISIBLE);
                                        // Viewing the finished page clears its badge and repeats
                                        // the feedback check from onCreate, storing its result the
                                        // same way.
                                        CommonUtil.finishedCount = 0;
                                        refreshTabCounts();
                                        feedbackShown = FeedbackPrompt.showIfNeeded(FilesAct.this, 2,
                                                "feedback@mail.example",
                                                getResources().getString(R.string.vdr_app_name)
                                                        + " videodownloader-"
                                                        + getString(R.string.vdr_version_name));
                                        break;
                                }
                            }
                        });
        tabLayout =
                findViewById(R.id.vdr_id_tabs);
        // Tabs must exist from setupWithViewPager before setupTabs can give them custom views.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fil, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Only clears the static handler if it is still this instance's, so a newer instance
        // created before this one is destroyed keeps receiving messages.
        if (handler == uiHandler) {
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On devices at API 16 or lower whose manufacturer string matches this value, the hardware
        // menu key opens the options menu explicitly. Every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
                && Build.MANUFACTURER.compareTo("LGE") == 0) {
            openOptionsMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.vdr_action_batch_delete:
                // Batch delete enters selection mode on the progress page only.
                setProgressSelectionMode(true);
                break;
            case R.id.vdr_action_pause_all:
                FileDownloader.getImpl().pauseAll();
                break;
            case R.id.vdr_action_resume_all:
                List<com.liulishuo.filedownloader.BaseDownloadTask> resumeList =
                        new ArrayList<>();
                for (DownloadEntity entity : DownloadManager.getInstance().entities) {
                    // Only entities with a negative status, meaning paused, failed or completed in
                    // FileDownloader's scheme, get a fresh task from CommonUtil.createTask, after
                    // a pause on the old id. The new tasks are registered with DownloadManager,
                    // then started together, and the list is refreshed only if at least one was
                    // queued.
                    if (FileDownloader.getImpl().getStatus(entity.getUrl(), entity.getPath()) < 0) {
                        FileDownloader.getImpl().pause(entity.getId());
                        com.liulishuo.filedownloader.BaseDownloadTask newTask = CommonUtil.createTask(entity, appConfig);
                        DownloadManager.getInstance().addTask(newTask);
                        resumeList.add(newTask);
                    }
                }
                if (resumeList.size() > 0) {
                    DownloadManager.getInstance().startTasks(resumeList);
                    refreshProgressList();
                }
                break;
        }
        // The super call runs for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume after onCreate. On a later resume, a pending feedback flag
        // is only cleared; otherwise an UncaughtExceptionHandler is built with this activity and
        // executed.
        if (!firstResume) {
            if (feedbackShown) {
                feedbackShown = false;
            } else {
                UncaughtExceptionHandler defaultHandler =
                        new UncaughtExceptionHandler(this);
                defaultHandler.execute();
            }
        }
        firstResume = false;
    }

    /**
     * Read by getMemoryInfo and createTask. No line of this class assigns it, so it depends on the
     * inject call in onCreate.
     */
    AppConfig     appConfig;
}
