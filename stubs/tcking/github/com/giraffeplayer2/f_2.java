// Stands in for the GiraffePlayer2 video player library, which is not served here.
package tcking.github.com.giraffeplayer2;

import android.content.Context;

/**
 * The player. It drives the android.widget.VideoView that its VideoView holds, and hears from it
 * when playback ends.
 */
public class f_2 {

    protected final Context context;

    private android.widget.VideoView display;
    private int displayMode;

    public f_2(Context context) {
        this.context = context;
    }

    /** Called by VideoView once, when it makes this player. */
    void attach(android.widget.VideoView display) {
        this.display = display;
    }

    /** Starts (or resumes) playback of the path last given to the VideoView. */
    public void start() {
        if (display != null) {
            display.start();
        }
    }

    /** Sets the display (aspect) mode. The stand-in keeps the value; its VideoView keeps the aspect. */
    public void a(int mode) {
        displayMode = mode;
    }

    /** Called when the current video plays to its end. The plain player does nothing more. */
    protected void onCompletion() {
    }
}
