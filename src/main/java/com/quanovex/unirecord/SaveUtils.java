/*
 * Copies a video file into the device's public Movies collection and reports success as a boolean.
 * From Android 10 (Q) on, it inserts a pending MediaStore row under Movies, streams the file into
 * it, then clears the pending flag. Older versions copy the file into the public Movies folder and
 * broadcast a media-scan request for it. Any IOException or RuntimeException is printed and
 * becomes false.
 */
package com.quanovex.unirecord;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveUtils {

    /**
     * 把视频文件保存到系统相册，成功返回 true
     */
    public static boolean saveVideoToAlbum(Context context, String videoPath) {
        File file = new File(videoPath);
        // A missing path or a directory gives false before anything is created.
        if (!file.isFile()) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                // The row stays pending while the bytes are copied; the update after the copy sets
                // IS_PENDING back to 0.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                // Nothing was inserted, so there is no row to delete.
                if (uri == null) {
                    return false;
                }
                try {
                    copy(file, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // 复制失败时删除未完成的相册条目
                    resolver.delete(uri, null, null);
                    // The exception is rethrown so the outer catch prints it and returns false.
                    throw e;
                }
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream
                // below throws a FileNotFoundException, which gives false.
                album.mkdirs();
                // A file of the same name already in Movies is truncated and overwritten.
                File target = new File(album, file.getName());
                copy(file, new FileOutputStream(target));
                // 通知媒体库扫描新文件
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(File file, OutputStream out) throws IOException {
        // Try-with-resources closes the caller's output stream too, even when the copy fails.
        try (InputStream in = new FileInputStream(file); OutputStream o = out) {
            byte[] buffer = new byte[8192];
            int len;
            // Reads into a non-empty buffer return at least one byte or -1, so the loop ends only
            // at end of file.
            while ((len = in.read(buffer)) > 0) {
                o.write(buffer, 0, len);
            }
        }
    }
}
