/*
 * Holds the server endpoint addresses as mutable static strings. The static initializer fills them
 * from the build-time host, and initUrl can rebuild all of them later. Each field is the resolved
 * host, a slash and a path segment. Callers read the fields at request time, so an initUrl call
 * affects every request made afterwards.
 */
package com.cylanex.sdk.ui.data.api;

import com.cylanex.sdk.BuildConfig;

/**
 * 接口地址：每个地址 = host + "/" + 字段名
 */
public class HostConstants {
    /**
     * Package-private so Constant can build its fallback base; set only by initUrl, and it holds
     * the resolved host, which may come from the system property rather than the argument.
     */
    static String host;

    public static String login;
    public static String register;
    public static String getGenerateUsername;
    public static String phoneLogin;
    public static String manySendCode;
    public static String forgetCode;
    public static String forgetPasswordNew;
    public static String setPassword;
    public static String loginLayer;
    public static String getUserLogintimeSum;
    public static String logout;
    public static String getSubList;
    public static String userPlayRegister;
    public static String userPlayLogin;
    public static String userPlayTransfer;
    public static String userPlayCrt;
    public static String userPlayDel;
    public static String setUserPlayInfo;
    public static String getUserInfo;
    public static String getTotal;
    public static String changeNickName;
    public static String changePassword;
    public static String bindPhone;
    public static String changeMobileFirst;
    public static String changeMobile;
    public static String userVerified;
    public static String uploadPortrait;
    public static String getWalletUserInfo;
    public static String getMoneyDetail;
    public static String getWelfareDetail;
    public static String walletRechargeList;
    public static String rechargeParking;
    public static String getWelfareCount;
    public static String getDiscountList;
    public static String receiveCoupon;
    public static String getGiftList;
    public static String receiveGift;
    public static String getMyCouponNumber;
    public static String getMyCoupon;
    public static String getMyGiftTotal;
    public static String getMyGiftList;
    public static String getGameRebateActivity;
    public static String getRechargeMoney;
    public static String submitRebateApply;
    public static String getTradeList;
    public static String getMessageList;
    public static String getActivityMessageList;
    public static String getCommentMessageList;
    public static String getMessageDetail;
    public static String getCommentMessageDetail;
    public static String getOnlineService;
    public static String getQuestionType;
    public static String getQuestionList;
    public static String getQuestionDetail;
    public static String subOpinion;
    public static String getSpendOrder;
    public static String getSpendOrderDetail;
    public static String operateOrder;
    public static String getApplyRecord;
    public static String modifyRebateOrderReadState;
    public static String createAdvancePaymentOrder;
    public static String getPayList;
    public static String getAvailableCouponList;
    public static String payOrderNew;
    public static String getGameNotice;
    /**
     * Target of ClientRequest.upload's multipart requests.
     */
    public static String upload;
    /**
     * Queried by ClientRequest.getUpdateResult.
     */
    public static String getUpdateResult;
    /**
     * Queried by ClientRequest.getCylaNexAppUrl, whose reply feeds Constant.
     */
    public static String getCylaNexAppUrl;

    static {
        // Runs when the class is first used, so the fields are filled before any caller can read
        // them; the host comes from BuildConfig.SDK_HOST unless the property overrides it.
        initUrl(BuildConfig.SDK_HOST);
    }

    /**
     * 按主机地址重建所有接口地址，设置了系统属性 cylanex.sdk.host 时以它为准
     */
    public static void initUrl(String host) {
        // The property is read on every call, so a non-empty value overrides any host passed in,
        // including later calls to initUrl.
        String property = System.getProperty("cylanex.sdk.host");
        // An empty property counts as unset. Example: with the property unset and host H, login
        // becomes H + "/login".
        String h = property != null && property.length() > 0 ? property : host;
        HostConstants.host = h;
        // Every assignment below follows the same pattern of resolved host, slash and the field's
        // own name, so a new endpoint needs both a field and a line here.
        login = h + "/login";
        register = h + "/register";
        getGenerateUsername = h + "/getGenerateUsername";
        phoneLogin = h + "/phoneLogin";
        manySendCode = h + "/manySendCode";
        forgetCode = h + "/forgetCode";
        forgetPasswordNew = h + "/forgetPasswordNew";
        setPassword = h + "/setPassword";
        loginLayer = h + "/loginLayer";
        getUserLogintimeSum = h + "/getUserLogintimeSum";
        logout = h + "/logout";
        getSubList = h + "/getSubList";
        userPlayRegister = h + "/userPlayRegister";
        userPlayLogin = h + "/userPlayLogin";
        userPlayTransfer = h + "/userPlayTransfer";
        userPlayCrt = h + "/userPlayCrt";
        userPlayDel = h + "/userPlayDel";
        setUserPlayInfo = h + "/setUserPlayInfo";
        getUserInfo = h + "/getUserInfo";
        getTotal = h + "/getTotal";
        changeNickName = h + "/changeNickName";
        changePassword = h + "/changePassword";
        bindPhone = h + "/bindPhone";
        changeMobileFirst = h + "/changeMobileFirst";
        changeMobile = h + "/changeMobile";
        userVerified = h + "/userVerified";
        uploadPortrait = h + "/uploadPortrait";
        getWalletUserInfo = h + "/getWalletUserInfo";
        getMoneyDetail = h + "/getMoneyDetail";
        getWelfareDetail = h + "/getWelfareDetail";
        walletRechargeList = h + "/walletRechargeList";
        rechargeParking = h + "/rechargeParking";
        getWelfareCount = h + "/getWelfareCount";
        getDiscountList = h + "/getDiscountList";
        receiveCoupon = h + "/receiveCoupon";
        getGiftList = h + "/getGiftList";
        receiveGift = h + "/receiveGift";
        getMyCouponNumber = h + "/getMyCouponNumber";
        getMyCoupon = h + "/getMyCoupon";
        getMyGiftTotal = h + "/getMyGiftTotal";
        getMyGiftList = h + "/getMyGiftList";
        getGameRebateActivity = h + "/getGameRebateActivity";
        getRechargeMoney = h + "/getRechargeMoney";
        submitRebateApply = h + "/submitRebateApply";
        getTradeList = h + "/getTradeList";
        getMessageList = h + "/getMessageList";
        getActivityMessageList = h + "/getActivityMessageList";
        getCommentMessageList = h + "/getCommentMessageList";
        getMessageDetail = h + "/getMessageDetail";
        getCommentMessageDetail = h + "/getCommentMessageDetail";
        getOnlineService = h + "/getOnlineService";
        getQuestionType = h + "/getQuestionType";
        getQuestionList = h + "/getQuestionList";
        getQuestionDetail = h + "/getQuestionDetail";
        subOpinion = h + "/subOpinion";
        getSpendOrder = h + "/getSpendOrder";
        getSpendOrderDetail = h + "/getSpendOrderDetail";
        operateOrder = h + "/operateOrder";
        getApplyRecord = h + "/getApplyRecord";
        modifyRebateOrderReadState = h + "/modifyRebateOrderReadState";
        createAdvancePaymentOrder = h + "/createAdvancePaymentOrder";
        getPayList = h + "/getPayList";
        getAvailableCouponList = h + "/getAvailableCouponList";
        payOrderNew = h + "/payOrderNew";
        getGameNotice = h + "/getGameNotice";
        upload = h + "/upload";
        getUpdateResult = h + "/getUpdateResult";
        getCylaNexAppUrl = h + "/getCylaNexAppUrl";
    }
}
