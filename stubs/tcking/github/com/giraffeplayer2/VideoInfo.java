// Stands in for the GiraffePlayer2 video player library, which is not served here.
package tcking.github.com.giraffeplayer2;

/**
 * What the player shows around the video: whether the top bar shows, the title and its colour.
 */
public class VideoInfo {

    private boolean showTopBar = true;
    private String title;
    private int titleColor;

    /** Shows or hides the top bar. */
    public void a(boolean showTopBar) {
        this.showTopBar = showTopBar;
    }

    /** Sets the title. */
    public void a(String title) {
        this.title = title;
    }

    /** Sets the title's colour. */
    public void a(int titleColor) {
        this.titleColor = titleColor;
    }
}
