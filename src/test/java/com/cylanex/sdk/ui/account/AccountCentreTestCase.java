package com.cylanex.sdk.ui.account;

import android.app.Fragment;
import android.view.ViewGroup;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.YCSDKApi;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The player's way into the account centre: a new player logged in, the menu opened, its account tab shown.
 */
public abstract class AccountCentreTestCase extends SdkTestCase {

    protected AccountFragment openAccountTab() {
        loginNewPlayer();
        YCSDKApi.with().showMenu(true);
        return awaitShown(AccountFragment.class);
    }

    /** A tap a moment after the last one (the forms ignore taps less than 500 ms apart). */
    protected void tap(Fragment fragment, String id) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        click(fragment, id);
    }

    /** The toolbar's back arrow (MaterialToolBar's first child). */
    protected void back(Fragment fragment, String toolbarId) {
        ((ViewGroup) view(fragment, toolbarId)).getChildAt(0).performClick();
        settle();
    }

    /** Taps a form button and waits for the toast it leads to. */
    protected String submit(Fragment fragment, String id) {
        ShadowToast.reset();
        tap(fragment, id);
        await("toast", () -> toast() != null);
        return toast();
    }
}
