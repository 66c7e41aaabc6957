/*
 * Fetches the wallet recharge options for the signed-in account and caches them in a shared static
 * list that other code reads. GetInfo does nothing unless AccountManager reports an auth token.
 * Otherwise it posts the token, parses the reply with RechargeQuick.format and replaces the cached
 * list on success.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PayConfigUtils {

    /**
     * Shared mutable cache; it stays empty until the first successful GetInfo and keeps its last
     * contents after a failed or cancelled request.
     */
    public static List<RechargeQuick> payConfigBeanList = new ArrayList<>();

    public static void GetInfo() {
        if (AccountManager.with().isAuthToken()) {

            HashMap<String, String> params = new HashMap<>();
            params.put("token", AccountManager.with().getToken());

            ClientRequest.with()
                    .post(HostConstants.walletRechargeList,
                            params,
                            new Callback.PrepareCallback<String, ResultBody<List<RechargeQuick>>>() {

                                @Override
                                public ResultBody<List<RechargeQuick>> prepare(String originJson) throws Throwable {
                                    return RechargeQuick.format(originJson);
                                }

                                @Override
                                public void onSuccess(ResultBody<List<RechargeQuick>> result) {
                                    // Clearing first means each success replaces the cache instead
                                    // of appending to it; errors and cancellation leave the
                                    // previous contents in place.
                                    payConfigBeanList.clear();
                                    payConfigBeanList.addAll(result.getData());
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {

                                }

                            });
        }
    }
}
