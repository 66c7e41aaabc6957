package com.cylanex.sdk.ui.account;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.core.widget.refresh.RefreshViewLayout;
import com.cylanex.sdk.open.YCSDKApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The player's way into the account tab of the menu, and the gestures its screens take. */
public abstract class AccountTestCase extends SdkTestCase {

    /** The data file's history of a new account: key is money_log, welfare_log, coupons, gifts or apply_records. */
    protected static void history(JSONObject data, String key, JSONObject... items) throws Exception {
        // Each call replaces the whole list under this key.
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            list.put(item);
        }
        data.getJSONObject("account_history").put(key, list);
    }

    /** A new player logs in, taps the float ball (showMenu(true)): the menu opens on the account tab. */
    protected AccountFragment openAccountTab() {
        // Needs a logged-in player: the menu opens only for one.
        loginNewPlayer();
        return openMenu();
    }

    /** The logged-in player taps the float ball: the menu opens on the account tab. */
    protected AccountFragment openMenu() {
        YCSDKApi.with().showMenu(true);
        AccountFragment account = awaitShown(AccountFragment.class);
        // Lets the tab's first requests be answered before the caller checks it.
        settle();
        return account;
    }

    /** Taps a form button and waits for the toast it leads to. */
    protected String submit(Fragment fragment, String id) {
        // Cleared first, so an older toast is never returned for this tap.
        ShadowToast.reset();
        tap(fragment, id);
        await("toast", () -> toast() != null);
        return toast();
    }

    protected <T extends Fragment> T open(Fragment from, String id, Class<T> type) {
        tap(from, id);
        T screen = awaitShown(type);
        settle();
        return screen;
    }

    /** The screens of this class added inside the fragment (e.g. the pages of its view pager), in order. */
    protected <T extends Fragment> List<T> pages(Fragment parent, Class<T> type) {
        List<T> list = new ArrayList<>();
        // Only direct children are looked at, in the fragment manager's order.
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) {
                list.add(type.cast(child));
            }
        }
        return list;
    }

    protected int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /** Pulls the list down (refresh) or, scrolled to its end, up (load more) and lets it go. */
    protected void pull(RefreshViewLayout layout, boolean down) {
        // The list must be the layout's second child.
        ListView list = (ListView) layout.getChildAt(1);
        // The list is scrolled to the edge the gesture starts from; idling lets the selection take
        // effect before the touch.
        list.setSelection(down ? 0 : list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long time = SystemClock.uptimeMillis();
        // A 400 px drag in four steps 10 ms apart: down goes 300, 400, 500, 600, 700; up goes 300
        // to -100.
        float y = 300;
        float to = down ? y + 400 : y - 400;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 4; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 10,
                    y + (to - y) * i / 4, 0));
        }
        // Released at the end point 50 ms after the press; the final idle lets the refresh or load
        // start.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, to, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
