package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraHandlerTest {

    /**
     * The two permissions that openCamera is expected to request; answerPermissions answers both.
     */
    private static final String[] PERMISSIONS = { permission.CAMERA, permission.READ_EXTERNAL_STORAGE };

    private final Application application = (Application) ApplicationDelegate.getContext();
    private ManagedPermissionActivity activity;
    /**
     * resolved holds the intent the last openCamera listener received, null when it was called
     * with none; listenerCalled tells that case apart from no call at all.
     */
    private Intent resolved;
    private boolean listenerCalled;
    private Uri[] chosen;

    /** Stands in for the device's media store: every image it is asked for lies at PATH. */
    public static class MediaStoreStandIn extends ContentProvider {
        static final String PATH = "/storage/emulated/0/DCIM/picked.jpg";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The row has one value, so this answers PATH for a projection of one column, such as
            // the DATA column alone, whatever the URI.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { PATH });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // The device's camera app, which answers ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Without this the capture intent resolves to no app;
        // fileChooserOffersNoCaptureWithoutACameraApp removes it again to test that case.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity = Robolectric.buildActivity(ManagedPermissionActivity.class).setup().get();
        // FileProvider keeps its roots statically, and each test has its own folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    private void openCamera(Activity activity) {
        CameraHandler.openCamera(activity, intent -> {
            listenerCalled = true;
            resolved = intent;
        });
    }

    private void answerPermissions(int grantResult) {
        // Calling the activity directly stands in for Android's answer; 34 is the request code
        // openCamera is expected to use, and ManagedPermissionActivity passes it on to its
        // PermissionManager.
        activity.onRequestPermissionsResult(34, PERMISSIONS, new int[] { grantResult, grantResult });
    }

    /** The output URI of the capture intent that the chooser offers. */
    private Uri captureOutput() {
        Intent capture = (Intent) resolved.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private Uri openGrantedCamera() {
        // With both permissions held beforehand, the output can be read right after openCamera,
        // with no answer to send.
        shadowOf(application).grantPermissions(PERMISSIONS);
        openCamera(activity);
        return captureOutput();
    }

    private static File writeJpeg(File file, int width, int height) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank bitmap is enough, since the tests check only sizes and EXIF orientation.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private boolean chooseFile(int requestCode, int resultCode) {
        // Seeding chosen with a non-null value lets a later null show that the callback ran and
        // passed null.
        chosen = new Uri[] { Uri.EMPTY };
        ValueCallback<Uri[]> callback = value -> chosen = value;
        return CameraHandler.handleFileChooserActivityResult(activity, requestCode, resultCode, null, callback);
    }

    @Test
    public void openCameraOffersAChooserOnceGranted() {
        openCamera(activity);
        assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(application).grantPermissions(PERMISSIONS);
        answerPermissions(PackageManager.PERMISSION_GRANTED);

        Intent gallery = resolved.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
        Uri output = captureOutput();
        assertEquals("com.pelnenix.appy5IfcJo2wk.image.provider", output.getAuthority());
        // The capture file already exists in the app's external Pictures folder, under the URI's
        // last segment, before any picture is taken.
        assertTrue(new File(application.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).exists());
    }

    @Test
    public void fileChooserOffersNoCaptureWithoutACameraApp() {
        shadowOf(application.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        Intent chooser = CameraHandler.createFileChooserIntent(application);
        // With no camera app the chooser carries no capture intent at all.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void openCameraAnswersNullWhenDeniedAndNothingOnAPlainActivity() {
        openCamera(activity);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(listenerCalled);
        // A denial still calls the listener, with a null intent.
        assertNull(resolved);

        listenerCalled = false;
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        openCamera(plain);
        // A plain Activity is no ManagedPermissionActivity; with it openCamera requests nothing
        // and never calls the listener.
        assertNull(shadowOf(plain).getLastRequestedPermission());
        assertFalse(listenerCalled);
    }

    @Test
    public void fileChooserResultAnswersTheUprightCapture() throws Exception {
        // The camera stand-in writes a 40 x 20 JPEG, turned by 90 degrees, to the capture output.
        File shot = writeJpeg(File.createTempFile("shot", ".jpg"), 40, 20);
        ExifInterface shotExif = new ExifInterface(shot.getPath());
        shotExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        shotExif.saveAttributes();
        // The bytes go through the content resolver to the capture output URI, as a camera app
        // would write them.
        try (OutputStream out = application.getContentResolver().openOutputStream(openGrantedCamera())) {
            out.write(Files.readAllBytes(shot.toPath()));
        }

        assertTrue(chooseFile(100, Activity.RESULT_OK));
        assertEquals("file", chosen[0].getScheme());
        Bitmap upright = BitmapFactory.decodeFile(chosen[0].getPath());
        // Turning the 40 x 20 shot by 90 degrees gives 20 x 40, and the EXIF orientation is reset
        // to normal so that nothing turns it again.
        assertEquals("20 x 40", upright.getWidth() + " x " + upright.getHeight());
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(chosen[0].getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // Request code 100 is the file chooser's; a cancel, or a result under another code such as
        // 7, still answers true but passes null to the callback.
        assertTrue(chooseFile(100, Activity.RESULT_CANCELED));
        assertNull(chosen);
        assertTrue(chooseFile(7, Activity.RESULT_OK));
        assertNull(chosen);
    }

    @Test
    public void getImageAnswersTheGalleryOrCameraFilePath() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Uri picked = Uri.parse("content://media/external/images/media/5");
        assertEquals(MediaStoreStandIn.PATH, CameraHandler.getImage(application, Activity.RESULT_OK, new Intent().setData(picked)).toString());

        Uri output = openGrantedCamera();
        // With no result data the camera's capture file is answered, as a plain path rather than a
        // file: URI.
        String path = CameraHandler.getImage(application, Activity.RESULT_OK, null).toString();
        assertFalse(path.startsWith("file:"));
        assertEquals(new File(application.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), new File(path));
    }

    @Test
    public void openCameraFileAsBitmapDecodesASizedBitmap() throws Exception {
        Bitmap wide = CameraHandler.openCameraFileAsBitmap(Uri.fromFile(writeJpeg(File.createTempFile("wide", ".jpg"), 4096, 200)));
        // A power-of-two sample of 2 brings 4096 x 200 to 2048 x 100: 4096 / 2 no longer exceeds
        // 2048, and 200 / 2 is under 1536.
        assertEquals("2048 x 100", wide.getWidth() + " x " + wide.getHeight());

        assertNull(CameraHandler.openCameraFileAsBitmap(null));
    }
}
