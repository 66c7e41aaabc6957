/*
 * Checks ClientRequest's post path end to end. Each request goes through a Recorder whose prepare
 * step turns the raw answer into a ResultBody, and whose onSuccess, onError or onCancelled call
 * then ends it. The post helper blocks on await until doneThread is set, so every assertion reads
 * a finished Recorder. Business codes such as a stale token come back through onSuccess, while an
 * HTTP failure comes back through onError as an HttpException.
 */
package com.cylanex.sdk.ui.data.api;

import android.os.Looper;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.ex.HttpException;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** ClientRequest against the backend stand-in, as the screens call it. */
public class ClientRequestTest extends SdkTestCase {

    @Test
    public void answersAreParsedInTheBackgroundAndDeliveredOnTheMainThread() {
        HostConstants.initUrl("https://api.gamesdk.example");   // the host setting wins over the code's host
        assertEquals(backend.host() + "/getGenerateUsername", HostConstants.getGenerateUsername);

        Recorder ok = post(HostConstants.getGenerateUsername);
        assertEquals(ResultBody.SUCCESS, ok.result.getCode());
        // The generated name must be one lowercase letter followed by 5 to 14 word characters, so
        // 6 to 15 characters in all. The data is also the failure message, so a mismatch shows the
        // name that was actually generated.
        assertTrue(ok.result.getData(), ok.result.getData().matches("[a-z]\\w{5,14}"));
        // prepare must run off the main thread, while the final callback must run on the main
        // looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), ok.prepareThread);
        assertSame(Looper.getMainLooper().getThread(), ok.doneThread);

        // a business code (stale token) reaches onSuccess untouched: the caller handles it
        Recorder stale = post(HostConstants.getUserInfo);
        assertEquals(ResultBody.TOKEN_EXCEED, stale.result.getCode());
        assertEquals("登录已失效，请重新登录", stale.result.getMsg());
        // served() lists the endpoint paths in call order, so this also shows that each of the two
        // posts reached the server once.
        assertEquals("[getGenerateUsername, getUserInfo]", backend.served().toString());
    }

    @Test
    public void anHttpErrorReachesOnErrorWithItsCodeAndBody() {
        // An unknown path makes the server answer 404, which arrives as an HttpException carrying
        // both the status and the response body.
        Recorder missing = post(backend.host() + "/noSuchEndpoint");
        HttpException error = (HttpException) missing.error;
        assertEquals(404, error.getCode());
        assertTrue(error.getResult(), error.getResult().contains("接口不存在"));
        assertSame(Looper.getMainLooper().getThread(), missing.doneThread);
        // success stays false because onError, not onSuccess, ended the call.
        assertFalse(missing.success);
    }

    private Recorder post(String url) {
        Recorder recorder = new Recorder();
        // The same stale token goes with every request: getGenerateUsername still succeeds with
        // it, while getUserInfo answers TOKEN_EXCEED.
        ClientRequest.with().post(url, Collections.singletonMap("token", "stale"), recorder);
        // Each callback writes doneThread last, so once it is non-null the result, error and
        // success fields are already set. onCancelled also sets it, so a cancelled call ends the
        // wait too.
        await(url, () -> recorder.doneThread != null);
        return recorder;
    }

    /**
     * The fields are volatile because the callbacks write them on other threads while the test
     * thread polls them through await.
     */
    private static class Recorder implements Callback.PrepareCallback<String, ResultBody<String>> {
        volatile Thread prepareThread, doneThread;
        volatile ResultBody<String> result;
        volatile Throwable error;
        volatile boolean success;

        @Override
        public ResultBody<String> prepare(String rawData) throws Throwable {
            prepareThread = Thread.currentThread();
            return ResultBody.format(rawData);
        }

        @Override
        public void onSuccess(ResultBody<String> body) {
            success = true;
            result = body;
            doneThread = Thread.currentThread();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            error = ex;
            doneThread = Thread.currentThread();
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            doneThread = Thread.currentThread();
        }
    }
}
