/*
 * Base dialog fragment that inflates its layout and applies its theme by resource name through
 * ResHelper. onCreate sets a title-less style from dialogStyle(), onCreateView inflates
 * getLayoutResName(), and onViewCreated calls initView and then initData. The window helpers
 * resize, position and flag the dialog's window. showDialog replaces a visible fragment with the
 * same tag and adds this one through a commit that tolerates saved host state.
 */
package com.cylanex.sdk.core.base;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cylanex.sdk.core.content.ContextCompat;
import com.cylanex.sdk.core.util.ResHelper;

import java.lang.reflect.Field;

/**
 * 基类Dialog Fragment
 *
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) { //设置样式


        super.onCreate(savedInstanceState);

        // dialogStyle() is read here, before the dialog exists; a subclass overrides it with
        // another style name to change the theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, ResHelper.getStyle(getActivity(), dialogStyle()));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the framework attaches the returned view itself.
        return inflater.inflate(ResHelper.getLayout(getActivity(), getLayoutResName()), container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        // Both hooks run after inflation, so initView can find child views through the view passed
        // in.
        initView(view);

        initData();

    }

    /**
     * 当前界面对应的布局文件资源名称
     */
    protected abstract String getLayoutResName();


    /**
     * 初始化控件
     */
    protected void initView(View view) {

    }

    /**
     * 初始化数据
     */
    protected void initData() {

    }


    protected String dialogStyle() {

        return "YCSDK.AppTheme.ThemeOverlay.AlertDialog";
    }


    //****************************以下是一些封装**************************************



    protected <T extends View> T findViewById(View view, String idName) {
        return view.findViewById(ResHelper.getId(getActivity(), idName));
    }


    protected String getString(String idName) {
        return ResHelper.getString(getActivity(), idName);
    }


    protected Drawable getDrawable(String idName) {
        return ContextCompat.getDrawable(getActivity(), getDrawableId(idName));
    }

    protected int getDrawableId(String idName) {
        return ResHelper.getDrawableId(getActivity(), idName);
    }


    protected int getAnim(String idName) {

        return ResHelper.getAnim(getActivity(), idName);
    }

    protected int getStyle(String idName) {
        return ResHelper.getStyle(getActivity(), idName);
    }

    protected int getColor(String idName) {

        return ResHelper.getColor(getActivity(), idName);
    }


    protected int getDimen(String idName) {

        return ResHelper.getDimen(getActivity(), idName);
    }


    //设置Dialog的宽度，单位：像素，-1：MATCH_PARENT，-2：WRAP_CONTENT
    protected void setDialogWidth(Number width) {

        // The height is always reset to WRAP_CONTENT; setDialogWidth(-1) gives a full-width dialog
        // whose height wraps its content.
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    //设置Dialog的高度，单位：像素，-1：MATCH_PARENT，-2：WRAP_CONTENT
    protected void setDialogHeight(Number height) {
        setDialogWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, height);

    }

    //设置Dialog的宽度和高度，单位：像素，-1：MATCH_PARENT，-2：WRAP_CONTENT
    protected void setDialogWidthAndHeight(Number width, Number height) {

        // Has effect only once getDialog() and its window exist; a null width or height skips it.
        // intValue truncates, so 300.7f becomes 300 pixels.
        if (getDialog() != null) {

            Window window = getDialog().getWindow();

            if (window != null) {

                if (width != null && height != null) {

                    window.setLayout(width.intValue(), height.intValue());
                }
            }
        }
    }


    //设置Dialog的位置Gravity，如 Gravity.BOTTOM
    protected void setGravity(int gravity) {

        Window window = getDialog().getWindow();

        if (window != null) {

            window.setGravity(gravity);
        }
    }


    //配置一些windowManager的属性，flag是WindowManager.LayoutParams中的
    protected void setWindowFlags(int flag) {
        // Using the flag as its own mask turns those bits on and leaves every other window flag
        // unchanged.
        setWindowFlags(flag, flag);
    }

    //配置一些windowManager的属性，flag、mask是WindowManager.LayoutParams中的
    protected void setWindowFlags(int flag, int mask) {

        Window window = getDialog().getWindow();

        if (window != null) {

            window.setFlags(flag, mask);
        }
    }

    //设置Dialog背景灰度级别
    protected void setDimAmount(float dimAmount) {

        if (getDialog().getWindow() != null) {

            getDialog().getWindow().setDimAmount(dimAmount);
        }
    }





    /**
     * 展示Dialog
     */
    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager manager) {
        // The default tag is the runtime subclass's simple name, so two instances of one subclass
        // share a tag and the second replaces a visible first.
        return showDialog(manager, getClass().getSimpleName(), null);
    }

    /**
     * 展示Dialog
     */
    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager manager, String tag) {
        return showDialog(manager, tag, null);
    }

    /**
     * 展示Dialog
     */
    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager manager, String tag, Bundle argument) {
        // Unchecked cast to whatever type the caller expects; on success the same instance is
        // returned.
        Dialog dialogFragment = (Dialog) this;

        try {
            Fragment previous = manager.findFragmentByTag(tag);

            // Only a visible earlier fragment with this tag is removed; a hidden one stays in the
            // manager.
            if (previous != null && previous.isVisible()) {
                manager.beginTransaction().remove(previous).commitAllowingStateLoss();
            }

            if (argument != null) {
                BaseDialogFragment.this.setArguments(argument);
            }
            showAllowingStateLoss(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure is printed and reported as null, so callers must check the result.
            dialogFragment = null;
        }
        return dialogFragment;
    }


    @SuppressLint("DiscouragedPrivateApi")
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            // Sets the private DialogFragment fields that show() itself sets, mDismissed to false
            // and mShownByMe to true, so a later dismiss behaves as after a normal show. If a
            // field is absent, the error is printed and the fragment is still added.
            Field dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
            dismissedField.setAccessible(true);
            dismissedField.set(this, false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field shownField = DialogFragment.class.getDeclaredField("mShownByMe");
            shownField.setAccessible(true);
            shownField.set(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);

        // Unlike commit, this does not throw after the host has saved its state; the add may then
        // be lost on restore.
        ft.commitAllowingStateLoss();
    }

}
