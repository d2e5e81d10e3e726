/*
 * Deletes files and directory trees named by file-scheme URIs, skipping every other scheme and
 * logging how many top-level entries were removed.
 */
package com.mitavik.mobile.uicomponents.internal.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean isFileUri(Uri uri) {
        String scheme = uri.getScheme();
        // Only a prefix match on the scheme; a null or empty scheme gives false.
        return !TextUtils.isEmpty(scheme) && scheme.startsWith(ContentResolver.SCHEME_FILE);
    }

    public static void deleteFiles(List<Uri> uris) {
        int deletedFilesCount = 0;
        for (Uri uri : uris) {
            if (isFileUri(uri)) {
                if (deleteFilesRecursive(new File(uri.getPath()))) {
                    deletedFilesCount++;
                }
            }
        }
        Logger.i(TAG, "Deleted " + deletedFilesCount + " files of " + uris.size());
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Child results
     * are ignored, so the return value reflects only this entry.
     */
    private static boolean deleteFilesRecursive(File file) {
        if (file.isDirectory()) {
            //noinspection ConstantConditions
            for (File child : file.listFiles()) {
                deleteFilesRecursive(child);
            }
        }
        return file.delete();
    }
}
