/*
 * Callbacks reporting a download's start, progress, finished file path and failure message.
 */
package com.dalnovio.android.listener;

public interface DownloadListener {
    void onProgress(int progress);

    void onFinish(String filePath);

    void onFailure(String erroInfo);

    void onStart();
}
