/*
 * Shows the FAQ screen: a list of question categories loaded from the server, an online-service
 * button and a problem-feedback button. Both server calls first read the stored token and show a
 * token-expired dialog when it is empty. Otherwise they post the token and handle the reply as
 * success, expired token, or a toast with the server message. Tapping a category hides the main
 * container and shows a QuestionListFragment in the secondary one, and that fragment's back
 * callback swaps the containers back and removes it.
 */
package com.cylanex.sdk.ui.service;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cylanex.sdk.core.base.BaseFragment;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.core.util.ToastHelper;
import com.cylanex.sdk.core.util.ViewHelper;
import com.cylanex.sdk.core.widget.MaterialToolBar;
import com.cylanex.sdk.ui.common.LoadingDialogWrapper;
import com.cylanex.sdk.ui.common.TokenExceedAlertDialog;
import com.cylanex.sdk.ui.data.api.ClientRequest;
import com.cylanex.sdk.ui.data.api.HostConstants;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.data.db.AccountManager;
import com.cylanex.sdk.ui.data.model.OnlineService;
import com.cylanex.sdk.ui.data.model.ServiceQuestion;
import com.cylanex.sdk.ui.service.adapter.ServiceQuestionAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerServiceFragment extends BaseFragment {

    /**
     * Created with the fragment and attached to the list in initView; getServiceQuestionList fills
     * it on success, and item clicks read categories from it.
     */
    private final ServiceQuestionAdapter adapter = new ServiceQuestionAdapter();

    /**
     * It is created only in initData, which is why each use is null-checked.
     */
    private LoadingDialogWrapper loadingDialogWrapper;

    /**
     * These two containers are shown one at a time; showQuestionList and its back callback switch
     * between them.
     */
    private LinearLayout serviceContainer;
    private FrameLayout serviceSecondaryContainer;

    @Override
    protected String getLayoutResName() {
        return "yc_fragment_service";
    }

    @Override
    protected void initView(View root) {
        final MaterialToolBar toolBar = findViewById(root, "service_toolbar");
        toolBar.setTitle("常见问题");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setNavigationVisibility(View.INVISIBLE);

        serviceContainer = findViewById(root, "service_container");
        serviceSecondaryContainer = findViewById(root, "service_secondary_container");

        ListView listView = findViewById(root, "service_list");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showQuestionList(adapter.getItem(position));
            }
        });

        ViewHelper.setSingleClick(findViewById(root, "service_online"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnlineServiceDialog();
            }
        });

        ViewHelper.setSingleClick(findViewById(root, "service_problem_feedback"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProblemFeedbackDialog();
            }
        });
    }

    @Override
    protected void initData() {
        // The loading dialog is created before the first request so that it can be shown during
        // the initial list load.
        loadingDialogWrapper = LoadingDialogWrapper.create(getActivity());
        getServiceQuestionList();
    }

    private void showOnlineServiceDialog() {
        // An empty token skips the request and only shows the token-expired dialog.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            // The loading dialog is shown only while this fragment is reported visible to the
            // user, but every callback dismisses it regardless.
            if (loadingDialogWrapper != null && getUserVisibleHint()) loadingDialogWrapper.show();
            ClientRequest.with().post(HostConstants.getOnlineService, params, new Callback.PrepareCallback<String, ResultBody<List<OnlineService>>>() {
                @Override
                public ResultBody<List<OnlineService>> prepare(String rawData) throws Throwable {
                    return OnlineService.format(rawData);
                }

                @Override
                public void onSuccess(ResultBody<List<OnlineService>> result) {
                    if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                    // Only a SUCCESS code opens the dialog, with the service list packed into its
                    // arguments; TOKEN_EXCEED shows the token-expired dialog, and any other code
                    // shows the server's message as a toast.
                    if (result.getCode() == ResultBody.SUCCESS) {
                        final String tag = OnlineServiceDialog.class.getSimpleName();
                        OnlineServiceDialog dialog = new OnlineServiceDialog();
                        Bundle data = OnlineServiceDialog.toBundle(result.getData());
                        dialog.showDialog(getChildFragmentManager(), tag, data);
                    } else if(result.getCode() == ResultBody.TOKEN_EXCEED){
                        TokenExceedAlertDialog.show(getActivity());
                    }else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network failure and a cancellation both dismiss the loading dialog and
                    // show the same failure toast.
                    if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                    ToastHelper.show("获取客服信息失败!");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                    ToastHelper.show("获取客服信息失败!");
                }
            });
        }
    }

    private void showProblemFeedbackDialog() {
        // The class's simple name serves as the dialog's fragment tag, as it does for
        // OnlineServiceDialog.
        final String tag = ProblemFeedbackDialog.class.getSimpleName();
        ProblemFeedbackDialog dialog = new ProblemFeedbackDialog();
        dialog.showDialog(getChildFragmentManager(), tag);
    }

    /**
     * Uses the same token check and reply handling as showOnlineServiceDialog; on success the
     * adapter's rows are replaced with the returned categories.
     */
    private void getServiceQuestionList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            TokenExceedAlertDialog.show(getActivity());
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            if (loadingDialogWrapper != null && getUserVisibleHint()) loadingDialogWrapper.show();
            ClientRequest.with().post(HostConstants.getQuestionType, params, new Callback.PrepareCallback<String, ResultBody<List<ServiceQuestion>>>() {
                @Override
                public ResultBody<List<ServiceQuestion>> prepare(String rawData) throws Throwable {
                    return ServiceQuestion.format(rawData);
                }

                @Override
                public void onSuccess(ResultBody<List<ServiceQuestion>> result) {
                    if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                    if (result.getCode() == ResultBody.SUCCESS) {
                        adapter.setDataChanged(result.getData());
                    } else if(result.getCode() == ResultBody.TOKEN_EXCEED){
                        TokenExceedAlertDialog.show(getActivity());
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                    ToastHelper.show("加载列表失败!");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    if (loadingDialogWrapper != null) loadingDialogWrapper.dismiss();
                    ToastHelper.show("加载列表失败!");
                }
            });
        }
    }

    private void showQuestionList(final ServiceQuestion item) {
        // The containers are swapped before the transaction runs, so the secondary container is
        // visible when the new fragment attaches.
        serviceContainer.setVisibility(View.GONE);
        serviceSecondaryContainer.setVisibility(View.VISIBLE);

        final QuestionListFragment fragment = new QuestionListFragment();
        fragment.setArguments(QuestionListFragment.toBundle(item));
        // replace drops any question list already in the secondary container.
        // commitAllowingStateLoss lets this go ahead even after the activity's state is saved, at
        // the cost of the change not being restored.
        getChildFragmentManager().beginTransaction().replace(serviceSecondaryContainer.getId(), fragment).commitAllowingStateLoss();
        // The callback is set after the commit, but the fragment does not run before it is set,
        // because the commit is carried out asynchronously.
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                serviceContainer.setVisibility(View.VISIBLE);
                serviceSecondaryContainer.setVisibility(View.GONE);
                // Removing the fragment on back keeps the child fragment manager from holding a
                // hidden question list.
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        });
    }
}
