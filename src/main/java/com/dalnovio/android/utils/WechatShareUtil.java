/*
 * saveBitmap writes a JPEG into the public Pictures folder and keeps its path in fileName, which
 * can then be given to a share method. Each share method funnels into share, which converts file
 * paths to FileProvider content URIs and starts an ACTION_SEND_MULTIPLE intent aimed at one fixed
 * WeChat or QQ activity component, even for a single picture.
 */
package com.dalnovio.android.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a picture to the public pictures folder and hands it to WeChat or QQ through their share
 * activities, without their SDKs.
 */
public class WechatShareUtil {
    /**
     * The path of the last saved picture.
     */
    public static String fileName;

    public static boolean saveBitmap(Activity activity, Bitmap bitmap, String name) {
        if (bitmap == null) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore:
        // "my report.v2" is saved as my_report_v2.jpg, and saving the same name again overwrites
        // it.
        File file = new File(dir, name.replaceAll("[^\\w-]", "_") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A failed compress returns false and leaves fileName at its previous value.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        fileName = file.getAbsolutePath();
        // Asks the media scanner to index the new file so gallery apps list it; the scan runs
        // asynchronously and its result is not awaited.
        MediaScannerConnection.scanFile(activity, new String[]{fileName}, null, null);
        return true;
    }

    public static void sharePicToWechatNoSDK(Context context, List<String> paths, String title) {
        share(context, new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), paths, title);
    }

    public static void sharePicsToWXFriendCircle(Activity activity, String path, String title) {
        List<String> paths = new ArrayList<>();
        paths.add(path);
        share(activity, new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), paths, title);
    }

    public static void sharePicToQQNoSDK(Activity activity, List<String> paths, String title) {
        share(activity, new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"), paths, title);
    }

    private static void share(Context context, ComponentName component, List<String> paths, String title) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared by the app, and the path must lie under its configured roots
            // or getUriForFile throws IllegalArgumentException.
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(component);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The title goes both under the "Kdescription" key and as EXTRA_TEXT.
        intent.putExtra("Kdescription", title);
        intent.putExtra(Intent.EXTRA_TEXT, title);
        // Read permission lets the other app open the content URIs; NEW_TASK lets a non-activity
        // context start the activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the named component is not installed, startActivity throws ActivityNotFoundException
        // to the caller.
        context.startActivity(intent);
    }
}
