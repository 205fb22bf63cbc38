package E0;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Window helpers for API 30 and later.
 */
public final class q_2 {
    private q_2() {
    }

    /**
     * Lets the window lay out edge to edge, behind the system bars.
     */
    public static void o(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * Hidden system bars come back only transiently, on a swipe.
     */
    public static void p(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
