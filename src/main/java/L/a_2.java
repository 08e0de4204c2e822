package L;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Helper for accessing features in {@link Drawable}.
 */
public abstract class a_2 {

    /**
     * Returns the given drawable as is.
     *
     * @param drawable The Drawable.
     * @return The same Drawable.
     */
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    /**
     * Passes the hotspot to the drawable, for example for ripple feedback.
     */
    public static void setHotspot(Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    /**
     * Limits where the hotspot can be drawn, in the drawable's own coordinates.
     */
    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    /**
     * Specifies a tint color for {@code drawable}.
     *
     * @param color The color to use for tinting this drawable.
     */
    public static void setTint(Drawable drawable, int color) {
        drawable.setTint(color);
    }

    /**
     * Specifies a tint color state list for {@code drawable}.
     *
     * @param tint A color state list to use for tinting this drawable.
     */
    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }

    /**
     * Specifies a tint blending mode for {@code drawable}.
     *
     * @param tintMode The blending mode to use with the drawable.
     */
    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }


    /**
     * Indicates whether this drawable will attempt to mirror itself automatically
     * in right-to-left layout directions.
     *
     * @return {@code true} if this drawable will be mirrored
     */
    public static boolean isAutoMirrored(Drawable drawable) {
        // True means the drawable flips itself in right-to-left layouts.
        return drawable.isAutoMirrored();
    }

    /**
     * Specifies whether or not this Drawable should be mirrored in
     * right-to-left layout directions.
     *
     * @param mirrored Set to true if the Drawable should be mirrored, false if not.
     */
    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }
}
