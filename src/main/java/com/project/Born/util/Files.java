/*
 * Stores, reads, shrinks and deletes JPEG images under the app's files dir, each addressed by a
 * path that is appended to that dir. resizeAndSaveBase64Image decodes the text to a bitmap, scales
 * it with resizeBitmap and writes it through saveJpeg. shareImage writes through the same saveJpeg
 * into the cache dir and wraps the file in a FileProvider content Uri.
 */
package com.project.Born.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image files of the app, under paths such as "/photos/12_1700000000.jpg" relative to the files dir
 * (the folder the app's server serves /photos/ from).
 */
public class Files {
    /**
     * FileProvider.getUriForFile looks the provider up by this authority, so it has to match the
     * one the app declares for its FileProvider.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.project.Born.fileprovider";

    public static String getFullPath(String path, Context context) {
        // The two parts are joined with no separator, so "/photos/a.jpg" becomes "<files
        // dir>/photos/a.jpg", while a path without a leading slash would merge into the folder
        // name.
        return context.getFilesDir().getAbsolutePath() + path;
    }

    public static void resizeAndSaveBase64Image(String base64, String path, int maxSize, Context context) throws IOException {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // If the bytes are not an image, decodeByteArray yields null and resizeBitmap then throws
        // at getWidth.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        saveJpeg(resizeBitmap(bitmap, maxSize), new File(getFullPath(path, context)));
    }

    public static Bitmap getImage(String path, Context context) {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(getFullPath(path, context));
    }

    public static void deleteFile(String path, Context context) {
        // The boolean result of delete is dropped, so deleting a missing file does nothing and
        // reports nothing.
        new File(getFullPath(path, context)).delete();
    }

    public static void deleteFilesWithPrefix(String prefix, String dir, Context context) {
        // listFiles returns null when the folder does not exist or is not a directory, hence the
        // early return.
        File[] files = new File(getFullPath(dir, context)).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only regular files directly inside the folder are matched, so subfolders such as
            // thumbs are neither entered nor removed.
            if (file.isFile() && file.getName().startsWith(prefix)) {
                file.delete();
            }
        }
    }

    // brings the longer side down to maxSize, keeping the aspect ratio
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) <= maxSize) {
            // An image already within the bound is returned as the same object, not a copy.
            return bitmap;
        }
        // Example: 3000x1200 with maxSize 2500 gives scale 0.8333 and 2500x1000; Math.max(1, …)
        // keeps a very thin side from rounding to 0.
        float scale = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    // saves the image in the cache dir and returns a content Uri that other apps can be granted
    public static Uri shareImage(Bitmap bitmap, Context context) throws IOException {
        // The name is fixed, so each share overwrites the previous shared file.
        File file = new File(context.getCacheDir(), "shared/shared_image.jpg");
        saveJpeg(bitmap, file);
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    private static void saveJpeg(Bitmap bitmap, File file) throws IOException {
        // Creates folders such as photos/thumbs or shared on first use; without it the
        // FileOutputStream would fail.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // Closing in finally releases the file even when compress throws.
            out.close();
        }
    }
}
