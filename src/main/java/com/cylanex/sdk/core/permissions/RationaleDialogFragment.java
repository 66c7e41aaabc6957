/*
 * Shows a two-button alert whose message and positive-button text are read from the arguments that
 * toBundle builds, so the fragment needs those arguments before it is shown. Without them
 * getArguments() returns null and onCreateDialog throws. The confirm listener lives only in a
 * field and is not saved with the fragment. After the system recreates the fragment, confirming
 * therefore only dismisses. Both buttons end by dismissing with state loss allowed.
 */
package com.cylanex.sdk.core.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * 权限被永久拒绝时的说明对话框
 */
public class RationaleDialogFragment extends DialogFragment {

    private static final String KEY_MESSAGE = "rationale_message";
    private static final String KEY_POSITIVE_BUTTON = "rationale_positive_button";

    private View.OnClickListener onConfirmClickListener;

    /**
     * Packs the two texts under the private keys that onCreateDialog reads back, for use as the
     * fragment's arguments.
     */
    public static Bundle toBundle(String message, String positiveButtonText) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, message);
        bundle.putString(KEY_POSITIVE_BUTTON, positiveButtonText);
        return bundle;
    }

    public void setOnConfirmClickListener(View.OnClickListener onConfirmClickListener) {
        this.onConfirmClickListener = onConfirmClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(getArguments().getString(KEY_POSITIVE_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirmClickListener != null) { // 重建后的对话框没有监听
                            // The listener gets the positive Button view, found on the dialog by
                            // the clicked index, rather than the DialogInterface.
                            onConfirmClickListener.onClick(((AlertDialog) dialog).getButton(which));
                        }
                        // Allowing state loss lets the click close the dialog even after the
                        // activity has saved its state, where a plain dismiss would fail.
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissAllowingStateLoss();
                    }
                })
                .create();
    }
}
