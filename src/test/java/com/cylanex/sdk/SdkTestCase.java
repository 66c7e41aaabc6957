package com.cylanex.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylanex.sdk.core.db.DbManagerImpl;
import com.cylanex.sdk.core.util.ResHelper;
import com.cylanex.sdk.example.Player;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnInitCallbacks;
import com.cylanex.sdk.open.api.OnRechargeResultCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.open.data.OrderBody;
import com.cylanex.sdk.ui.common.PermissionsPromptDialog;
import com.cylanex.sdk.ui.data.api.ResultBody;
import com.cylanex.sdk.ui.menu.MenuFragment;
import com.cylanex.sdk.ui.recharge.RechargeFragment;
import com.cylanex.sdk.stub.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh backend stand-in and host activity per test, the SDK's singletons reset, and the
 * helpers a test needs to drive the screens as a player does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * The static state of these classes is wiped before each test, so a login or cache from one
     * test cannot leak into the next.
     */
    private static final String[] SINGLETONS = {
            "com.cylanex.sdk.open.YCSDKApi", "com.cylanex.sdk.ui.auth.UserApiDispatcher",
            "com.cylanex.sdk.ui.welfare.WelfareDispatcher", "com.cylanex.sdk.ui.pay.PayDispatcher",
            "com.cylanex.sdk.ui.account.RealNameAuthDispatcher",
            "com.cylanex.sdk.ui.common.PictureSelectorProvider", "com.cylanex.sdk.ui.data.api.ClientRequest",
            "com.cylanex.sdk.ui.data.api.Constant", "com.cylanex.sdk.ui.data.db.AccountManager",
            "com.cylanex.sdk.ui.data.db.OptionManager", "com.cylanex.sdk.ui.message.MessageDispatcher",
            "com.cylanex.sdk.core.channel.ChannelReader", "com.cylanex.sdk.core.util.PayControlUtils",
            "com.cylanex.sdk.core.util.PreferencesHelper", "com.cylanex.sdk.core.util.BitmapCodeHelper",
            "com.cylanex.sdk.core.task.TaskControllerImpl", "com.cylanex.sdk.core.image.ImageManagerImpl",
            "com.quicksdk.apiadapter.youchenshouyou.CheckGameRoleInfo"};

    protected BackendStub backend;
    protected Activity activity;

    @Before
    public void setUpSdk() throws Exception {
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Only non-final, non-primitive statics whose name is not all upper case are
                // reset. That nulls the held instances, so the next access builds a fresh one.
                // All-caps constants and primitive statics keep their values.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && !field.getName().equals(field.getName().toUpperCase())) {
                    // Needed because these fields are mostly private.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // INSTANCES is upper case, so the loop above skips it. It is emptied instead, so each test
        // opens its databases anew.
        Field instances = DbManagerImpl.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        backend = BackendStub.start();
        // The SDK takes its host from this property, so it must be set before register runs.
        System.setProperty("cylanex.sdk.host", backend.host());
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopBackend() {
        settle();
        backend.stop();
    }

    /** A change to the stand-in's data file. */
    protected interface DataEdit {
        void apply(JSONObject data) throws Exception;
    }

    /** Restarts the stand-in with its data file changed by edit (before the player logs in). */
    protected void withData(DataEdit edit) throws Exception {
        // This relative path is resolved against the working directory, which is normally the
        // project root under Maven.
        File source = new File("stubs/backend/backend-data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
        edit.apply(data);
        File file = File.createTempFile("backend-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        backend.stop();
        System.setProperty("cylanex.stub.data", file.getPath());
        try {
            backend = BackendStub.start();
        } finally {
            System.clearProperty("cylanex.stub.data");
        }
        System.setProperty("cylanex.sdk.host", backend.host());
    }

    /** The game's part of the SDK's start: registers the SDK and waits for onInitSuccess. */
    protected void register() {
        // A one-element array, because the callback can only capture effectively final locals.
        final boolean[] done = new boolean[1];
        YCSDKApi.with().register(activity, Option.newBuilder().setGameId("1001").setGameName("测试游戏")
                .setAccessKey("key").setPromoteId("0").setPromoteAccount("自然注册").setDebug(true).build(),
                new OnInitCallbacks() {
                    @Override
                    public void onInitSuccess() {
                        done[0] = true;
                    }

                    @Override
                    public void onInitFailure(String msg) {
                        fail(msg);
                    }
                });
        await("init", () -> done[0]);
    }

    /** The player grants the runtime permissions that the consent dialog asks for. */
    protected void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(PermissionsPromptDialog.PERMISSION);
    }

    /**
     * A new player's way into the game: login(), consent, quick register, a first secondary account
     * created and chosen. Returns what the game's OnAuthCallbacks received.
     */
    protected AuthResult loginNewPlayer() {
        // enterAsNewPlayer can return before onAuthSuccess has run, hence the wait.
        final AuthResult[] result = enterAsNewPlayer();
        await("auth success", () -> result[0] != null);
        return result[0];
    }

    /** As loginNewPlayer, up to the player's last step: the holder of what the game's OnAuthCallbacks receive. */
    protected AuthResult[] enterAsNewPlayer() {
        register();
        final AuthResult[] result = new AuthResult[1];
        YCSDKApi.with().login(new OnAuthCallbacks() {
            @Override
            public void onAuthSuccess(AuthResult authResult) {
                result[0] = authResult;
            }

            @Override
            public void onAuthFailure(String errorMsg) {
                fail(errorMsg);
            }

            @Override
            public void onDeclinePrivacyAgreement() {
                fail("declined");
            }
        });
        Player.entersAsNewPlayer(activity);
        return result;
    }

    /** The logged-in player taps the float ball (showMenu(true)), then this tab of the menu. */
    protected <T extends Fragment> T openMenuTab(String tab, Class<T> type) {
        YCSDKApi.with().showMenu(true);
        click(awaitShown(MenuFragment.class), tab);
        return awaitShown(type);
    }

    /** The game's recharge(order, callbacks) for the logged-in player: the pay screen once its pre-order and price are settled. */
    protected RechargeFragment recharge(OrderBody order, OnRechargeResultCallbacks callbacks) {
        YCSDKApi.with().recharge(order, callbacks);
        final RechargeFragment fragment = awaitShown(RechargeFragment.class);
        // The amount stays empty until the pre-order answer arrives. settle() then lets the
        // remaining requests finish.
        await("settled price", () -> !text(fragment, "recharge_pay_amount").isEmpty());
        settle();
        return fragment;
    }

    /** A call on the stand-in outside the SDK (another client of the same backend); returns its whole answer. */
    protected JSONObject answer(String name, String... pairs) {
        try {
            StringBuilder form = new StringBuilder("game_id=1001");
            // pairs alternate name and value, and an odd count throws. Only the values are
            // URL-encoded. game_id=1001 matches the id that register() uses.
            for (int i = 0; i < pairs.length; i += 2) {
                form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(backend.host() + "/" + name).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The "\\A" delimiter makes next() return the whole body. An error status throws
                // from getInputStream, and an empty body throws from next(); both are rethrown
                // below.
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As answer, for a call that must succeed (code 200); returns its data. */
    protected JSONObject post(String name, String... pairs) {
        JSONObject answer = answer(name, pairs);
        // On a code other than 200, the backend's msg becomes the failure message.
        assertEquals(answer.optString("msg"), ResultBody.SUCCESS, answer.optInt("code"));
        // Never null: a missing or non-object data gives an empty object.
        return answer.optJSONObject("data") != null ? answer.optJSONObject("data") : new JSONObject();
    }

    /** Runs the main looper and waits for background work (requests to the stand-in) until the condition holds. */
    protected void await(String what, BooleanSupplier condition) {
        // There is a 15 s deadline. The condition is checked before the deadline, so a condition
        // that becomes true just at the end still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Lets pending requests finish: idles the main looper for a short while. */
    protected void settle() {
        // Roughly 300 ms in all: 30 rounds of idling, each followed by a 10 ms sleep.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** The added fragment of this class, searched through the activity and all child fragment managers. */
    protected <T extends Fragment> T shown(Class<T> type) {
        return find(activity.getFragmentManager(), type);
    }

    protected <T extends Fragment> T awaitShown(final Class<T> type) {
        // A non-null view means onCreateView has run, so the screen's widgets can be looked up.
        await(type.getSimpleName(), () -> shown(type) != null && shown(type).getView() != null);
        return shown(type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // The search is depth-first. An added match at one level wins, otherwise each added
        // fragment's children are searched before its later siblings.
        List<Fragment> fragments = new ArrayList<>(manager.getFragments());
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
            if (fragment.isAdded()) {
                T child = find(fragment.getChildFragmentManager(), type);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    protected <V extends View> V view(Fragment fragment, String id) {
        return view(fragment.getView(), id);
    }

    protected <V extends View> V view(View root, String id) {
        // Ids are resolved by name through ResHelper. An unknown name fails the test rather than
        // returning null.
        V view = root.findViewById(ResHelper.getId(activity, id));
        if (view == null) {
            fail("no view " + id);
        }
        return view;
    }

    protected void click(Fragment fragment, String id) {
        view(fragment, id).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap after a pause (buttons ignore a second tap within 500 ms). */
    protected void tap(Fragment fragment, String id) {
        // 600 ms is past the 500 ms window in which a second tap is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(fragment, id);
    }

    /** The toolbar's back arrow (the navigation view MaterialToolBar puts first). */
    protected void back(Fragment fragment, String toolbarId) {
        ((ViewGroup) view(fragment, toolbarId)).getChildAt(0).performClick();
        settle();
    }

    /** The toolbar's title (MaterialToolBar's children: navigation arrow, then title). */
    protected String toolbarTitle(Fragment fragment, String toolbarId) {
        // Relies on the title being the second child, after the navigation arrow.
        return text(((ViewGroup) view(fragment, toolbarId)).getChildAt(1));
    }

    /** The row of the list at position, as the list's adapter draws it. */
    protected View row(AbsListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so none of the list's own
        // views are reused.
        return list.getAdapter().getView(position, null, list);
    }

    protected void clickRow(AbsListView list, int position) {
        // The id passed equals the position, as the SDK's adapters return from getItemId.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup window shown last. */
    protected PopupWindow latestPopup() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    protected void type(Fragment fragment, String id, String text) {
        ((TextView) view(fragment, id)).setText(text);
    }

    protected String text(Fragment fragment, String id) {
        return text(view(fragment, id));
    }

    protected String text(View root, String id) {
        return text(view(root, id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text the player's clipboard holds. */
    protected String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Throws if the clipboard holds nothing.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
