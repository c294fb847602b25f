package com.privotix.unityplugin;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the Unity host's plug-in layer: its file helpers.
 */
public class Utile {
    /** The path of the given folder in the app's cache dir. */
    public static String GetCacheDir(Context context, String folder) {
        return new File(context.getCacheDir(), folder).getPath();
    }
}
