/*
 * Shows the details of one gift passed in through the fragment arguments and lets the user claim
 * it or copy its code. A caller builds the arguments with toBundle; initView then finds the views
 * by resource name, and initData reads the GiftList back and fills the views from it. Which of the
 * receive and copy buttons is visible depends on the gift's status field. Claiming posts the token
 * and gift id, then writes the returned key and status onto the same GiftList that the click
 * handlers hold, and shows GiftReceiveAlertDialog with that key.
 */
package com.cylanex.sdk.ui.welfare;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.image.ImageManagerImpl;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.GiftList;

import java.util.HashMap;
import java.util.Map;

public class GameGiftDetailFragment extends BaseFragment {
    /**
     * Bundle key shared by toBundle, which writes the gift, and initData, which reads it; both
     * must use the same key.
     */
    private static final String EXTRA_GIFT_DETAIL = "gift_detail";
    /**
     * Set by the host through setOnBackCallback; the toolbar navigation click runs it only when it
     * is non-null, so without it the back arrow does nothing here.
     */
    private Runnable onBackCallback;

    private LoadingDialogWrapper loadingDialogWrapper;

    private ImageView ivGameIcon;
    private TextView tvGiftName;
    private TextView tvGameName;
    private TextView xt_tv_draw_content;
    private TextView tvGiftReceiver;
    private TextView tvGiftCopy;
    private TextView tvGiftPeriod;
    private TextView tvGiftContent;
    private TextView tvGiftInstructions;
    private TextView xt_tv_jihuo;

    /**
     * Wraps the gift as a parcelable so that, when given as fragment arguments, initData can read
     * it back under EXTRA_GIFT_DETAIL.
     */
    public static Bundle toBundle(final GiftList gift) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GIFT_DETAIL, gift);
        return bundle;
    }

    public void setOnBackCallback(final Runnable runnable) {
        this.onBackCallback = runnable;
    }

    protected String getLayoutResName() {
        return "yc_fragment_gift_detail";
    }

    /**
     * Finds views by resource name and creates the loading wrapper for the current activity;
     * initData writes to these fields, so it expects them to be set already.
     */
    protected void initView(final View view) {
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());

        final MaterialToolBar toolBar = findViewById(view, "gift_detail_toolbar");
        toolBar.setTitle("礼包详情");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (null != onBackCallback) {
                    onBackCallback.run();
                }
            }
        });

        xt_tv_draw_content = findViewById(view, "xt_tv_draw_content");
        ivGameIcon = findViewById(view, "xt_gift_icon");
        tvGiftName = findViewById(view, "xt_gift_name");
        tvGameName = findViewById(view, "xt_game_name");
        xt_tv_jihuo = findViewById(view, "xt_tv_jihuo");
        tvGiftReceiver = findViewById(view, "xt_gift_receive");
        tvGiftCopy = findViewById(view, "xt_gift_copy");
        tvGiftPeriod = findViewById(view, "xt_gift_period");
        tvGiftContent = findViewById(view, "xt_gift_content");
        tvGiftInstructions = findViewById(view, "xt_gift_instructions");
    }

    @Override
    protected void initData() {
        // Falls back to Bundle.EMPTY so getParcelable is always called on a real bundle, even when
        // no arguments were set.
        final Bundle bundle = null != getArguments() ? getArguments() : Bundle.EMPTY;
        final GiftList gift = bundle.getParcelable(EXTRA_GIFT_DETAIL);
        // Status 1 shows the copy button and status 0 shows the receive button; any other value
        // leaves both at their layout visibility. INVISIBLE keeps the hidden button's space, so
        // the row does not shift when they swap.
        if (gift.getGift_status() == 1) {
            tvGiftReceiver.setVisibility(View.INVISIBLE);
            tvGiftCopy.setVisibility(View.VISIBLE);
        } else if (gift.getGift_status() == 0) {
            tvGiftReceiver.setVisibility(View.VISIBLE);
            tvGiftCopy.setVisibility(View.INVISIBLE);
        }

        ImageManagerImpl.with().bind(ivGameIcon, gift.getGame_icon());


        tvGiftName.setText(gift.getName());

        // The gift key is shown in tvGameName, and the activation label is made visible only when
        // a key exists; this method never hides it.
        if (TextHelper.isNotEmpty(gift.getKey())) {
            tvGameName.setText(gift.getKey());
            xt_tv_jihuo.setVisibility(View.VISIBLE);
        }
        // Visibility is decided apart from the text: only an exact empty string gives GONE, and a
        // null key gives VISIBLE.
        tvGameName.setVisibility("".equals(gift.getKey()) ? View.GONE : View.VISIBLE);
        tvGiftInstructions.setText(gift.getInstructions());
        tvGiftContent.setText(gift.getContent());
        // If the end time begins with 永, no connector is added; otherwise 至 goes between the
        // prefix and the date, e.g. "2030-01-01" becomes "有效期 至2030-01-01".
        tvGiftPeriod.setText(String.format("有效期 %s%s", (gift.getEndtime().startsWith("永") ? "" : "至"), gift.getEndtime()));
        xt_tv_draw_content.setText(gift.getAmount());


        // Both handlers hold the same gift object that receiveGift changes, so a copy after a
        // successful claim uses the new key.
        tvGiftReceiver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                receiveGift(gift);
            }
        });

        tvGiftCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Hands the current key to TextHelper.plainText, whose callback shows the
                // copy-success toast.
                TextHelper.plainText(gift.getKey(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("礼包码复制成功!");
                    }
                });
            }
        });
    }

    /**
     * Claims the gift on the server and, on success, updates this screen in place rather than
     * reloading it.
     */
    private void receiveGift(final GiftList data) {
        String token = AccountManager.with().getToken();

        // Without a token, no request is sent; the token-expired dialog is shown instead.
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }
        final Map<String, String> parameter = new HashMap<>();
        parameter.put("token", token);
        parameter.put("gift_id", String.valueOf(data.getId()));
        // The loading dialog is shown only while the fragment is visible to the user, but every
        // callback below dismisses it whether or not it was shown.
        if ((null != loadingDialogWrapper) && getUserVisibleHint())
            loadingDialogWrapper.show();
        ClientRequest.with().post(HostConstants.receiveGift, parameter, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String result) throws Throwable {
                // Turns the raw response string into a ResultBody before onSuccess runs.
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(final ResultBody<String> result) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                if (result.getCode() == ResultBody.SUCCESS) {
                    // Marks the shared gift as received and stores the code returned in the
                    // response data.
                    data.setGift_status(1);
                    data.setKey(result.getData());// 领取礼包成功后，设置礼包码
                    if (TextHelper.isNotEmpty(data.getKey())) {
                        tvGameName.setText(data.getKey());
                        tvGameName.setVisibility(View.VISIBLE);
                        xt_tv_jihuo.setVisibility(View.VISIBLE);
                    }
                    GameGiftDetailFragment.this.showReceiveSuccessAlert(data.getKey());
                    // Because status was just set to 1, this always hides the receive button and
                    // shows the copy button.
                    if (data.getGift_status() == 1) {
                        tvGiftReceiver.setVisibility(View.INVISIBLE);
                        tvGiftCopy.setVisibility(View.VISIBLE);
                    } else if (data.getGift_status() == 0) {
                        tvGiftReceiver.setVisibility(View.VISIBLE);
                        tvGiftCopy.setVisibility(View.INVISIBLE);
                    }

                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    TokenExceedAlertDialog.show(getActivity());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(final Throwable ex, final boolean isOnCallback) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("领取礼包失败!");
            }

            @Override
            public void onCancelled(final Callback.CancelledException cex) {
                if ((null != loadingDialogWrapper)) {
                    loadingDialogWrapper.dismiss();
                }
                ToastHelper.show("领取礼包失败!");
            }
        });
    }

    /**
     * Shows the success dialog in this fragment's child fragment manager, tagged with the dialog's
     * simple class name and carrying the gift key.
     */
    private void showReceiveSuccessAlert(final String gift_key) {
        final String fragmentTag = GiftReceiveAlertDialog.class.getSimpleName();
        final GiftReceiveAlertDialog receiveAlertDialog = new GiftReceiveAlertDialog();
        receiveAlertDialog.showDialog(getChildFragmentManager(), fragmentTag, GiftReceiveAlertDialog.toBundle(gift_key));
    }
}
