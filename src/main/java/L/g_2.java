package L;

import android.graphics.drawable.Drawable;

/**
 * Provides a {@link Drawable}.
 */
public interface g_2 {

    /**
     * Returns the provided drawable.
     */
    Drawable a();

}
