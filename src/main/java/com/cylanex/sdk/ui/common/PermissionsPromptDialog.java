/*
 * Shows a non-cancelable dialog with the app's icon and name, a fixed privacy notice, and a footer
 * listing the permissions still missing, and requests permissions only once the user has ticked
 * the privacy-policy box. The tick state starts from the stored "check_privacy_policy" preference
 * in initData, which relies on the views bound in initView, and onDestroyView writes false back.
 * Confirm runs requestPermissions, which either calls onConfirmListener straight away or asks
 * through PermissionHelper. The answer comes back through onRequestPermissionsResult to
 * onPermissionsGranted or onPermissionsDenied. The footer list is rebuilt in onStart and onResume,
 * so permissions granted in system settings drop out of it.
 */
package com.cylanex.sdk.ui.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.permissions.PermissionCallbacks;
import com.cylanex.sdk.core.permissions.PermissionGranted;
import com.cylanex.sdk.core.permissions.PermissionHelper;
import com.cylanex.sdk.core.permissions.RationaleDialogFragment;
import com.cylanex.sdk.core.util.DeviceHelper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.ui.data.db.OptionManager;
import com.cylanex.sdk.ui.data.model.PermissionsDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：权限申请并提示隐私协议
 */
public class PermissionsPromptDialog extends BaseDialogFragment implements PermissionCallbacks {
    /**
     * 默认需要的应用权限
     */
    public static final String[] PERMISSION = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final int REQUEST_PERMISSION_CODE = 2000;

    /**
     * Created with the fragment, before any view exists, so refreshPermissionsApplyList can refill
     * it from onStart even before the footer list is attached.
     */
    private final PermissionsDescriptionListAdapter descriptionListAdapter = new PermissionsDescriptionListAdapter();

    private ImageView applicationIcon;
    private TextView applicationName;
    private ListView contentListView;
    /**
     * Lives inside the footer view and is set only in createFooterView. Until then it is null,
     * which is why refreshPermissionsApplyList checks it.
     */
    private ListView permissionsListView;
    private ImageView privacyPolicyCheckIcon;
    private TextView confirm;

    /**
     * Gates the confirm button. initData loads it from preferences, and the check row flips it in
     * memory only.
     */
    private boolean isCheckPrivacyPolicy = false;
    private Runnable onShowPrivacyPolicyCallback;
    private View.OnClickListener onConfirmListener;
    private View.OnClickListener onCancelListener;

    public void setOnShowPrivacyPolicyCallback(Runnable onShowPrivacyPolicyCallback) {
        this.onShowPrivacyPolicyCallback = onShowPrivacyPolicyCallback;
    }

    public void setOnConfirmListener(View.OnClickListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }


    @Override
    protected String getLayoutResName() {
        return "yc_dialog_permissions_prompt";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View rootView) {
        // Back presses and outside touches do not close the dialog, so it ends only through the
        // policy link, cancel, or a confirm path.
        setCancelable(false);

        applicationIcon = findViewById(rootView, "xt_permissions_prompt_logo");
        applicationName = findViewById(rootView, "xt_permissions_prompt_title");
        contentListView = findViewById(rootView, "xt_permissions_description_list");

        TextView privacyPolicy = findViewById(rootView, "xt_privacy_policy");
        // setFlags replaces every paint flag with underline alone, so anti-aliasing and dithering
        // are switched back on in the next two lines.
        privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.getPaint().setAntiAlias(true);
        privacyPolicy.getPaint().setDither(true);

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onShowPrivacyPolicyCallback != null) {
                    onShowPrivacyPolicyCallback.run();
                }
                // Dismissing here also runs onDestroyView, which resets the stored tick flag to
                // false.
                dismiss();
            }
        });

        LinearLayout privacyPolicyCheck = findViewById(rootView, "xt_privacy_policy_check");
        privacyPolicyCheckIcon = findViewById(rootView, "xt_privacy_policy_check_icon");

        privacyPolicyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field and the icon change here. Nothing is written to preferences, so
                // the tick does not outlive this dialog instance.
                isCheckPrivacyPolicy = !isCheckPrivacyPolicy;
                String res = isCheckPrivacyPolicy ? "yc_icon_check_selected" : "yc_icon_check_not_selected";
                privacyPolicyCheckIcon.setImageResource(getDrawableId(res));
            }
        });

        //权限不同意
        findViewById(rootView, "xt_permissions_prompt_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d("点击授权与隐私协议\"不同意\"按钮");
                if (onCancelListener != null) {
                    onCancelListener.onClick(v);
                }
                // Runs after the caller's cancel listener and uses the state-loss variant, so it
                // still works if state has already been saved.
                dismissAllowingStateLoss();
            }
        });

        //权限同意
        confirm = findViewById(rootView, "xt_permissions_prompt_confirm");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d("点击同意授权与隐私协议\"同意\"按钮");
                // An unticked box stops the flow with a toast, and no permission request is made.
                if (!isCheckPrivacyPolicy) {
                    ToastHelper.show("请先阅读隐私协议并同意授权!");
                    return;
                }
                requestPermissions(v);
            }
        });
    }

    @Override
    protected void initData() {
        setDialogWindowSize(getResources().getConfiguration());
        // An absent key reads as false, so a first showing starts unticked.
        isCheckPrivacyPolicy = PreferencesHelper.getDefault().getBoolean("check_privacy_policy", false);
        String privacyPolicyCheckIconRes = isCheckPrivacyPolicy ? "yc_icon_check_selected" : "yc_icon_check_not_selected";
        privacyPolicyCheckIcon.setImageResource(getDrawableId(privacyPolicyCheckIconRes));

        ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        // The manifest icon id is used directly as a drawable resource of the host app.
        applicationIcon.setImageResource(applicationInfo.icon);
        applicationName.setText(getApplicationName());

        DescriptionListAdapter adapter = new DescriptionListAdapter();
        // The footer, which holds the permissions list, is added before setAdapter, the order
        // ListView needs on older platform versions.
        contentListView.addFooterView(createFooterView(getActivity()));
        contentListView.setAdapter(adapter);
    }

    private String getApplicationName() {
        ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        // The label resource wins whenever it is non-zero. Otherwise the game name from
        // OptionManager is used if it is non-empty, else an empty string. For example, labelRes 0
        // with game name "X" shows "X".
        return (applicationInfo != null && applicationInfo.labelRes != 0) ? getString(applicationInfo.labelRes) : (TextHelper.isNotEmpty(OptionManager.with().getGameName()) ? OptionManager.with().getGameName() : "");
    }

    private View createFooterView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int layoutResId = ResHelper.getLayout(context, "yc_dialog_permissions_prompt_footer");
        View view = inflater.inflate(layoutResId, null);
        permissionsListView = findViewById(view, "permissions_description_list");

        permissionsListView.setAdapter(descriptionListAdapter);
        // Fills the list as soon as the footer exists, without waiting for the next onStart.
        refreshPermissionsApplyList();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every start so the list matches permissions changed while the dialog was
        // hidden, such as in system settings.
        refreshPermissionsApplyList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also reapplies the window size, since the dialog window may not have existed when
        // initData ran.
        refreshPermissionsApplyList();
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onDestroyView() {
        //标记未确认隐私协议
        PreferencesHelper.getDefault().put("check_privacy_policy", false);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogWindowSize(newConfig);
    }

    private void setDialogWindowSize(Configuration newConfig) {
        // Before the dialog or its window exists, this does nothing. Callers re-run it from
        // onResume and on configuration changes.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                // Portrait uses 70% of the screen width, landscape 40%, and intValue truncates.
                // For example, 400dp portrait gives 280dp and 800dp landscape gives 320dp, which
                // is then converted to pixels.
                Number num = isPortrait ? (newConfig.screenWidthDp * 0.7f) : (newConfig.screenWidthDp * 0.4f);
                int width = num.intValue();
                window.setLayout(DisplayHelper.dp2px(getActivity(), width), RelativeLayout.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    private void refreshPermissionsApplyList() {
        // The adapter keeps its own copy of the list. The height recalculation is posted so it
        // runs after the current pass, once the new rows are applied.
        descriptionListAdapter.setDataChanged(getPermissionsApplyList());
        if (permissionsListView != null) {
            permissionsListView.post(new Runnable() {
                @Override
                public void run() {
                    ViewHelper.autoCalculateListViewHeight(permissionsListView);
                }
            });
        }
    }

    private List<PermissionsDescription> getPermissionsApplyList() {
        // Builds up to two entries, one for phone state and one for storage, each added only while
        // its permission is missing. With everything granted the list is empty and the footer
        // shows no rows.
        boolean hasPermission = PermissionHelper.hasPermissions(getActivity(), Manifest.permission.READ_PHONE_STATE);
        List<PermissionsDescription> list = new ArrayList<>();
        if (!hasPermission) {
            int check = getDrawableId("yc_icon_check_selected");
            String content = "获取设备唯一标识符，确保账号安全";
            list.add(PermissionsDescription.create(check, "获取设备信息", content));
        }

        boolean hasExternalPermission = PermissionHelper.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!hasExternalPermission) {
            int check = getDrawableId("yc_icon_check_selected");
            String content = "游戏资源、账号等相关文件取用、缓存";
            list.add(PermissionsDescription.create(check, "获取存储信息", content));
        }
        return list;
    }

    @PermissionGranted(REQUEST_PERMISSION_CODE)
    private void requestPermissions(View v) {
        // On versions before M, or with all of PERMISSION already held, the dialog dismisses and
        // then calls the confirm listener. If that listener is null, control falls through to the
        // request below.
        boolean hasPermissions = PermissionHelper.hasPermissions(getActivity(), PERMISSION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermissions) {
            if (onConfirmListener != null) {
                dismissAllowingStateLoss();
                onConfirmListener.onClick(v);
                return;
            }
        }
        // The system answer arrives through onRequestPermissionsResult.
        PermissionHelper.requestPermissions(this, REQUEST_PERMISSION_CODE, PERMISSION);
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
        // Completes only when the granted list is as long as PERMISSION, which has three entries.
        // A partial grant, such as 2 of 3, leaves the dialog open. The listener receives null
        // because there is no clicked view.
        if (onConfirmListener != null && perms.size() == PERMISSION.length) {
            dismissAllowingStateLoss();
            onConfirmListener.onClick(null);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial shows the settings prompt. An ordinary denial does nothing, so
        // the dialog stays open and confirm can be pressed again.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            String tag = RationaleDialogFragment.class.getSimpleName();
            Bundle bundle = RationaleDialogFragment.toBundle("您已禁止了相关权限的获取，请点击【去设置】-【权限】 开启相关权限", "去设置");
            RationaleDialogFragment dialogFragment = new RationaleDialogFragment();
            dialogFragment.setArguments(bundle);
            // The rationale is shown in the child fragment manager, so it belongs to this dialog.
            // Its confirm button opens the app's settings page, and onResume refreshes the list on
            // return.
            dialogFragment.show(getChildFragmentManager(), tag);
            dialogFragment.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceHelper.startCurrentApplicationSettingActivity(getActivity());
                }
            });
        }

    }

    /**
     * Renders PermissionsDescription rows. setDataChanged clears and refills its own list, so a
     * caller's list is never kept by reference.
     */
    private static class PermissionsDescriptionListAdapter extends BaseAdapter {
        private final List<PermissionsDescription> currentList = new ArrayList<>();

        public void setDataChanged(List<PermissionsDescription> list) {
            currentList.clear();
            currentList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return currentList.size();
        }

        @Override
        public Object getItem(int position) {
            return currentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder viewHolder;
            // A row view is inflated and its holder built only when no recycled view is given.
            // Otherwise the holder is read back from the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(ResHelper.getLayout(parent.getContext(), "yc_item_permissions_description"), null);
                viewHolder = new ViewHolder();
                viewHolder.check = ResHelper.findViewById(convertView, "xt_permissions_description_check");
                viewHolder.title = ResHelper.findViewById(convertView, "xt_permissions_description_title");
                viewHolder.description = ResHelper.findViewById(convertView, "xt_permissions_description_content");
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            PermissionsDescription item = currentList.get(position);
            viewHolder.check.setImageResource(item.getCheck());
            viewHolder.title.setText(item.getTitle());
            viewHolder.description.setText(item.getDescription());
            return convertView;
        }

        public static class ViewHolder {
            private ImageView check;
            private TextView title;
            private TextView description;
        }

    }

    /**
     * Holds the four fixed paragraphs of the privacy notice, shown as the body of the content
     * list.
     */
    private static class DescriptionListAdapter extends BaseAdapter {
        private final List<String> currentList = new ArrayList<>();

        public DescriptionListAdapter() {
            currentList.clear();
            currentList.add("亲爱的用户，感谢您体验本游戏，为了给您提供更优质的游戏体验，我们将会使用您的个人信息，并按法律法规要求，采取严格的安全保护措施，保护您的个人隐私。在此，我们郑重提醒您：请您在使用游戏前，务必仔细阅读，充分理解《用户注册协议以及隐私协议》，同意并接受全部条款后方可使用我们提供的产品/服务，尤其是：");
            currentList.add("1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款；");
            currentList.add("2.约定我们的限制责任、免责条款、发生纠纷时适用的法律及管辖条款；");
            currentList.add("3.其他限制用户权利的条款。");
        }

        @Override
        public int getCount() {
            return currentList.size();
        }

        @Override
        public String getItem(int position) {
            return currentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(ResHelper.getLayout(parent.getContext(), "yc_item_permissions_description_note"), null);
                viewHolder = new ViewHolder();

                viewHolder.noteText = ResHelper.findViewById(convertView, "permissions_description_note");
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.noteText.setText(item);
            return convertView;
        }

        private static class ViewHolder {
            private TextView noteText;
        }

    }
}
