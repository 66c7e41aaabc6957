/*
 * Base fragment that inflates its layout by resource name through ResHelper and resolves views,
 * strings, drawables and other resources by name. onViewCreated first makes the root view
 * clickable and focusable only after its children, then calls initView with the inflated view and
 * initData.
 */
package com.cylanex.sdk.core.base;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylanex.sdk.core.content.ContextCompat;
import com.cylanex.sdk.core.util.ResHelper;

public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(ResHelper.getLayout(getActivity(), getLayoutResName()), container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs before initView, so a subclass can still change the root's focus or click settings
        // there.
        handleRootViewFocus(view);
        initView(view);
        initData();

    }


    /**
     * A clickable root consumes touches on its empty areas, so they do not pass through to views
     * behind this fragment.
     */
    private void handleRootViewFocus(View view) {


        //根布局可点击，只有子控件都不取焦点时才由根布局获取焦点
        view.setClickable(true);

        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }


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


    /**
     * Unlike the dialog fragment's version, this returns the resolved style id rather than the
     * style name.
     */
    protected int dialogStyle() {

        return ResHelper.getStyle(getActivity(), "YCSDK.AppTheme.ThemeOverlay.AlertDialog");
    }


    //****************************以下是一些封装**************************************



    protected <T extends View> T findViewById(View view, String idName) {
        // Searches only under the given view, so it works before or without the fragment's own
        // root view.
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

}
