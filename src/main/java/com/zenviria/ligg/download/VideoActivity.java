/*
 * Plays downloaded videos from the DownloadDatabase entity list inside a player view, tracking the
 * current list index in position. onCreate hands over a callback that builds the CustomPlayer and
 * keeps it in player, then starts playback at the index sent in the intent. playNext, playPrevious
 * and playNextByRepeatMode each choose a new index and then call playVideo. The repeat mode lives
 * in the injected AppConfig: cycleRepeatMode advances it and getRepeatModeIcon maps it to an icon.
 * toggleOrientation locks the screen orientation and saves the earlier request so that
 * restoreOrientation can put it back.
 */
package com.zenviria.ligg.download;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;

import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.dxh.player.CustomPlayer;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.utils.CommonUtils;
import com.soulhouse.download.hdvideo.R;

import java.util.List;
import java.util.Random;

import tcking.github.com.giraffeplayer2.VideoInfo;
import tcking.github.com.giraffeplayer2.VideoView;
import tcking.github.com.giraffeplayer2.i;

public class VideoActivity extends AppCompatActivity {

    /**
     * Filled by BroApp.getComponent().inject in onCreate; cycleRepeatMode, playNextByRepeatMode
     * and getRepeatModeIcon all read it, so they must not run before injection.
     */
    AppConfig settings;

    private VideoView videoView;
    private CustomPlayer player;
    /**
     * Index into DownloadDatabase.getEntities(), re-read on every call, so it points at the
     * intended video only while that list's order stays the same.
     */
    private int position;
    /**
     * Holds the request saved by the last toggleOrientation; before any toggle, restoreOrientation
     * applies UNSPECIFIED.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BroApp.getComponent().inject(this);

        i.c().a(new i.a_2() {
            @Override
            public tcking.github.com.giraffeplayer2.f_2 a(Context context, VideoInfo info) {
                player = new CustomPlayer(context);
                return player;
            }
        });

        setContentView(R.layout.act_video);

        // Index into the DownloadDatabase entity list, as VideoListFragment puts it; an absent
        // extra means the first entry.
        int extra = getIntent().getIntExtra("this_is_cur_video", 0);

        videoView = findViewById(R.id.vdr_video_view);
        playVideo(extra);
    }

    public void playVideo(int position) {
        this.position = position;
        List<DownloadEntity> entities = DownloadDatabase.getInstance(this).getEntities();
        // An index outside the list throws IndexOutOfBoundsException; for example, the default 0
        // fails on an empty database.
        DownloadEntity entity = entities.get(position);

        videoView.a(entity.getPath());
        videoView.getPlayer().start();
        videoView.getVideoInfo().a(false);
        videoView.getPlayer().a(1);
        videoView.getVideoInfo().a(entity.getName());
        videoView.getVideoInfo().a(getResources().getColor(R.color.white));
        player.resetState();
        player.setRepeatIcon(getRepeatModeIcon());
    }

    public void playNext() {
        List<DownloadEntity> entities = DownloadDatabase.getInstance(this).getEntities();
        // Upper bound checked against the current list size: with 3 entries and position 2, only a
        // toast is shown and position stays.
        if (position + 1 >= entities.size()) {
            CommonUtils.showToast(this, R.string.vdr_no_next_video);
            return;
        }

        position = position + 1;
        playVideo(position);
    }

    public void playPrevious() {
        // Only the lower bound matters here; at position 0 the toast appears and nothing plays.
        if (position - 1 < 0) {
            CommonUtils.showToast(this, R.string.vdr_no_previous_video);
            return;
        }

        position = position - 1;
        playVideo(position);
    }

    public int cycleRepeatMode() {
        int mode = settings.getRepeatMode();
        mode = mode + 1;
        // Steps through 0, 1, 2, 3 and back to 0; any stored value of 3 or more wraps to 0 after
        // the increment.
        if (mode >= 4) mode = 0;

        settings.setRepeatMode(mode);
        return mode;
    }

    public void playNextByRepeatMode() {
        int next;
        switch (settings.getRepeatMode()) {
            case 0:     //default mode, play once
                // At the last entry, play-once mode closes the activity instead of wrapping.
                if (position + 1 >= DownloadDatabase.getInstance(this).getEntities().size()) {
                    finish();
                    return;
                }

                next = position + 1;
                break;
            case 1:     //shuffle mode
                // Any index from 0 to size-1 can come out, the current one included;
                // Random.nextInt needs a positive bound, so the list must not be empty.
                next = new Random()
                        .nextInt(DownloadDatabase.getInstance(this).getEntities().size());
                break;
            case 2:     // repeat mode
                next = position;
                break;
            case 3:     //loop mode
                // Loop mode wraps: with 3 entries, position 2 goes to 0.
                if (position + 1 >= DownloadDatabase.getInstance(this).getEntities().size()) {
                    next = 0;
                } else {
                    next = position + 1;
                }
                break;
            default:
                // A mode outside 0 to 3 leaves the current video as it is.
                return;
        }

        playVideo(next);
    }

    public void showCurrentVideoInfo() {
        // An out-of-range index, such as one left behind after entries were deleted, shows
        // nothing.
        if (this.position < 0 ||
                this.position >= DownloadDatabase.getInstance(this).getEntities().size()) {
            return;
        }

        DownloadEntity entity =
                DownloadDatabase.getInstance(this).getEntities().get(this.position);
        CommonUtil.showVideoInfo(this, entity);
    }

    public void restoreOrientation() {
        setRequestedOrientation(savedOrientation);
    }

    // Locks the requested orientation to the current one, remembering the previous request
    public void toggleOrientation() {
        // Saved before the switch, so even an orientation value outside the two cases overwrites
        // what restoreOrientation will apply.
        savedOrientation = getRequestedOrientation();
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    int rotation =getWindowManager().getDefaultDisplay().getRotation(); //获取方向
                    // In portrait, a display rotation of 90 or 180 locks to reverse portrait and
                    // the break skips the plain request; rotation 0 or 270 falls through to normal
                    // portrait.
                    if (rotation == Surface.ROTATION_90 || rotation ==  Surface.ROTATION_180) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    }
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    int rotation =getWindowManager().getDefaultDisplay().getRotation(); //获取方向
                    // In landscape, rotation 180 or 270 locks to reverse landscape; 0 or 90 gives
                    // normal landscape.
                    if (rotation != Surface.ROTATION_0 && rotation !=  Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    }
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Icons follow the same 0 to 3 numbering as playNextByRepeatMode; any other stored value shows
     * the play-once icon.
     */
    public int getRepeatModeIcon() {
        switch (settings.getRepeatMode()) {
            case 0:
                return R.drawable.ic_repeat_order;
            case 1:
                return R.drawable.ic_repeat_shuffle;
            case 2:
                return R.drawable.ic_repeat_repeat;
            case 3:
                return R.drawable.ic_repeat_loop;
        }

        return R.drawable.ic_repeat_order;
    }

}
