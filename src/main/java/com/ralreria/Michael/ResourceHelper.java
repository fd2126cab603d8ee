/*
 * Looks up the application's label, either through a string resource id or from the package
 * manager.
 */
package com.ralreria.Michael;

import android.content.Context;

/**
 * The app's display name, for texts such as "listening to ...".
 */
final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * The string resource of the application label, or 0 when the label is not a resource.
     */
    static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest gives the label as a literal string.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the application label when the id is not a resource.
     */
    static String getAppName(Context context, int nameResId) {
        // An id of 0 or below falls back to the label the package manager loads.
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
