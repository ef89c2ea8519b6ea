// Stands in for the GiraffePlayer2 video player library, which is not served here.
package tcking.github.com.giraffeplayer2;

import android.content.Context;

/**
 * The player manager: one instance, holding the creator through which every VideoView makes its
 * player.
 */
public class i {

    private static final i INSTANCE = new i();

    private a_2 creator;

    private i() {
    }

    /** The one instance. */
    public static i c() {
        return INSTANCE;
    }

    /** Sets the creator used by the next player a VideoView makes. */
    public void a(a_2 creator) {
        this.creator = creator;
    }

    /** Makes a player through the creator, or a plain player when no creator was set. */
    f_2 createPlayer(Context context, VideoInfo info) {
        if (creator == null) {
            return new f_2(context);
        }
        return creator.a(context, info);
    }

    /** Makes the player for a VideoView. */
    public interface a_2 {
        f_2 a(Context context, VideoInfo info);
    }
}
