/*
 * Changes the avatar from the album, with the test playing the system's part. It inserts a noisy
 * picture into the media store and hands its Uri back as the pick result. It then reads the crop
 * input and writes it to the crop output before returning. The SDK learns of each result only
 * through onActivityResult, which playResult forwards with the request code that was started. The
 * upload ends in a toast and a bitmap on the head icon, which the reopened menu still shows.
 */
package com.cylanex.sdk.ui.account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.ui.common.PictureSelectorDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AvatarTest extends AccountTestCase {

    /** A noisy picture, large enough (over 100 KB) for LuBan to compress it. */
    private static void writePicture(OutputStream out) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        // A fixed seed draws the same pixels on every run.
        Random random = new Random(7);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 600; x++) {
                // Each pixel is fully opaque with a random RGB value; nextInt never returns
                // 0xFFFFFF itself.
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        // PNG ignores the quality argument, and random pixels compress poorly, which keeps the
        // file large.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The game forwards the activity result of what the SDK started, as it must. */
    private ShadowActivity.IntentForResult playResult(Intent data) {
        // getNextStartedActivityForResult consumes the request, so each call replays the next one
        // the SDK started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        YCSDKApi.with().onActivityResult(activity, started.requestCode, Activity.RESULT_OK, data);
        return started;
    }

    /** The system crop screen: reads the picture it is given, writes it where it is asked to; then the upload. */
    private void cropAndAwaitAvatar(AccountFragment account) throws IOException {
        // This only peeks; playResult below consumes this same request.
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content", crop.getData().getScheme());
        // The crop output is a file Uri, and its path is written directly.
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] picture;
        try (InputStream in = activity.getContentResolver().openInputStream(crop.getData())) {
            picture = readAll(in);
        }
        Files.write(out.toPath(), picture); // the same file when the photo and the crop fall in one second
        // The crop result needs no data, because the cropped picture is already in the output
        // file.
        playResult(new Intent());
        await("avatar", () -> "修改头像成功!".equals(toast()));
        assertTrue(((ImageView) view(account, "xt_iv_head_icon")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void avatarFromTheAlbum() throws IOException {
        AccountFragment account = openAccountTab();
        click(account, "xt_iv_head_icon");
        click(awaitShown(PictureSelectorDialog.class), "picture_selector_gallery");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting into the media store gives a content Uri, as a gallery pick would return.
        Uri photo = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        writePicture(activity.getContentResolver().openOutputStream(photo));
        ShadowActivity.IntentForResult pick = playResult(new Intent().setData(photo));
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        cropAndAwaitAvatar(account);
        // Reopening the menu checks that the new portrait is loaded again.
        YCSDKApi.with().showMenu(true);
        final AccountFragment reopened = awaitShown(AccountFragment.class);
        await("portrait", () -> ((ImageView) view(reopened, "xt_iv_head_icon")).getDrawable() instanceof BitmapDrawable);
    }

}
