// Stands in for the GiraffePlayer2 video player library, which is not served here.
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * The view that shows the video. It holds an android.widget.VideoView; the player is made once,
 * through the creator set on i.c(), on the first a(path).
 */
public class VideoView extends FrameLayout {

    private final android.widget.VideoView display;
    private final VideoInfo videoInfo = new VideoInfo();
    private f_2 player;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        display = new android.widget.VideoView(context);
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        display.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player != null) {
                    player.onCompletion();
                }
            }
        });
    }

    /** Sets the path to play, making the player first if this view has none yet. */
    public void a(String path) {
        if (player == null) {
            player = i.c().createPlayer(getContext(), videoInfo);
            player.attach(display);
        }
        display.setVideoPath(path);
    }

    /** The player, or null before the first a(path). */
    public f_2 getPlayer() {
        return player;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
}
