/*
 * Centered dialog that shows a fixed list of recharge-activity rules and a worked example, closed
 * by a confirm button. initView binds the list to the adapter, and initData sizes the window and
 * then fills the adapter with hard-coded rows. Each row is either a heading or a numbered or
 * example item, and TextAdapter decides which from the row's title, index and type flag.
 * setDialogWindowSize runs from initData, onResume and onConfigurationChanged, so the window and
 * list height follow rotation.
 */
package com.cylanex.sdk.ui.recharge;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanex.sdk.core.base.BaseDialogFragment;
import com.cylanex.sdk.core.util.DisplayHelper;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.data.model.RechargeActivityDescribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值活动详情对话框
 */
public class RechargeActivityDescribeDialog extends BaseDialogFragment {
    /**
     * Kept in a field so setDialogWindowSize can resize the list height after initView has bound
     * it.
     */
    private ListView listView;
    /**
     * Created with the fragment, so initView can attach it before initData supplies any rows.
     */
    private final TextAdapter adapter = new TextAdapter();

    @Override
    protected String getLayoutResName() {
        return "yc_dialog_recharge_activity_describe";
    }

    @Override
    protected String dialogStyle() {
        return "YCSDK.AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View view) {
        findViewById(view, "recharge_describe_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listView = findViewById(view, "recharge_describe_list_view");
        listView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // Sizes the window before filling the list so the list already has its height when the
        // rows arrive.
        setDialogWindowSize(getResources().getConfiguration());

        // Rows built with only a title act as section headings; rows with an index and content are
        // the numbered items under them.
        List<RechargeActivityDescribe> describes = new ArrayList<>();
        describes.add(RechargeActivityDescribe.create("参与方法："));
        describes.add(RechargeActivityDescribe.create(1, "您在结算页面使用优惠券，福利币，平台币后，如果还有需要实付的部分，系统将自动弹出此活动提示，选择后可享受此活动优惠。"));
        describes.add(RechargeActivityDescribe.create(2, "您勾选后默认同意此活动方案，代表您已经知悉此活动相关规则。"));
        describes.add(RechargeActivityDescribe.create("活动规则："));
        describes.add(RechargeActivityDescribe.create(1, "此活动非长期活动，只有在上线活动的时间段才可参与，每期活动优惠数量可能有不同，请您仔细查看后决定是否参与。"));
        describes.add(RechargeActivityDescribe.create(2, "优惠计算方法：本活动将您享受过优惠券，福利币以及平台币后的实付金额，自动转化成平台币赠币，享受平台币赠币的买送活动，从而达到减少支付的目的。"));
        describes.add(RechargeActivityDescribe.create(3, "通过此方法支付后，相当于使用平台币支付，付款金额不享受其他实付活动奖励。"));
        describes.add(RechargeActivityDescribe.create(4, "此活动最终解释权归星海互娱官方所有，如有任何问题可联系客服咨询。"));
        // The last argument sets the type flag, so this row's index label shows the example prefix
        // instead of a number.
        describes.add(RechargeActivityDescribe.create(0, "", "现支付金额100元，通过优惠券，福利币和平台币各优惠10元，相当于需要实付70元进行充值；您在支付页面选择勾选此活动，活动会自动替您计算您应付的平台币价格，计算后举例为35元，您支付35元即可获得对应100元道具。", true));
        // The adapter copies these rows into its own list and then refreshes the ListView.
        adapter.setDataChanged(describes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing is repeated here because the dialog window may not exist yet when initData runs,
        // and then the first call does nothing.
        setDialogWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the new configuration directly, since the orientation it carries decides both the
        // list height and the dialog width.
        setDialogWindowSize(newConfig);
    }

    /**
     * Does nothing until both the dialog and its window exist.
     */
    private void setDialogWindowSize(Configuration configuration) {
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            if (window != null) {
                int screenWidth = DisplayHelper.getScreenWidth();
                boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
                // Guarded so sizing is skipped if the list has not been bound yet.
                if (listView != null) {
                    ViewGroup.LayoutParams lp = listView.getLayoutParams();
                    // In portrait the list takes half the screen height in dp, in landscape all of
                    // it; e.g. screenHeightDp 800 gives 400 dp in portrait, then converted to
                    // pixels.
                    int screenHeight = portrait ? (int) (configuration.screenHeightDp * 0.5f) : configuration.screenHeightDp;
                    lp.height = DisplayHelper.dp2px(getActivity(), screenHeight);
                }
                // Width is 70% of the screen width in portrait and 40% in landscape; e.g. 1080
                // gives 756 or 432, truncated by intValue.
                Number dialogWidth = portrait ? screenWidth * 0.7f : screenWidth * 0.4f;
                window.setLayout(dialogWidth.intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * 列表适配器
     */
    private static class TextAdapter extends BaseAdapter {
        /**
         * Owned by the adapter; setDataChanged copies into it, so later edits to the caller's list
         * do not reach the ListView.
         */
        private final List<RechargeActivityDescribe> currentList = new ArrayList<>();

        /**
         * Replaces all rows rather than appending, then tells the ListView to redraw.
         */
        public void setDataChanged(List<RechargeActivityDescribe> dataChanged) {
            currentList.clear();
            currentList.addAll(dataChanged);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return currentList.size();
        }

        @Override
        public RechargeActivityDescribe getItem(int position) {
            return currentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id because rows have no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            final RechargeActivityDescribe item = getItem(position);
            final ViewHolder holder;

            // Inflates and caches the three text views only for a new row view; recycled views
            // reuse the holder stored in their tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                int layout = ResHelper.getLayout(context, "yc_item_recharge_activity_describe");
                // Inflated without a parent, so the item's root layout parameters are not applied
                // from the ListView.
                convertView = inflater.inflate(layout, null, false);

                holder = new ViewHolder();
                holder.titleView = ResHelper.findViewById(convertView, "recharge_activity_describe_title");
                holder.indexView = ResHelper.findViewById(convertView, "recharge_activity_describe_index");
                holder.textView = ResHelper.findViewById(convertView, "recharge_activity_describe_text");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every visibility is reset for each row, so a recycled view keeps no state from the
            // row it showed before.
            holder.titleView.setVisibility(TextHelper.isNotEmpty(item.getTitle()) ? View.VISIBLE : View.GONE);
            holder.titleView.setText(item.getTitle());
            // An index of -1 hides the label; any other index shows it.
            holder.indexView.setVisibility(item.getIndex() != -1 ? View.VISIBLE : View.GONE);
            // Plain rows show the number followed by "、", e.g. index 2 shows "2、"; rows whose type
            // flag is set show "举例：" instead.
            if (!item.isType()) {
                holder.indexView.setText(String.format("%s、", item.getIndex()));
            } else {
                holder.indexView.setText("举例：");
            }
            // Content shows only when the title is empty, so a row with a title renders as a
            // heading alone.
            holder.textView.setVisibility(TextHelper.isEmpty(item.getTitle()) ? View.VISIBLE : View.GONE);
            holder.textView.setText(item.getContent());
            return convertView;
        }

        /**
         * Cached on the row view's tag so a recycled view skips the findViewById lookups.
         */
        private static class ViewHolder {
            public TextView titleView;
            public TextView indexView;
            public TextView textView;
        }
    }
}
