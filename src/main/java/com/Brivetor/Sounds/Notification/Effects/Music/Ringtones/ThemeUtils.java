package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme names, 0 when none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    public static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getAccentColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorAccent);
    }

    /** The accent at the theme's secondary text alpha, for controls that are switched off. */
    public static int getInactiveColor(Resources.Theme theme, int accentColor) {
        int alpha = Color.alpha(getColor(theme, android.R.attr.textColorSecondary));
        return (accentColor & 0x00FFFFFF) | ((alpha == 0xFF ? 0x61 : alpha) << 24);
    }
}
