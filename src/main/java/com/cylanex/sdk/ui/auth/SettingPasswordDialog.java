/*
 * Shows a password-entry dialog that the user cannot cancel, with an eye icon that switches
 * whether the text is visible. On submit the keyboard is hidden, spaces are removed, and the
 * password goes with this dialog to the OnSettingPasswordCallback. The dialog never dismisses
 * itself, so the receiver decides when it closes. The width follows the screen orientation and is
 * reapplied on resume and on configuration changes.
 */
package com.cylanex.sdk.ui.auth;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.SoftKeyboardHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ViewHelper;

public class SettingPasswordDialog extends BaseDialogFragment {

    private EditText etPassword;
    private ImageView xtLookPwdIcon;

    /**
     * Gets the dialog together with the password, so the receiver can dismiss it once it has
     * handled the value.
     */
    public interface OnSettingPasswordCallback {

        void onCallback(SettingPasswordDialog dialog, String password);
    }

    private OnSettingPasswordCallback callback;

    public void setCallback(OnSettingPasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_setting_password";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        setCancelable(false);

        etPassword = findViewById(view, "xt_et_again_new_password");
        xtLookPwdIcon = findViewById(view, "xt_look_pwd_icon");
        xtLookPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(etPassword);
            }
        });

        View btnSubmit = findViewById(view, "xt_tv_submit");
        ViewHelper.setSingleClick(btnSubmit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardHelper.hideSoftInput(etPassword);
                // Removes every run of spaces, not just the ends: "ab c " becomes "abc". Tabs and
                // other whitespace stay.
                String password = TextHelper.getEditText(etPassword).replaceAll(" +", "");
                if (callback != null) {
                    callback.onCallback(SettingPasswordDialog.this, password);
                }
            }
        });
    }

    @Override
    protected void initData() {
        // Does nothing if the dialog window does not exist yet; onResume applies the size again.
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

    /**
     * Uses 70% of screenWidthDp in portrait and 40% otherwise, turned into pixels, with the height
     * wrapping its content; it is skipped while there is no dialog window.
     */
    private void setDialogWindowSize(Configuration newConfig) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            Number windowSize = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                    newConfig.screenWidthDp * 0.7f : newConfig.screenWidthDp * 0.4f;
            window.setLayout(DisplayHelper.dp2px(getActivity(), windowSize.intValue()), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }
    }

    // Toggles between hidden and visible password text and swaps the eye icon.
    private void setPasswordEye(EditText editText) {
        // The test compares the whole input type for equality, so a field carrying any extra flags
        // goes to the else branch and becomes visible.
        if ((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == editText.getInputType()) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("yc_icon_password_unlook"));
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("yc_icon_password_look"));
        }
        // Puts the cursor back at the end of the text after the switch.
        editText.setSelection(editText.getText().toString().length());
    }
}
