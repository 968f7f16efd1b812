/*
 * Downloads a URL through the app's Retrofit download module and streams the body to a file, all
 * inside one new thread. Because execute() runs synchronously there, every listener call arrives
 * on that worker thread, so a listener that touches views must post to the main thread itself. The
 * listener sees onStart first, then either onFailure or a run of onProgress followed by onFinish;
 * an exception midway becomes onFailure after any progress already sent.
 */
package com.dalnovio.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dalnovio.android.listener.DownloadListener;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.module.DownFileModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Downloads one firmware file into DownloadFile on the external storage, on a worker thread:
 * onStart, onProgress in percent, then onFinish with the local path or onFailure.
 */
public class DownloadUtil {

    public void downloadFile(Context context, final String url, final int index, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                try {
                    Response<ResponseBody> response = NetHelper.getInstance().getNetModule(DownFileModule.class).downloadFile(url).execute();
                    // A non-2xx status or an empty body ends here with the HTTP code in the
                    // message, before any file is created.
                    if (!response.isSuccessful() || response.body() == null) {
                        listener.onFailure("download failed: HTTP " + response.code());
                        return;
                    }
                    File dir = new File(Environment.getExternalStorageDirectory() + "/DownloadFile");
                    // mkdirs returns false when the folder already exists; its result is not
                    // needed because opening the output stream below fails into the catch if the
                    // folder is unusable.
                    dir.mkdirs();
                    // The file keeps its server name: the OTA library reads its kind from the name's prefix.
                    File file = new File(dir, Uri.parse(url).getLastPathSegment());
                    ResponseBody body = response.body();
                    // contentLength is -1 when the server sends no length; the check below then
                    // skips progress entirely rather than dividing by it.
                    long total = body.contentLength();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        long done = 0;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (total > 0) {
                                // done is a long, so done * 100 cannot overflow for large files;
                                // 2048 of 8192 bytes gives 25. Progress is sent after every
                                // buffer, so the same percent can repeat.
                                listener.onProgress((int) (done * 100 / total));
                            }
                        }
                    }
                    listener.onFinish(file.getAbsolutePath());
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so the
                    // listener always gets a string.
                    listener.onFailure(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }
}
