/*
 * Looks resources up by name in the Context's own package through getIdentifier, then turns the id
 * into a value or view. Unknown names give id 0. The id-returning methods pass that 0 through,
 * while getString, getColor and getDimen then fail in Resources.
 */
package com.cylanex.sdk.core.util;

import android.content.Context;
import android.view.View;

/**
 * 按名称查找资源 (宿主包名下)
 */
public class ResHelper {

    private static int getIdentifier(Context context, String name, String type) {
        // Searches the Context's package name, so names resolve to app resources, not to android
        // platform ones.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static <T extends View> T findViewById(View view, String idName) {
        // The id is resolved with the view's own Context, and the found view is cast to whatever
        // type the caller expects.
        return view.findViewById(getId(view.getContext(), idName));
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static String getString(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    public static int getAnim(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, String name) {
        // Uses the theme-less Resources.getColor; the annotation covers its deprecation.
        return context.getResources().getColor(getIdentifier(context, name, "color"));
    }

    public static int getDimen(Context context, String name) {
        return context.getResources().getDimensionPixelSize(getIdentifier(context, name, "dimen"));
    }
}
