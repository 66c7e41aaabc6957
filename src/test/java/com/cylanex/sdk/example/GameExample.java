package com.cylanex.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnInitCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/**
 * The start: a game that uses the SDK, run under Robolectric (which stands in for Android) against the backend
 * stand-in. The game registers the SDK with its Option and, once init succeeds, asks it to log in; it prints what
 * the SDK hands back. Player plays the player's part on the SDK's
 * screens. Run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cylanex.sdk.example") // a sandbox of its own: the game starts in a fresh process
public class GameExample {

    /** The game's Activity. */
    public static class GameActivity extends Activity {
        /**
         * Set by onAuthSuccess on the main looper; the test polls it through Player.waitFor.
         */
        AuthResult player;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            System.out.println("[game] CylaNex SDK " + YCSDKApi.with().getVersion());
            Option option = Option.newBuilder().setGameId("1001").setGameName("示例游戏").setAccessKey("example-key")
                    .setPromoteId("0").setPromoteAccount("自然注册").setDebug(false).build();
            // login is asked for only inside onInitSuccess, so it never runs before init has
            // finished.
            YCSDKApi.with().register(this, option, new OnInitCallbacks() {
                @Override
                public void onInitSuccess() {
                    System.out.println("[game] onInitSuccess, asking for login");
                    YCSDKApi.with().login(new OnAuthCallbacks() {
                        @Override
                        public void onAuthSuccess(AuthResult authResult) {
                            System.out.println("[game] onAuthSuccess: " + authResult);
                            player = authResult;
                        }

                        @Override
                        public void onAuthFailure(String errorMsg) {
                            System.out.println("[game] onAuthFailure: " + errorMsg);
                        }

                        @Override
                        public void onDeclinePrivacyAgreement() {
                            System.out.println("[game] onDeclinePrivacyAgreement");
                        }
                    });
                }

                @Override
                public void onInitFailure(String msg) {
                    System.out.println("[game] onInitFailure: " + msg);
                }
            });
        }
    }

    private GameActivity game;

    @Test
    public void gameRegistersAndLogsIn() {
        BackendStub backend = BackendStub.start();
        // Must be set before the activity is built, because onCreate registers the SDK at once.
        System.setProperty("cylanex.sdk.host", backend.host());
        try {
            game = Robolectric.buildActivity(GameActivity.class).setup().get();

            Player.entersAsNewPlayer(game);
            // waitFor gives up after about 15 s and returns false, which fails the test with this
            // message.
            assertTrue("the SDK handed back no login", Player.waitFor(() -> game.player != null));
        } finally {
            backend.stop();
        }
    }
}
