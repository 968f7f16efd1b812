/*
 * One photo entry that carries only a file name.
 */
package com.dalnovio.android.net.model;

public class ProductPhotoModel {
    String fileName;

    public String getFileName() {
        return fileName;
    }
}
