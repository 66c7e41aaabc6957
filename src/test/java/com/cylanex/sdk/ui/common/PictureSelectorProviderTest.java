/*
 * Follows the avatar change from start to finish. The menu's head icon opens
 * PictureSelectorDialog, its camera choice starts an image capture for result, and results the
 * game passes through YCSDKApi.onActivityResult move it on to a crop and then to the upload. The
 * second test sends the camera's request code to an SDK that started no capture, to check that it
 * refuses with a toast.
 */
package com.cylanex.sdk.ui.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.account.AccountFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PictureSelectorProviderTest extends SdkTestCase {

    @Test
    public void photoResultsTheGameForwardsReachTheAvatarUpload() throws IOException {
        // a device's layout: the public Pictures folder lies under the external storage root
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // A logged-in player is needed for the menu and the avatar upload.
        loginNewPlayer();
        // With the permission granted and a camera present, the camera choice starts the capture
        // directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        YCSDKApi.with().showMenu(true);
        click(awaitShown(AccountFragment.class), "xt_iv_head_icon");
        click(awaitShown(PictureSelectorDialog.class), "picture_selector_camera");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled capture starts nothing further.
        YCSDKApi.with().onActivityResult(activity, camera.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // An OK result with null data is accepted, and the SDK moves on to the crop.
        YCSDKApi.with().onActivityResult(activity, camera.requestCode, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // Acts as the crop app: writes a 64x64 red JPEG to the file the crop intent names in
        // EXTRA_OUTPUT.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result carries no data, so the upload relies on the file written above; success
        // is seen as the toast.
        YCSDKApi.with().onActivityResult(activity, crop.requestCode, Activity.RESULT_OK, new Intent());
        await("avatar uploaded", () -> "修改头像成功!".equals(toast()));
    }

    /** The game was restarted while the camera was open: the photo reaches an SDK that started no camera. */
    @Test
    public void aPhotoResultAfterARestartIsRefusedWithoutACrash() {
        // No login and no capture came first, so there is no pending photo: the SDK shows the crop
        // failure toast and starts no crop.
        YCSDKApi.with().onActivityResult(activity, 10001, Activity.RESULT_OK, null); // the camera's request code
        settle();
        assertEquals("裁剪失败!", toast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
