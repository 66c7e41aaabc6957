/*
 * Shows a bottom-aligned dialog with camera, gallery and cancel actions. Each action checks its
 * permission and returns after requesting it when missing. Once the permission is held, it calls
 * OnActionCallback and dismisses the dialog. A separate request code per action lets
 * onPermissionsGranted tell which action to resume after the system answers. The window is full
 * width in portrait and half width in landscape, and it is resized on resume and on configuration
 * changes.
 */
package com.cylanex.sdk.ui.common;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.permissions.PermissionCallbacks;
import com.cylanex.sdk.core.permissions.PermissionGranted;
import com.cylanex.sdk.core.permissions.PermissionHelper;
import com.cylanex.sdk.core.permissions.RationaleDialogFragment;
import com.cylanex.sdk.core.util.DeviceHelper;
import com.cylanex.sdk.core.util.DisplayHelper;

import java.util.List;

/**
 * 功能描述：图片选择对话框
 */
public class PictureSelectorDialog extends BaseDialogFragment implements PermissionCallbacks {
    private static final String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};

    private static final String[] PERMISSION_EXTERNAL = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final int REQUEST_PERMISSION_CAMERA_CODE = 200;

    private static final int REQUEST_PERMISSION_EXTERNAL_CODE = 201;

    private OnActionCallback onActionCallback;

    public void setOnActionCallback(OnActionCallback onActionCallback) {
        this.onActionCallback = onActionCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_picture_selector";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.BottomSheetDialog";
    }

    @Override
    protected void initView(View rootView) {

        findViewById(rootView, "picture_selector_camera").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        findViewById(rootView, "picture_selector_gallery").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPicture();
            }
        });

        findViewById(rootView, "picture_selector_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    @PermissionGranted(REQUEST_PERMISSION_EXTERNAL_CODE)
    private void startPicture() {
        boolean hasPermissions = PermissionHelper.hasPermissions(getActivity(), PERMISSION_EXTERNAL);
        if (!hasPermissions) {
            PermissionHelper.requestPermissions(this, REQUEST_PERMISSION_EXTERNAL_CODE, PERMISSION_EXTERNAL);
            return;
        }
        if (onActionCallback != null) {
            onActionCallback.onStartPicture();
        }
        dismissAllowingStateLoss();
    }

    @PermissionGranted(REQUEST_PERMISSION_CAMERA_CODE)
    private void takePicture() {
        boolean hasPermissions = PermissionHelper.hasPermissions(getActivity(), PERMISSION_CAMERA);
        if (!hasPermissions) {
            PermissionHelper.requestPermissions(this, REQUEST_PERMISSION_CAMERA_CODE, PERMISSION_CAMERA);
            return;
        }
        if (onActionCallback != null) {
            onActionCallback.onTakePicture();
        }
        dismissAllowingStateLoss();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards to PermissionHelper, whose results reach this fragment through the
        // PermissionCallbacks methods below.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Picks the action from the request code. The dialog is dismissed after any grant, even
        // one with an unrecognised code.
        if (requestCode == REQUEST_PERMISSION_EXTERNAL_CODE) {
            if (onActionCallback != null) {
                onActionCallback.onStartPicture();
            }
        } else if (requestCode == REQUEST_PERMISSION_CAMERA_CODE) {
            if (onActionCallback != null) {
                onActionCallback.onTakePicture();
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial shows the settings prompt. Otherwise the dialog simply stays
        // open.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            String tag = RationaleDialogFragment.class.getSimpleName();
            Bundle bundle = RationaleDialogFragment.toBundle("您已禁止了相关权限的获取，请点击【去设置】-【权限】 开启相关权限", "去设置");
            RationaleDialogFragment dialogFragment = new RationaleDialogFragment();
            dialogFragment.setArguments(bundle);
            // Shown through this fragment's own fragment manager. Its confirm button opens the
            // app's settings page.
            dialogFragment.show(getFragmentManager(), tag);
            dialogFragment.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceHelper.startCurrentApplicationSettingActivity(getActivity());
                }
            });
        }
    }

    private void setDialogWindowSize(Configuration newConfig) {
        //设置窗口大小
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                // Portrait uses the full screen width, landscape half, truncated by the int cast.
                // For example, 800dp in landscape gives 400dp, which is then converted to pixels.
                float width = isPortrait ? newConfig.screenWidthDp : (newConfig.screenWidthDp * 0.5f);
                window.setLayout(DisplayHelper.dp2px(getActivity(), (int) width), WindowManager.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                //设置窗口显示位置（底部）
                window.setGravity(Gravity.BOTTOM);
            }
        }
    }

    /**
     * Receives the chosen action. The methods are called only after the matching permission is
     * held.
     */
    public interface OnActionCallback {
        void onStartPicture();

        void onTakePicture();
    }
}
