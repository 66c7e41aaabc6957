/*
 * A single test covers the update path. Changed served data announces a version, and register's
 * init then shows the update dialog. A TextWatcher records every label of the confirm button along
 * with a disabled marker, so the progress sequence can be checked as a whole. The test then checks
 * the installer intent, the file it points to through the FileProvider, and the declared install
 * permission.
 */
package com.cylanex.sdk.ui.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.cylanex.sdk.SdkTestCase;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check that init fires, the forced-update dialog and the APK download with its progress. */
public class UpdateTest extends SdkTestCase {

    @Test
    public void announcedUpdateDownloadsTheApkWithProgressAndStartsTheInstaller() throws Exception {
        // Sets the announced version in the update section of the served data, which is what
        // brings up the dialog.
        withData(data -> data.getJSONObject("update").put("version", "2.3.0"));
        register();
        UpdateDialog dialog = awaitShown(UpdateDialog.class);
        assertFalse(dialog.isCancelable());

        final TextView button = view(dialog, "xt_tv_confirm_submit");
        final List<String> states = new ArrayList<>();
        button.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Records each label together with the button's clickable state at that moment,
                // giving the full sequence of states.
                states.add(s + (button.isClickable() ? "" : " (disabled)"));
            }
        });
        // the player reads the dialog (setSingleClick drops presses in the first 500 ms of the clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(dialog, "xt_tv_confirm_submit");
        // Waits for the final label, then lets the remaining posted work run before the checks.
        await("download", () -> states.contains("立即安装"));
        settle();
        // The button is locked from the first progress label on, so a second press cannot start a
        // second download.
        assertEquals("下载中 0% (disabled)", states.get(0));
        assertTrue(states.toString(), states.contains("下载中 100% (disabled)"));
        assertEquals("立即安装", states.get(states.size() - 1));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        // The APK is shared through the app's FileProvider with a read grant rather than as a
        // plain file path.
        assertEquals("com.cylanex.sdk.fileprovider", apk.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor file = activity.getContentResolver().query(apk, null, null, null, null)) {
            file.moveToFirst();
            // 256 * 1024 = 262144 bytes, the size of the full download.
            assertEquals(256 * 1024, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Android 8 and later require this permission to be declared before an app can launch the
        // package installer.
        String[] declared = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(declared).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
    }
}
