package com.pelnenix.util;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the gallery/camera chooser and resolves its result. cameraFilePath is static state shared
 * by both steps, so only one capture can be pending at a time.
 */
public class CameraHandler {

    /**
     * Set when a temp image is created. handleActivityResult falls back to it when the camera
     * returns no data Uri.
     */
    private static String cameraFilePath;

    /**
     * Creates a new .jpg temp file in the app's Pictures directory with a timestamp based filename
     * @return The newly created file, or null if the directory could not be created
     * @throws IOException
     */
    protected static File createImageFile() throws IOException {
        // Locale.US keeps the timestamp digits ASCII on any device locale. createTempFile appends
        // a random suffix before ".jpg".
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File pictureDirectory = ApplicationDelegate.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // A null directory is passed on to createTempFile, which then uses the system temp
        // directory. mkdir creates only the last directory level.
        if (pictureDirectory != null && !pictureDirectory.exists() && !pictureDirectory.mkdir()) {
            return null;
        }

        File image = File.createTempFile(imageFileName, ".jpg", pictureDirectory);

        // Remember the path so the activity result can find the picture
        cameraFilePath = image.getAbsolutePath();

        return image;
    }

    public interface CameraIntentListener {
        void onIntentResolved(@Nullable Intent intent);
    }

    public static void openCamera(@Nullable Activity activity, @NonNull final CameraIntentListener intentListener) {
        if (!(activity instanceof ManagedPermissionActivity)) {
            return;
        }

        // The chooser is built only after both permissions are granted. On denial the listener
        // receives null.
        final String[] permissions = { permission.CAMERA, permission.READ_EXTERNAL_STORAGE };
        ManagedPermissionActivity permissionActivity = (ManagedPermissionActivity) activity;
        permissionActivity.getPermissionManager().requestPermissions(34, permissions, new PermissionDelegate(activity, permissions) {
            @Override
            public void onPermissionGranted() {
                intentListener.onIntentResolved(createFileChooserIntent(ApplicationDelegate.getContext()));
            }

            @Override
            public void onPermissionDenied() {
                super.onPermissionDenied();
                intentListener.onIntentResolved(null);
            }
        }, null);
    }

    @Nullable
    protected static Intent createTakePictureIntent(Context context) {
        // Every failure returns null, and createFileChooserIntent then offers the gallery alone.
        if (context == null) {
            return null;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }

        // Create the File where the photo should go
        File photoFile;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Error creating picture file", ex);
            return null;
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside
            // the paths configured for this authority.
            Uri photoURI = FileProvider.getUriForFile(context, "com.pelnenix.appy5IfcJo2wk.image.provider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            // Attach the output Uri as clip data so the uri permission grant applies to it
            takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));

            // grant read/write uri permission
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // take picture intent was not supported
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Unable to open camera intent because temp file not created", new Exception());
            return null;
        }

        return takePictureIntent;
    }

    public static Intent createFileChooserIntent(Context context) {
        // The gallery picker (local images only) is the main target; the camera intent, when one
        // could be made, is offered as an extra initial choice.
        Intent result = Intent.createChooser(createOpenableIntent(), context.getString(R.string.universal_choose_photo));
        Intent takePictureIntent = createTakePictureIntent(context);
        if (takePictureIntent != null) {
            result.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePictureIntent });
        }
        return result;
    }

    private static Intent createOpenableIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).putExtra(Intent.EXTRA_LOCAL_ONLY, true).setType("image/*");
    }

    /**
     * Returns null for a null Uri. Otherwise it decodes from getPath(), so it expects a file path
     * rather than a content Uri.
     */
    public static Bitmap openCameraFileAsBitmap(Uri filePath) {
        Bitmap bitmap = null;

        if (filePath!= null) {
            bitmap = BitmapTransformer.getSizedBitmap(filePath.getPath());
        }

        return bitmap;
    }

    /**
     * Handles the result from starting a camera or gallery intent
     *
     * @param context           The current context
     * @param resultCode        Intent result code
     * @param data              Intent
     * @return                  The image uri, null of no intent was handled
     */
    private static Uri handleActivityResult(@NonNull Context context, int resultCode, Intent data) {
        // Any result other than RESULT_OK yields null and leaves cameraFilePath set.
        if (Activity.RESULT_OK != resultCode) {
            return null;
        }

        // A data Uri means the gallery answered; no data means the camera wrote to EXTRA_OUTPUT.
        Uri results = data == null ? null : data.getData();
        if (results == null) {
            // If the file is missing, the bare path parsed as a Uri (no scheme) is returned. This
            // branch returns before cameraFilePath is cleared.
            if (cameraFilePath != null) {
                Uri outputFileUri = Uri.parse(cameraFilePath);
                File cameraFile = new File(cameraFilePath);
                // use the file Uri only if the camera wrote the file
                if (cameraFile.exists()) {
                    outputFileUri = Uri.fromFile(cameraFile);

                    // Update gallery without waiting for rescan
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri);
                    context.sendBroadcast(intent);
                }
                return outputFileUri;
            }
        }

        // Reached only when the result carried its own Uri or no capture was pending.
        cameraFilePath = null;

        return results;
    }

    /**
     * Returns false only when a RESULT_OK arrives with no callback waiting; a cancel returns true
     * even without a callback.
     */
    public static boolean handleFileChooserActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data, ValueCallback<Uri[]> filePathCallback) {
        if (Activity.RESULT_OK != resultCode) {
            if (filePathCallback != null) {
                // The file chooser was canceled; notify the WebView by calling back with null.
                filePathCallback.onReceiveValue(null);
            }
            return true;
        }
        
        if (filePathCallback == null) {
            return false;
        }

        Uri outputFileUri = null;

        // Only request code 100 is resolved; any other code answers the callback with null.
        if( requestCode == 100) {
            outputFileUri = handleActivityResult(activity, resultCode, data);
            if (outputFileUri != null) {
                // Rotation is normalized on the file itself, bounded by 2048 x 1536, before the
                // Uri reaches the WebView.
                BitmapTransformer.normalizeImageRotation(outputFileUri.getPath(), 2048, 1536);
            }
        }

        // Null tells the WebView nothing was chosen; an empty array is never sent.
        filePathCallback.onReceiveValue(outputFileUri != null ? new Uri[]{outputFileUri} : null);
        return true;
    }

    /**
     * Test the result to see if the user selected from the gallery or launched the camera.
     * return the path to either.
     * @return Uri to the image file if an image was selected from the gallery.
     */
    public static Uri getImage(@NonNull Context context, int resultCode, Intent data) {
        Uri imageURI = null;
        // No data Uri means this is treated as a camera result.
        if (data == null || data.getData() == null) {
            Uri resultURI = handleActivityResult(context, resultCode, data);
            imageURI = stripFileProtocol(resultURI);
        } else {
            cameraFilePath = null;
            // A gallery pick is resolved to a file path, and any pending camera file is forgotten.
            String path = BitmapTransformer.getPathForGalleryImage(context, data.getData());
            imageURI = Uri.parse(path);
        }

        return imageURI;
    }

    protected static Uri stripFileProtocol(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            return new Uri.Builder().path(uri.toString().replace("file://", "")).build();
        }

        return uri;
    }
}
