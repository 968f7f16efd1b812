/*
 * Checks that a file exists, treating a null file as missing.
 */
package com.dalnovio.android.utils;

import java.io.File;

public class FileTools {

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }
}
