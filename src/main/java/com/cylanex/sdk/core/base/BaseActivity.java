/*
 * Base activity whose screens look up every resource by its name string through ResHelper instead
 * of a generated R id. A subclass supplies only a layout name; onCreate inflates that layout and
 * then runs the initView and initData hooks in that order.
 */
package com.cylanex.sdk.core.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.cylanex.sdk.core.util.ResHelper;

/**
 * 最基础的Activity
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window starts with the orientation of the activity
        // beneath it in the task rather than its own.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        super.onCreate(savedInstanceState);
        setContentView(ResHelper.getLayout(this, getLayoutResName()));

        // Runs only after setContentView, so name-based findViewById calls in initView can resolve
        // views.
        initView();
        initData();
    }


    /**
     * 当前界面对应的布局文件资源名称
     */
    protected abstract String getLayoutResName();


    /**
     * 初始化控件
     */
    protected void initView() {

    }

    /**
     * 初始化数据
     */
    protected void initData() {

    }


    protected <T extends View> T findViewById(String idName) {
        return findViewById(ResHelper.getId(this, idName));
    }

    protected String getString(String idName) {
        return ResHelper.getString(this, idName);
    }


    protected Drawable getDrawable(String idName) {
        return getResources().getDrawable(getDrawableId(idName), getTheme());
    }

    protected int getDrawableId(String idName) {

        return ResHelper.getDrawableId(this, idName);
    }

    protected int getAnim(String idName) {
        return ResHelper.getAnim(this, idName);
    }

    protected int getStyle(String idName) {
        return ResHelper.getStyle(this, idName);
    }

    protected int getColor(String idName) {
        return ResHelper.getColor(this, idName);
    }

}
