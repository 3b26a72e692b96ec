package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnenix.util.CCLogger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes, sizes and turns image files.
 */
public class BitmapTransformer {

    /**
     * Decodes the file at path, sampled down by a power of two so that it fits 2048 x 1536.
     */
    public static Bitmap getSizedBitmap(String path) {
        return decodeSampledBitmap(path, 2048, 1536);
    }

    private static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns the image upright when its EXIF orientation says it is turned, writing it back to the
     * same file as a JPEG within maxWidth x maxHeight with a normal orientation.
     */
    public static void normalizeImageRotation(String path, int maxWidth, int maxHeight) {
        try {
            int degrees;
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return;
            }

            Bitmap bitmap = decodeSampledBitmap(path, maxWidth, maxHeight);
            if (bitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            try (FileOutputStream outputStream = new FileOutputStream(path)) {
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            }

            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
        } catch (IOException e) {
            CCLogger.error("BitmapTransformer", "normalizeImageRotation", "Unable to normalize the rotation of " + path, e);
        }
    }

    /**
     * @return A file URI's path, else the media store's DATA column for a content URI, else the URI's path
     */
    public static String getPathForGalleryImage(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }

        return uri.getPath();
    }
}
