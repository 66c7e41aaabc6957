/*
 * Lets an Activity take a photo or pick one from the gallery, sends either image to the system
 * crop screen, and hands the cropped file to a registered callback. The host Activity must forward
 * its onActivityResult here, because each step is driven by the request code of the previous
 * result. The flow runs takePicture or startPicture, then onActivityResult, then clipPhoto, then
 * onActivityResult with the crop code, then the callback. The outFile field carries state across
 * these steps. It first holds the camera's capture target, and clipPhoto then replaces it with the
 * crop output.
 */
package com.cylanex.sdk.core.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.cylanex.sdk.core.provider.FileProvider;
import com.cylanex.sdk.ui.data.db.OptionManager;

import java.io.File;

public class MediaCompatTools {

    /**
     * These three codes are how onActivityResult tells capture, pick and crop results apart, so
     * the host Activity must not use them for its own requests.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 10001;
    private static final int PICTURE_SELECTOR_REQUEST_CODE = 10002;
    private static final int CROP_RESULT_REQUEST_CODE = 10003;

    /**
     * When the crop result arrives, this points at the crop output, not at the original photo.
     */
    private File outFile; //拍照、裁剪图片输出地址
    private OnMediaResultCallback callback;

    /**
     * 拍照
     */
    public void takePicture(Activity activity) {
        // FEATURE_CAMERA_ANY is true for a front, back or external camera, so devices with only a
        // front camera still pass.
        if (!checkCameraFeature(activity)) {
            ToastHelper.show("启动相机失败");
            return;
        }
        try {
            // 调用相机
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // createImageFile returns null when the folder or name cannot be built, which leads to
            // the else branch below.
            outFile = createImageFile();
            if (outFile != null) {
                Uri photoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = activity.getApplicationInfo().packageName + ".fileprovider";
                    photoURI = FileProvider.getUriForFile(activity, authority, outFile);
                } else {
                    photoURI = Uri.fromFile(outFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The camera app needs write access to the content URI to save the photo into
                // outFile.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
            } else {
                LogHelper.d("拍照输出地址为空！");
                ToastHelper.show("启动相机失败");
            }
        } catch (Exception ex) {
            LogHelper.d(ex.getMessage() != null ? ex.getMessage() : "启动相机异常！");
            ToastHelper.show("启动相机失败");
        }
    }

    private boolean checkCameraFeature(Context context) {
        return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * 打开本地图库
     */
    public void startPicture(Activity activity) {
        // ACTION_PICK on the external images collection returns a content URI, which
        // onActivityResult resolves to a file path.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, PICTURE_SELECTOR_REQUEST_CODE);
    }

    public void setOnMediaResultCallback(OnMediaResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Results other than RESULT_OK, such as a cancelled camera or picker, are ignored with no
     * toast, and outFile keeps its last value.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogHelper.e("相机、图库onActivityResult事件：requestCode=" + requestCode + "\tresultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_REQUEST_CODE://拍照结果
                    // The camera has already written into outFile, which becomes the crop input,
                    // and clipPhoto then points outFile at a new crop target.
                    clipPhoto(activity, outFile);
                    // This logs after clipPhoto, so it shows the crop output path, or an empty
                    // string when createImageFile failed.
                    LogHelper.e("拍照结果裁剪输出地址："+(outFile != null ? outFile.getAbsolutePath() : ""));
                    break;
                case PICTURE_SELECTOR_REQUEST_CODE://本地图库结果
                    if (data != null) {
                        // The DATA column maps the picked content URI to a filesystem path, and
                        // try-with-resources closes the cursor on every path.
                        String[] filePaths = {MediaStore.Images.Media.DATA};
                        ContentResolver contentResolver = activity.getContentResolver();
                        try (Cursor cursor = contentResolver.query(data.getData(), filePaths, null, null, null)) {
                            if (cursor != null) {
                                // An empty cursor, a null cursor or a null data intent ends here
                                // with no toast and no crop.
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndexOrThrow(filePaths[0]);
                                    String picturePath = cursor.getString(columnIndex);
                                    if (picturePath != null) {//图片路径是否存在
                                        clipPhoto(activity, new File(picturePath));
                                    } else {
                                        ToastHelper.show("获取失败");
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CROP_RESULT_REQUEST_CODE:
                    if (callback != null) {
                        // Both the result intent and outFile must be present, or the user gets a
                        // toast and the callback is not called.
                        if (data != null && outFile != null) {
                            callback.onMediaResult(outFile);
                            LogHelper.e("选择图片结果裁剪输出地址："+outFile.getAbsolutePath());
                        } else {
                            ToastHelper.show("获取失败");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 裁剪图片
     */
    private void clipPhoto(Activity activity, File inFile) {
        // If no app handles this action, startActivityForResult throws, and the catch below shows
        // the crop failure toast.
        Intent intent = new Intent("com.android.camera.action.CROP");// 调用Android系统自带的一个图片剪裁页面
        try {
            Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = activity.getApplicationInfo().packageName + ".fileprovider";
                photoURI = FileProvider.getUriForFile(activity, authority, inFile);
                // The grant flags are only needed on this branch, because the crop app must read
                // and write through the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                photoURI = Uri.fromFile(inFile);
            }
            intent.setDataAndType(photoURI, "image/*");
            intent.putExtra("crop", "true");// 进行修剪
            intent.putExtra("scale", true);//黑边
            // With a 1:1 aspect and 480x480 output, every result is a square 480-pixel JPEG.
            intent.putExtra("aspectX", 1);// aspectX:aspectY 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 480);// 输出分辨率
            intent.putExtra("outputY", 480);
            intent.putExtra("circleCrop", true);//是否是圆形裁剪区域
            intent.putExtra("return-data", false);//是否返回数据
            intent.putExtra("noFaceDetection", false);//是否关闭人脸识别
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // A fresh file is created so the crop never overwrites its input, and from here on
            // outFile names the crop target.
            outFile = createImageFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
            activity.startActivityForResult(intent, CROP_RESULT_REQUEST_CODE);
        } catch (Exception ex) {
            ToastHelper.show("裁剪失败!");
        }
    }

    /**
     * 创建图片文件,用于保存拍照、裁剪后的照片
     */
    public File createImageFile() {
        // Any exception is logged and null is returned, so callers must check the result for null.
        File imageFile = null;
        try {
            String folderName = OptionManager.with().getGameName();
            // FileHelper builds the folder, named by OptionManager's getGameName, under the public
            // Pictures directory.
            File file = FileHelper.createFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
            // Names are only as precise as the second (IMG_yyyyMMdd_HHmmss.jpg), so two calls
            // within the same second produce the same file name.
            String timeStamp = DateHelper.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
            imageFile = new File(file + File.separator + String.format("IMG_%s.jpg", timeStamp));
        } catch (Exception ex) {
            LogHelper.d("创建图片地址异常：" + (ex.getMessage() != null ? ex.getMessage() : ""));
        }
        return imageFile;
    }

    public interface OnMediaResultCallback {
        void onMediaResult(File fileResult);
    }

}
