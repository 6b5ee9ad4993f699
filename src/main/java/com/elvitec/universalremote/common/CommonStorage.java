/*
 * Resolves a path for a named file inside a media_tmp folder in the app's storage, creating the
 * parent folder if it is missing, and returns the File without creating the file itself.
 */
package com.elvitec.universalremote.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CommonStorage {
    public static File getPathMediaTmp(Context context, String file) {
        File f = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (f == null) {
            f = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        }
        if (f != null) {
            // The Downloads dir's parent is the app's external files root, so for a file "a.jpg"
            // the result is <root>/media_tmp/a.jpg.
            String path = f.getParentFile().getAbsolutePath()+"/media_tmp/"+file;
            File file_path = new File(path);
            if (!file_path.getParentFile().exists()) file_path.getParentFile().mkdirs();
            return file_path;
        }
        else {
            String path = context.getCacheDir().getAbsolutePath().replace("/cache", "") + "/files/media_tmp/" + file;
            File file_path = new File(path);
            if (!file_path.getParentFile().exists()) file_path.getParentFile().mkdirs();
            return file_path;
        }
    }
}
