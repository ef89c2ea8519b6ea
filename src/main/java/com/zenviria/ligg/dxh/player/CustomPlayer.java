/*
 * Extends f_2 to wire the video screen's control bar to VideoActivity and to hand the end of a
 * video back to it. The constructor first finds the activity by unwrapping the given context. It
 * then attaches listeners that call the activity's previous, next, repeat, info and rotate
 * methods. The rotate listener alternates between two activity calls using the orientationLocked
 * flag. onCompletion leaves the choice of what plays next to the activity's repeat mode.
 */
package com.zenviria.ligg.dxh.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ImageView;

import com.soulhouse.download.hdvideo.R;
import com.zenviria.ligg.download.VideoActivity;

import tcking.github.com.giraffeplayer2.f_2;

/**
 * The player of VideoActivity. It binds the control bar of act_video (previous, next, repeat,
 * info, rotate) to the activity, and asks the activity for the next video when one ends.
 *
 * The player is made by the VideoView on its first a(path), after setContentView, so the control
 * bar can be found in the constructor.
 */
public class CustomPlayer extends f_2 {

    private final VideoActivity activity;
    private final ImageView repeatButton;

    // True after a rotate tap locked the orientation: the next tap restores it.
    private boolean orientationLocked;

    public CustomPlayer(Context context) {
        super(context);
        // Runs before any findViewById, because every listener below calls into this activity;
        // findActivity throws when no VideoActivity is reached, so the player cannot be built on
        // any other screen.
        activity = findActivity(context);

        activity.findViewById(R.id.vdr_btn_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playPrevious();
            }
        });
        activity.findViewById(R.id.vdr_btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playNext();
            }
        });

        // Kept in a field because setRepeatIcon changes this button's image later, not only from
        // its own listener.
        repeatButton = activity.findViewById(R.id.vdr_btn_repeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cycleRepeatMode stores the new mode; getRepeatModeIcon reads the stored one.
                activity.cycleRepeatMode();
                setRepeatIcon(activity.getRepeatModeIcon());
            }
        });

        activity.findViewById(R.id.vdr_btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showCurrentVideoInfo();
            }
        });
        activity.findViewById(R.id.vdr_btn_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap (flag false) calls toggleOrientation and the second calls
                // restoreOrientation; the flag flips after each call, so taps keep alternating in
                // that order.
                if (orientationLocked) {
                    activity.restoreOrientation();
                } else {
                    activity.toggleOrientation();
                }
                orientationLocked = !orientationLocked;
            }
        });
    }

    /**
     * Called for each new video. The player keeps no state of its own per video: the rotate lock
     * belongs to the screen, so the next tap still restores the orientation after a video change.
     */
    public void resetState() {
    }

    /** Shows the given drawable on the repeat button. */
    public void setRepeatIcon(int drawableRes) {
        // Expects a drawable resource id, such as the one getRepeatModeIcon returns.
        repeatButton.setImageResource(drawableRes);
    }

    /** The video played to its end: the repeat mode picks what comes next. */
    @Override
    protected void onCompletion() {
        // Only the activity decides what follows: the same video, the next one, or nothing.
        activity.playNextByRepeatMode();
    }

    // The VideoView passes its own context, which is the activity or a wrapper around it.
    private static VideoActivity findActivity(Context context) {
        Context current = context;
        // Walks the wrapper chain through getBaseContext until it meets a VideoActivity; a context
        // that is not a ContextWrapper ends the walk and leads to the exception below.
        while (current instanceof ContextWrapper) {
            if (current instanceof VideoActivity) {
                return (VideoActivity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        throw new IllegalArgumentException("CustomPlayer needs the VideoActivity's context");
    }
}
