/*
 * Exercises SDK registration through YCSDKApi. A valid Option is saved into OptionManager and
 * followed by an update check. Missing arguments are reported through onInitFailure and nothing is
 * saved. An option read from an asset file is saved, while a bad file name or bad content throws
 * straight to the caller. recorder appends each callback outcome to a list, so one toString
 * comparison checks both the messages and their order.
 */
package com.cylanex.sdk.open;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.open.api.OnInitCallbacks;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.ui.common.UpdateDialog;
import com.cylanex.sdk.ui.data.db.OptionManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class InitTest extends SdkTestCase {

    @Test
    public void registerSavesTheOptionAndReportsSuccess() {
        register();
        assertEquals("1001", OptionManager.with().getGameId());
        assertEquals("测试游戏", OptionManager.with().getGameName());
        // The update check runs after registration. Waiting until the backend has served
        // getUpdateResult means the missing dialog below shows there is no update, not a check
        // still pending.
        await("update check", () -> backend.served().contains("getUpdateResult"));
        settle();
        assertNull(shown(UpdateDialog.class)); // no update announced
    }

    @Test
    public void registerWithoutActivityOrOptionReportsFailure() {
        List<String> results = new ArrayList<>();
        Option option = Option.newBuilder().setGameId("1001").setGameName("测试游戏").setAccessKey("key").build();
        // A null activity and then a null option each fail in turn, so the list holds both
        // messages in call order.
        YCSDKApi.with().register(null, option, recorder(results));
        YCSDKApi.with().register(activity, (Option) null, recorder(results));
        settle();
        assertEquals("[请检查SDK初始化参数activity == null, 请检查SDK初始化参数option == null]", results.toString());
        // Neither failed call saved an option, so the game id reads as empty.
        assertEquals("", OptionManager.with().getGameId());
    }

    /** The option comes from an asset JSON file; a bad name or file throws to the caller. */
    @Test
    public void registerFromAssetFile() {
        List<String> results = new ArrayList<>();
        YCSDKApi.with().register(activity, "option.json", recorder(results));
        await("init", () -> !results.isEmpty());
        assertEquals("[success]", results.toString());
        Option saved = OptionManager.with().getOption();
        // Joining the five saved fields with | checks them all in one assertion.
        assertEquals("2002|配置游戏|7|渠道一|k2", saved.getGameId() + "|" + saved.getGameName() + "|"
                + saved.getPromoteId() + "|" + saved.getPromoteAccount() + "|" + saved.getAccessKey());

        // An empty name throws NullPointerException and the .txt name throws
        // IllegalArgumentException. A broken file and a missing file both throw
        // NullPointerException with the same message.
        assertEquals("缺少配置文件!", assertThrows(NullPointerException.class,
                () -> YCSDKApi.with().register(activity, "", recorder(results))).getMessage());
        assertEquals("配置文件格式不正确!", assertThrows(IllegalArgumentException.class,
                () -> YCSDKApi.with().register(activity, "option.txt", recorder(results))).getMessage());
        assertEquals("缺少配置参数，请完善配置文件!", assertThrows(NullPointerException.class,
                () -> YCSDKApi.with().register(activity, "broken.json", recorder(results))).getMessage());
        assertEquals("缺少配置参数，请完善配置文件!", assertThrows(NullPointerException.class,
                () -> YCSDKApi.with().register(activity, "missing.json", recorder(results))).getMessage());
        // The throwing calls never reach the callbacks, so only the first success is recorded.
        settle();
        assertEquals("[success]", results.toString());
    }

    /**
     * Records onInitSuccess as the word success and onInitFailure as its message, in arrival
     * order.
     */
    private static OnInitCallbacks recorder(final List<String> results) {
        return new OnInitCallbacks() {
            @Override
            public void onInitSuccess() {
                results.add("success");
            }

            @Override
            public void onInitFailure(String msg) {
                results.add(msg);
            }
        };
    }
}
