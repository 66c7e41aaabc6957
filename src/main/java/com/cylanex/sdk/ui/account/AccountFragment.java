/*
 * Shows the signed-in account's profile, amounts and settings, and opens each sub-feature in a
 * child container laid over the main scroll view. initView binds the views and routes every click
 * to onClick. initData first draws the account cached in AccountManager, then refreshes it with
 * two token-authenticated requests, and also refetches the amounts after each recharge. Changing
 * the avatar is a chain of steps: pick a picture, compress it, upload the file, send the returned
 * URL as the portrait, then reload the image. Shared state is the AccountManager singleton (token,
 * account, secondary nickname), plus preference keys for per-account auto-login and for the
 * floating-window choice.
 */
package com.cylanex.sdk.ui.account;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.cylanex.sdk.BuildConfig;
import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.compress.LuBan;
import com.cylanex.sdk.core.image.ImageManagerImpl;
import com.cylanex.sdk.core.provider.ApplicationWrapper;
import com.cylanex.sdk.core.util.BigDecimalHelper;
import com.cylanex.sdk.core.util.BitmapHelper;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.widget.CircleImageView;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.ui.common.MsgAlertDialog;
import com.cylanex.sdk.ui.common.PictureSelectorProvider;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.common.callback.OnPictureSelectedCallbacks;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.Constant;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.Account;
import com.cylanex.sdk.ui.data.model.AccountAmount;
import com.cylanex.sdk.ui.order.RebateOrderListFragment;
import com.cylanex.sdk.ui.order.RechargeOrderListFragment;
import com.cylanex.sdk.ui.pay.PayDispatcher;

import java.io.File;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账户管理视图
 */
public class AccountFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * 主容器
     */
    private ScrollView accountContainer;
    /**
     * 二级功能
     */
    private FrameLayout secondaryContainer;
    /**
     * 用户头像
     */
    private CircleImageView headerView;
    /**
     * 用户昵称
     */
    private TextView nicknameView;
    /**
     * 用户账号
     */
    private TextView usernameView;
    /**
     * 切换小号
     */
    private ImageView switchAccount;
    /**
     * 优惠券布局
     */
    private LinearLayout couponView;
    /**
     * 优惠券数量
     */
    private TextView couponCountView;
    /**
     * 账户余额
     */
    private TextView balanceView;
    /**
     * 余额钱包布局
     */
    private LinearLayout walletLayout;
    /**
     * 福利数量
     */
    private TextView welfareView;
    /**
     * 福利币布局
     */
    private LinearLayout welfareLayout;
    /**
     * 省钱卡图片
     */
    private ImageView moneySavingCard;
    /**
     * 订单列表
     */
    private RelativeLayout orderList;
    /**
     * 礼包
     */
    private RelativeLayout giftList;
    /**
     * 充值返利
     */
    private RelativeLayout rechargeRebate;
    /**
     * 绑定手机号
     */
    private RelativeLayout bindMobile;
    /**
     * 绑定状态
     */
    private TextView bindMobileState;
    /**
     * 小号管理
     */
    private RelativeLayout secondaryAccount;
    /**
     * Label inside the secondary-account row, filled by setAccountDetail with AccountManager's
     * secondary-account nickname instead of a value from the fetched Account.
     */
    private TextView secondaryAccountText;
    /**
     * 实名认证
     */
    private RelativeLayout realNameAuth;
    /**
     * 认证状态
     */
    private TextView realNameAuthState;
    /**
     * 修改密码
     */
    private RelativeLayout modifyPassword;
    /**
     * 自动登录开关
     */
    private Switch autoLoginSwitch;
    /**
     * 悬浮球开关
     */
    private Switch floatWindowSwitch;

    /**
     * The layout is resolved by resource name rather than by a generated id, the same way as every
     * view looked up in initView.
     */
    @Override
    protected String getLayoutResName() {
        return "yc_fragment_account";
    }

    /**
     * Looks up each view by resource name and makes this fragment the click listener for each
     * tappable row, so all taps go to the single dispatcher in onClick.
     */
    @Override
    protected void initView(View root) {
        // These two containers take turns: each show*Fragment method hides the scroll view and
        // shows the frame, and each back callback reverses that, so after any navigation step only
        // one of them is visible.
        accountContainer = findViewById(root, "xt_sv_account");
        secondaryContainer = findViewById(root, "account_secondary_container");
        //用户头像
        headerView = findViewById(root, "xt_iv_head_icon");
        headerView.setOnClickListener(this);
        //用户昵称
        nicknameView = findViewById(root, "xt_tv_nick_name");
        nicknameView.setOnClickListener(this);
        //用户账号
        usernameView = findViewById(root, "xt_tv_username");
        //切换小号
        switchAccount = findViewById(root, "xt_iv_change_sub_account");
        switchAccount.setOnClickListener(this);
        //优惠券布局
        couponView = findViewById(root, "xt_ll_ticket_over");
        couponView.setOnClickListener(this);
        //优惠券数量
        couponCountView = findViewById(root, "xt_tv_ticket_count");
        //余额钱包
        balanceView = findViewById(root, "xt_tv_overage");
        walletLayout = findViewById(root, "xt_ll_wallet_over");
        walletLayout.setOnClickListener(this);
        //福利币
        welfareView = findViewById(root, "xt_tv_fuli_count");
        welfareLayout = findViewById(root, "xt_ll_welfare_currency");
        welfareLayout.setOnClickListener(this);
        //省钱卡
        moneySavingCard = findViewById(root, "xt_rl_money_saving_navigation");
        moneySavingCard.setOnClickListener(this);
        //充值订单
        orderList = findViewById(root, "xt_ll_order_over");
        orderList.setOnClickListener(this);
        //游戏礼包
        giftList = findViewById(root, "xt_rl_gift_over");
        giftList.setOnClickListener(this);
        //充值返利
        rechargeRebate = findViewById(root, "xt_rl_act_record_over");
        rechargeRebate.setOnClickListener(this);
        //绑定手机号
        bindMobile = findViewById(root, "xt_rl_binding_phone");
        bindMobile.setOnClickListener(this);
        bindMobileState = findViewById(root, "tv_bind_flag");
        //小号管理
        secondaryAccount = findViewById(root, "xt_rl_trumpet_manage");
        secondaryAccount.setOnClickListener(this);
        secondaryAccountText = findViewById(root, "xt_tv_sub_account");
        //实名认证
        realNameAuth = findViewById(root, "xt_rl_verified");
        realNameAuth.setOnClickListener(this);
        realNameAuthState = findViewById(root, "tv_verified_flag");
        //修改密码
        modifyPassword = findViewById(root, "xt_rl_update_password");
        modifyPassword.setOnClickListener(this);
        //自动登录
        autoLoginSwitch = findViewById(root, "xt_sw_auto_login");
        // The auto-login flag is stored per account by prefixing the current account id, so with
        // id 1001 the key is "1001_auto_login". setAccountDetail reads the same key back,
        // defaulting to true.
        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesHelper.getDefault()
                        .put(String.format("%s_auto_login", AccountManager.with().getId()), isChecked);
            }
        });
        //悬浮窗
        floatWindowSwitch = findViewById(root, "xt_sw_float_window");
        //判断是否显示悬浮球
        boolean isFloatWindowShow = YCSDKApi.with().isShowingFloatWindow();
        // The initial state is set before the listener at the next step is attached, so restoring
        // the switch here cannot open the confirmation dialog.
        floatWindowSwitch.setChecked(isFloatWindowShow);
        //悬浮球动作
        PreferencesHelper.getDefault().put("xian_tu_float_window_action", isFloatWindowShow);
        floatWindowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogHelper.d("悬浮球设置：" + isChecked);
                // Every user toggle goes through the dialog helper: turning the window on applies
                // at once, and turning it off waits for confirmation.
                showSwitchFloatWindowAlertDialog(isChecked);
            }
        });

        TextView versionCodeView = findViewById(root, "xt_account_tv_version_code");
        versionCodeView.setText(String.format("版本号：v%s", BuildConfig.SDK_VERSION));
    }

    /**
     * 显示开关悬浮球提示框
     */
    private void showSwitchFloatWindowAlertDialog(final boolean isShow) {
        // Turning on needs no confirmation. The window is shown and the action key is set to true
        // right away.
        if (isShow) { //开启悬浮球
            YCSDKApi.with().showFloatWindow(true);
            PreferencesHelper.getDefault().put("xian_tu_float_window_action", true);
        } else { //关闭悬浮球，提示用户是否关闭
            new MsgAlertDialog.Builder()
                    .setTitle("提醒")
                    .setMessage("关闭后不再展示，游戏重启后可恢复。")
                    .setOnCancelListener("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Re-checking the switch fires the listener with true, which comes
                            // back here through the isShow branch, shows the window again and
                            // stores true. Cancelling therefore puts both the UI and the
                            // preference back to "on".
                            floatWindowSwitch.setChecked(true);
                        }
                    })
                    .setOnConfirmListener("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PreferencesHelper.getDefault().put("xian_tu_float_window_action", false);
                            YCSDKApi.with().showFloatWindow(false);
                            YCSDKApi.with().showMenu(false);
                            // The switch is already unchecked at this point, so this call leaves
                            // its state unchanged and does not fire the listener a second time.
                            // The preference and the window have already been set to off just
                            // above.
                            floatWindowSwitch.setChecked(false);
                        }
                    })
                    .show(getChildFragmentManager());
        }
    }

    @Override
    protected void initData() {
        // When a token is held, the cached account is drawn first so the screen is filled at once.
        // The two requests then replace the details and fill in the coupon, balance and welfare
        // amounts once they return.
        if (AccountManager.with().isAuthToken()) {
            setAccountDetail(AccountManager.with().getAccount());
            getAccountDetail();
            getAmountCount();
        } else {
            //头像
            headerView.setImageResource(ResHelper.getDrawableId(getActivity(), "yc_icon_circle_logo"));
            nicknameView.setText("账户未登录");
            usernameView.setText("");
            autoLoginSwitch.setChecked(false);
        }

        // Sizes the savings-card image for the current orientation. The work is posted to the root
        // view so it runs after layout.
        setMoneySavingCardSize(getResources().getConfiguration());

        //充值回调
        PayDispatcher.with().setRechargeCallback(new OnRechargeResultCallbacks() {
            @Override
            public void onResult(int value) {
                LogHelper.d("充值完成，刷新账户平台币，充值结果：" + value);
                AccountFragment.this.getAmountCount();
            }
        });

    }

    /**
     * The card is resized again on every resume because the fragment's width may have changed
     * while it was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMoneySavingCardSize(getResources().getConfiguration());
    }

    /**
     * Uses the new configuration's orientation, so the card's aspect ratio follows rotation
     * without waiting for a resume.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMoneySavingCardSize(newConfig);
    }

    /**
     * Dispatches by comparing view ids against each bound field, and the first match wins. The
     * null checks keep a click that arrives before initView from dereferencing an unbound field,
     * and clicks from any other view do nothing.
     */
    @Override
    public void onClick(View view) {
        if (headerView != null && view.getId() == headerView.getId()) {
            modifyAvatar();
        } else if (nicknameView != null && view.getId() == nicknameView.getId()) {
            showModifyNicknameDialog();
        } else if (switchAccount != null && view.getId() == switchAccount.getId()) {
            showSwitchAccountDialog();
        } else if (couponView != null && view.getId() == couponView.getId()) {
            showCouponFragment();
        } else if (walletLayout != null && view.getId() == walletLayout.getId()) {
            showWalletFragment();
        } else if (welfareLayout != null && view.getId() == welfareLayout.getId()) {
            showWelfareFragment();
        } else if (moneySavingCard != null && view.getId() == moneySavingCard.getId()) {
            showMoneySavingCard();
        } else if (orderList != null && view.getId() == orderList.getId()) {
            showOrderListFragment();
        } else if (giftList != null && view.getId() == giftList.getId()) {
            showGiftListFragment();
        } else if (rechargeRebate != null && view.getId() == rechargeRebate.getId()) {
            showRechargeRebateFragment();
        } else if (bindMobile != null && view.getId() == bindMobile.getId()) {
            showBindMobileFragment();
        } else if (secondaryAccount != null && view.getId() == secondaryAccount.getId()) {
            showSecondaryAccountFragment();
        } else if (realNameAuth != null && view.getId() == realNameAuth.getId()) {
            showRealNameFragment();
        } else if (modifyPassword != null && view.getId() == modifyPassword.getId()) {
            showModifyPasswordFragment();
        }
    }

    /**
     * 修改头像
     */
    private void modifyAvatar() {
        // Opens the picture picker, and all further work happens in its result callback.
        // Compression and the first upload call run inside a try block, so an exception there
        // shows a failure toast and logs the message.
        PictureSelectorProvider.with().show(getActivity(), new OnPictureSelectedCallbacks() {
            @Override
            public void onResult(File file) {
                // A null file or an empty absolute path ends the flow with a toast, before any
                // compression or upload is tried.
                if (file == null || TextHelper.isEmpty(file.getAbsolutePath())) {
                    LogHelper.e("修改头像异常：拍照或选择的图片对应的File为空!");
                    ToastHelper.show("修改头像失败!");
                    return;
                }

                try {
                    // If the compressor returns null, the original file is uploaded instead, so
                    // compression is optional. Only a thrown exception stops the upload.
                    File luBanFile = LuBan.with(getActivity()).get(file.getAbsolutePath());
                    if (luBanFile == null) {
                        LogHelper.e("压缩图片失败，上传原图作为头像!");
                        uploadFileToService(file.getAbsoluteFile());
                    } else {
                        LogHelper.e("压缩图片成功，上传压缩后的图片作为头像!");
                        uploadFileToService(luBanFile.getAbsoluteFile());
                    }
                } catch (Exception e) {
                    ToastHelper.show("修改头像失败!");
                    LogHelper.e("修改头像异常：" + e.getMessage());
                }
            }
        });
    }

    /**
     * 显示修改昵称对话框
     */
    private void showModifyNicknameDialog() {
        // The dialog is shown before the completion callback is attached. The callback only
        // updates the nickname label here; this method sends no request of its own.
        final ModifyNickNameDialog dialog = new ModifyNickNameDialog();
        dialog.showDialog(getChildFragmentManager(), dialog.getClass().getSimpleName());
        dialog.setOnCompletedCallback(new Callback.Callable<String>() {
            @Override
            public void call(String content) {
                nicknameView.setText(content);
            }
        });
    }

    /**
     * 显示账户切换提示框
     */
    private void showSwitchAccountDialog() {
        // Asks before switching accounts. Only a confirm action is registered, and confirming
        // calls the SDK logout with no further handling in this fragment.
        new MsgAlertDialog.Builder()
                .setTitle("切换账号")
                .setMessage("是否退出当前账号?")
                .setOnConfirmListener("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        YCSDKApi.with().logout();
                    }
                })
                .show(getChildFragmentManager());
    }

    /**
     * 显示可用优惠券
     */
    private void showCouponFragment() {
        // This is the navigation pattern used by every sub-screen. It hides the main scroll view,
        // shows the frame, and replaces whatever child is there with a new instance.
        // commitAllowingStateLoss lets the transaction run even after state has been saved, at the
        // cost of that state. Because commits are scheduled rather than run at once, the back
        // callback below is attached before the child's lifecycle starts.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final CouponFragment fragment = new CouponFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                // Back reverses the pattern: the main view is shown again, the child is removed,
                // and the frame is hidden.
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                // Clears any views still left in the frame after the removal, so the next child
                // starts in an empty container.
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * 显示余额钱包
     */
    private void showWalletFragment() {
        // Same overlay pattern as the coupon screen, showing the wallet.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final WalletFragment fragment = new WalletFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * 显示福利币
     */
    private void showWelfareFragment() {
        // Same overlay pattern, showing the welfare-coin screen.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final WelfareCoinFragment fragment = new WelfareCoinFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * 显示省钱卡(APP内跳转)
     */
    private void showMoneySavingCard() {
        // Opening the savings card starts another app through an explicit component, but only
        // after the user confirms a prompt.
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage("跳转APP内进行开通")
                .setOnConfirmListener("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ComponentName componentName = new ComponentName("com.youcsy.gameapp",
                                "com.youcsy.gameapp.ui.activity.MainActivity");
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(componentName);
                            // Extras for the target activity. The host's package name is sent
                            // under both the user-package and access-key names, and the tab
                            // position is passed as a string.
                            intent.putExtra("jumpType", 1);
                            intent.putExtra("user_package_name", getActivity().getPackageName());
                            intent.putExtra("accesskey", getActivity().getPackageName());
                            intent.putExtra("tabPosition", "0");
                            // NEW_TASK lets the other app's activity start in its own task instead
                            // of this game's task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            Constant.startCylaNexApp(getActivity(),
                                    String.format(Constant.getAppAuthUrl(), "homepage"));
                            LogHelper.d("没有找到对应app");
                        }
                    }
                })
                .show(getChildFragmentManager());
    }

    /**
     * 显示充值订单列表
     */
    private void showOrderListFragment() {
        // Same overlay pattern, showing the recharge order list.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final RechargeOrderListFragment fragment = new RechargeOrderListFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * 显示礼包列表
     */
    private void showGiftListFragment() {
        // Same overlay pattern, showing the gift list.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final GiftFragment fragment = new GiftFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * 显示充值返利列表
     */
    private void showRechargeRebateFragment() {
        // Same overlay pattern, showing the rebate order list.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final RebateOrderListFragment fragment = new RebateOrderListFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * 显示绑定手机号
     */
    private void showBindMobileFragment() {
        // Same overlay pattern, showing the bind-mobile screen. Its back callback also redraws the
        // account details.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final BindMobileFragment fragment = new BindMobileFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();

                //更新账户绑定手机号状态
                setAccountDetail(AccountManager.with().getAccount());
            }
        });
    }

    /**
     * 显示小号列表
     */
    private void showSecondaryAccountFragment() {
        // Same overlay pattern, showing the secondary-account list.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final SecondaryAccountListFragment fragment = new SecondaryAccountListFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * 显示实名认证
     */
    private void showRealNameFragment() {
        // Same overlay pattern, showing real-name authentication. Its back callback also redraws
        // the account from AccountManager.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final RealNameAuthFragment fragment = new RealNameAuthFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();

                //更新账户实名认证状态
                setAccountDetail(AccountManager.with().getAccount());
            }
        });
    }

    /**
     * 显示修改密码界面
     */
    private void showModifyPasswordFragment() {
        // Same overlay pattern, showing the change-password screen.
        accountContainer.setVisibility(View.GONE);
        secondaryContainer.setVisibility(View.VISIBLE);
        final ModifyPwdFragment fragment = new ModifyPwdFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(secondaryContainer.getId(), fragment)
                .commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                accountContainer.setVisibility(View.VISIBLE);
                secondaryContainer.setVisibility(View.GONE);
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
                secondaryContainer.removeAllViews();
            }
        });
    }

    /**
     * 获取账户信息
     */
    private void getAccountDetail() {
        // Fetches the profile from the server. With no stored token it shows the token-expired
        // dialog and sends no request.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        // prepare turns the raw body into a ResultBody through Account.format, and onSuccess
        // branches on the result code: success redraws, an expired token shows the dialog, and
        // anything else toasts the server message. The error and cancel handlers are empty, so the
        // cached details stay on screen.
        ClientRequest.with().post(HostConstants.getUserInfo,
                getRequestParams(token),
                new Callback.PrepareCallback<String, ResultBody<Account>>() {
                    @Override
                    public ResultBody<Account> prepare(String body) throws Throwable {
                        return Account.format(body);
                    }

                    @Override
                    public void onSuccess(ResultBody<Account> body) {
                        if (body.getCode() == ResultBody.SUCCESS) {
                            setAccountDetail(body.getData());
                        } else if (body.getCode() == ResultBody.TOKEN_EXCEED) {
                            TokenExceedAlertDialog.show(getActivity());
                        } else {
                            ToastHelper.show(body.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }
                });
    }

    /**
     * 设置账户详情
     */
    private void setAccountDetail(final Account data) {
        // data is dereferenced directly, so callers must pass a non-null Account. The avatar is
        // loaded through the image manager with the application's default image options.
        ImageManagerImpl.with().bind(headerView,
                data.getPortrait(),
                ApplicationWrapper.getImageDefaultOption());
        nicknameView.setText(data.getNickname());
        usernameView.setText(data.getUsername());
        // A long press copies the username and toasts once copying finishes. Returning false
        // leaves the long-click event unconsumed.
        usernameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                TextHelper.plainText(data.getUsername(),
                        new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.show("账号复制成功!");
                            }
                        });
                return false;
            }
        });

        // Grey marks a finished step and teal marks a step still to do. The same two colors are
        // used for the real-name label below.
        if (data.hasMobile()) {
            bindMobileState.setText("已绑定");
            bindMobileState.setTextColor(Color.parseColor("#8a8a8a"));
        } else {
            bindMobileState.setText("未绑定");
            bindMobileState.setTextColor(Color.parseColor("#0FC8C8"));
        }

        //设置小号昵称
        secondaryAccountText.setText(AccountManager.with().getSecondaryAccountNickname());

        if (data.isRealNameAuth()) {
            realNameAuthState.setText("已认证");
            realNameAuthState.setTextColor(Color.parseColor("#8a8a8a"));
        } else {
            realNameAuthState.setText("去认证");
            realNameAuthState.setTextColor(Color.parseColor("#0FC8C8"));
        }

        // An account with no stored preference gets true, so auto-login defaults to on until the
        // user turns it off for that account id.
        boolean isAutoLogin = PreferencesHelper.getDefault()
                .getBoolean(String.format("%s_auto_login", data.getId()), true);
        autoLoginSwitch.setChecked(isAutoLogin);
    }

    /**
     * 获取账户金额数量
     */
    private void getAmountCount() {
        // Fetches the coupon count, the balance and the welfare coins. Like getAccountDetail, it
        // stops and shows the token-expired dialog when no token is stored.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
            return;
        }

        ClientRequest.with().post(HostConstants.getTotal,
                getRequestParams(token),
                new Callback.PrepareCallback<String, ResultBody<AccountAmount>>() {
                    @Override
                    public ResultBody<AccountAmount> prepare(String body) throws Throwable {
                        LogHelper.d("金额：" + body);
                        return AccountAmount.format(body);
                    }

                    @Override
                    public void onSuccess(ResultBody<AccountAmount> body) {
                        if (body.getCode() == ResultBody.SUCCESS) {
                            AccountAmount data = body.getData();
                            //优惠券数量
                            couponCountView.setText(
                                    String.valueOf(BigDecimalHelper.format(data.getCardTotal()).intValue()));

                            Number money = BigDecimalHelper.format(data.getMoney());
                            // Balance and welfare are formatted to two decimals with
                            // RoundingMode.DOWN, so 12.349 shows as 12.34 and never rounds up to
                            // 12.35.
                            balanceView.setText(BigDecimalHelper.formatAmount(money,
                                    2,
                                    RoundingMode.DOWN));

                            Number welfare = BigDecimalHelper.format(data.getWelfare());
                            welfareView.setText(BigDecimalHelper.formatAmount(welfare,
                                    2,
                                    RoundingMode.DOWN));

                        } else if (body.getCode() == ResultBody.TOKEN_EXCEED) {
                            TokenExceedAlertDialog.show(getActivity());
                        } else {
                            ToastHelper.show(body.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException ex) {
                    }
                });
    }

    /**
     * 请求参数
     */
    private Map<String, String> getRequestParams(String token) {
        // A new map is built on each call, so the request methods never share parameter maps.
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return params;
    }

    /**
     * 图片上传
     */
    private void uploadFileToService(File file) {

        // First step of the avatar upload: sends the picture file together with the token. The
        // server's reply should contain the stored file's URL.
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.with().getToken());

        ClientRequest.with().upload(params, file,
                new Callback.PrepareCallback<String, ResultBody<String>>() {

                    @Override
                    public ResultBody<String> prepare(String body) throws Throwable {
                        // The reply is parsed by hand. If "data" exists, its array items are
                        // collected and only the first becomes the result, so ["u1","u2"] gives
                        // "u1". If "data" is not an array, optJSONArray returns null and the count
                        // is zero, and an empty array gives "". Without "data", a body with only
                        // code and message is built.
                        JSONObject object = new JSONObject(body);
                        int code = object.optInt("code");
                        String msg = object.optString("msg");

                        ResultBody<String> resultBody;
                        if (object.has("data")) {
                            List<String> list = new ArrayList<>();
                            JSONArray array = object.optJSONArray("data");
                            int count = array != null ? array.length() : 0;
                            for (int i = 0; i < count; i++) {
                                list.add(array.optString(i));
                            }
                            resultBody = ResultBody.create(list.isEmpty() ? "" : list.get(0), code, msg);
                        } else {
                            resultBody = ResultBody.create(code, msg);
                        }

                        return resultBody;
                    }

                    @Override
                    public void onSuccess(ResultBody<String> body) {
                        if (body.getCode() == ResultBody.SUCCESS) {
                            // A success code passes the returned URL on to the second step, which
                            // records it as the portrait.
                            uploadAvatarToService(body.getData());
                        } else if (body.getCode() == ResultBody.TOKEN_EXCEED) {
                            TokenExceedAlertDialog.show(getActivity());
                        } else {
                            ToastHelper.show("修改头像失败");
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("修改头像失败");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException ex) {
                        ToastHelper.show("修改头像失败");
                    }
                });
    }

    /**
     * 上传到服务器
     */
    private void uploadAvatarToService(final String url) {
        // Second step: posts the uploaded file's URL as the new portrait, with the token. The url
        // is captured so it can be reused once the server accepts it.
        Map<String, String> params = new HashMap<>();
        params.put("portrait", url);
        params.put("token", AccountManager.with().getToken());
        ClientRequest.with().post(HostConstants.uploadPortrait,
                params,
                new Callback.PrepareCallback<String, ResultBody<?>>() {
                    @Override
                    public ResultBody<?> prepare(String body) throws Throwable {
                        return ResultBody.format(body);
                    }

                    @Override
                    public void onSuccess(ResultBody<?> body) {
                        if (body.getCode() == ResultBody.SUCCESS) {
                            // The new image is loaded into the header only after the server
                            // accepts the portrait change.
                            loadNewAvatar(url);
                        } else if (body.getCode() == ResultBody.TOKEN_EXCEED) {
                            TokenExceedAlertDialog.show(getActivity());
                        } else {
                            ToastHelper.show(body.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("修改头像失败");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException ex) {
                        ToastHelper.show("修改头像失败");
                    }
                });
    }

    /**
     * 加载最新头像
     */
    private void loadNewAvatar(String url) {
        // The success or failure toast here reports the image download. That download runs only
        // after the server has already stored the new portrait.
        ImageManagerImpl.with().bind(headerView,
                url,
                ApplicationWrapper.getImageDefaultOption(),
                new Callback.CommonCallback<Drawable>() {
                    @Override
                    public void onSuccess(Drawable result) {
                        ToastHelper.show("修改头像成功!");
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("修改头像失败!");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        ToastHelper.show("修改头像失败!");
                    }
                });
    }

    /**
     * 设置省钱卡尺寸
     */
    private void setMoneySavingCardSize(final Configuration newConfig) {
        // Posting to the root view puts the measuring off until the view has been laid out, so
        // getWidth returns the real width. Nothing happens when the card view has not been bound
        // yet.
        if (moneySavingCard != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
                    int margin = DisplayHelper.dp2px(getActivity(), 10);
                    int realViewWidth = getView().getWidth() - 2 * margin;

                    int width = realViewWidth;
                    // The height is the usable width divided by 3.6 in portrait or 3.8 otherwise,
                    // truncated by intValue. For example, with a 1080px view and 10dp equal to
                    // 30px, the usable width is 1080 - 60 = 1020; portrait gives 1020 / 3.6 =
                    // 283.3, so 283, and landscape gives 1020 / 3.8 = 268.4, so 268.
                    int height = BigDecimalHelper.divideOperation(realViewWidth, isPortrait ? 3.6 : 3.8).intValue();
                    moneySavingCard.setLayoutParams(new FrameLayout.LayoutParams(width, height));

                    // Decodes a downsampled copy of the card drawable using the computed size as
                    // the sampling target. If decoding returns null, the drawable resource is set
                    // directly so the card is never left empty.
                    Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromResource(getResources(),
                            getDrawableId("yc_icon_money_saving_card"),
                            DisplayHelper.dp2px(getActivity(), width),
                            DisplayHelper.dp2px(getActivity(), height));

                    if (bitmap != null) {
                        moneySavingCard.setImageBitmap(bitmap);
                    } else {
                        moneySavingCard.setImageResource(getDrawableId("yc_icon_money_saving_card"));
                    }
                }
            });
        }
    }
}
