/*
 * Bridges the framework's lifecycle calls (init, exit, version queries) to the channel SDK reached
 * through YCSDKApi.with(), and reports each outcome to whichever framework notifier is registered.
 * init reads gameID, gameName, secretKey and sdkAddress from AppConfig, registers with the channel
 * SDK and then installs the logout, account-switch and anti-addiction listeners, which forward
 * events to UserAdapter. Those listeners exist only after init has run, so logout and switch
 * events depend on it. Every notifier call is skipped when no notifier is set.
 */
package com.quicksdk.apiadapter.youchenshouyou;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.ISdkAdapter;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.utility.AppConfig;
import com.cylanex.sdk.BuildConfig;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnAntiAddictionCallbacks;
import com.cylanex.sdk.open.api.OnExitGameCallbacks;
import com.cylanex.sdk.open.api.OnInitCallbacks;
import com.cylanex.sdk.open.api.OnLogoutCallbacks;
import com.cylanex.sdk.open.api.OnSecondAccountSwitchCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.open.data.ResultCode;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SdkAdapter implements ISdkAdapter {
	/**
	 * Holder-class singleton: the instance is built when getInstance first touches AdapterHolder,
	 * and JVM class initialisation makes that happen once.
	 */
	private static class AdapterHolder {
		public static SdkAdapter instance = new SdkAdapter();
	}

	public static SdkAdapter getInstance() {
		return AdapterHolder.instance;
	}
	
	/**
	 * Never reassigned in the shown code, so isShowExitDialog always reports true.
	 */
	private boolean showExitDialog = true;

	static String logTag = ActivityAdapter.logTag;

	@Override
	public void checkUpdate(Activity activity) {
	}

	@Override
	public void exit(final Activity activity) {
		Log.d(logTag, "exit");

		try {

			// Success is reported only from the dialog callback; exitFailed runs only if this call
			// throws synchronously.
			YCSDKApi.with().showExitGameAlertDialog(new OnExitGameCallbacks() {
				
				@Override
				public void onCallback() {									
					exitSuccessed();
				}
			});

		} catch (Exception e) {
			ExCollector.reportError(e, ExNode.EXIT);
			exitFailed(e);
		}
	}

	/**
	 * A null error becomes "" so the notifier always receives a non-null message.
	 */
	public void exitFailed(String error) {
		Log.e(logTag, "exit failed :" + error);
		if (QuickSDK.getInstance().getExitNotifier() != null) {
			QuickSDK.getInstance().getExitNotifier()
					.onFailed((error == null) ? "" : error, "");
		}
	}

	public void exitFailed(Throwable e) {
		Log.e(logTag, "exit failed");
		// Logs the full stack trace before the notifier gets only the message text.
		printThrowableInfo(e);
		if (QuickSDK.getInstance().getExitNotifier() != null) {
			QuickSDK.getInstance().getExitNotifier()
					.onFailed(e.getMessage(), "");
		}
	}

	public void exitSuccessed() {
		Log.d(logTag, "exit successed");
		if (QuickSDK.getInstance().getExitNotifier() != null) {
			QuickSDK.getInstance().getExitNotifier().onSuccess();
		}
	}

	@Override
	public String getChannelSdkVersion() {
		return BuildConfig.SDK_VERSION;
	}

	@Override
	public String getSdkSubVersion() {
		return "12";
	}

	@Override
	public void init(final Activity activity) {
		Log.d(logTag, "init");
		try {

			// Each key comes from the app configuration; the promote id "0", the fixed promote
			// account label and debug=false are the same for every build.
			String gameID = AppConfig.getInstance().getConfigValue("gameID");
			String gameName = AppConfig.getInstance()
					.getConfigValue("gameName");
			String secretKey = AppConfig.getInstance().getConfigValue(
					"secretKey");
			String ipAddress = AppConfig.getInstance()
					.getConfigValue("sdkAddress");
			Log.d(logTag, "sdkAddress == " + ipAddress);
			Option option = Option.newBuilder().setPromoteId("0")
					.setPromoteAccount("自然注册").setGameId(gameID)
					.setGameName(gameName).setAccessKey(secretKey)
					.setIpAddress(ipAddress)
					.setDebug(false).build();

			// initSuccessed or initFailed runs only when the SDK calls back; this method itself
			// reports failure only for an exception thrown here.
			YCSDKApi.with().register(activity, option, new OnInitCallbacks() {
				
				@Override
				public void onInitSuccess() {
					initSuccessed();
				}
				
				@Override
				public void onInitFailure(String msg) {
					initFailed(msg);					
				}
			});
			
			// Exact, case-sensitive match: "true" enables auto-login after an account switch,
			// while "TRUE", null or any other value disables it.
			YCSDKApi.with().setAfterSwitchAccountAutoLogin("true".equals(AppConfig.getInstance().getConfigValue("AutoLogin")));

			final UserAdapter userAdapter = UserAdapter.getInstance();
			YCSDKApi.with().setOnLogoutCallback(new OnLogoutCallbacks() {
				
				@Override
				public void onCallback(int code) {
					// Result codes other than the two handled here are ignored, so the logout
					// notifier is not called for them.
					switch (code) {
					case ResultCode.LOGOUT_FAILURE:
						userAdapter.logoutFailed("");
						break;
					case ResultCode.LOGOUT_SUCCESS:
						userAdapter.logoutSuccessed();
						break;
					}
				}
			});

			YCSDKApi.with().setOnSecondAccountSwitchCallbacks(
					new OnSecondAccountSwitchCallbacks() {
						@Override
						public void onResult(AuthResult result) {
							// Any code other than the success code is forwarded as its decimal
							// string, e.g. a code of 5 becomes "5".
							if (result.getCode() == ResultCode.SECOND_ACCOUNT_SWITCH_SUCCESS) {
								String userId = result.getUid();
								String userName = result.getNickname();
								String token = result.getToken();
								userAdapter.switchAccountSuccessed(activity,
										userId, userName, token);
							} else {
								userAdapter.switchAccountFailed(String.valueOf(result.getCode()));
							}
						};
					});

			YCSDKApi.with().setOnAntiAddictionCallbacks(
					new OnAntiAddictionCallbacks() {
						@Override
						public void onCallback(int type) {
							// Types 0 and 1 are only logged; types 2 and 3 take the user offline
							// by reporting a logout success; any other type is ignored.
							switch (type) {
							case 0:
								Log.e(logTag, "防沉迷回调：用户满足防沉迷限制不做处理");
								break;
							case 1:
								Log.e(logTag, "防沉迷回调：限制用户游戏收益");
								break;
							case 2:
								Log.e(logTag, "防沉迷回调：超过限定防沉迷时间，用户下线");
								userAdapter.logoutSuccessed();
								break;
							case 3:
								Log.e(logTag, "防沉迷回调：疲劳时间，用户下线！");
								userAdapter.logoutSuccessed();
								break;
							}
						}
					});
		} catch (Exception e) {
			ExCollector.reportError(e, ExNode.INIT);
			initFailed(e);
		}
	}

	public void initFailed(String error) {
		Log.e(logTag, "init failed:" + error);
		if (QuickSDK.getInstance().getInitNotifier() != null) {
			QuickSDK.getInstance().getInitNotifier()
					.onFailed((error == null) ? "" : error, "");
		}
	}

	public void initFailed(Throwable e) {
		Log.e(logTag, "init failed");
		printThrowableInfo(e);
		if (QuickSDK.getInstance().getInitNotifier() != null) {
			QuickSDK.getInstance().getInitNotifier()
					.onFailed(e.getMessage(), "");
		}
	}

	public void initSuccessed() {
		Log.d(logTag, "init successed");
		if (QuickSDK.getInstance().getInitNotifier() != null) {
			QuickSDK.getInstance().getInitNotifier().onSuccess();
		}
	}

	@Override
	public boolean isShowExitDialog() {
		return showExitDialog;
	}



	/**
	 * Writes the stack trace into a StringWriter so it can be logged as one string between begin
	 * and end markers.
	 */
	public static void printThrowableInfo(Throwable e) {
		Log.e(logTag, "====printThrowableInfo begin====");

		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		Log.e(logTag, out.toString());
		Log.e(logTag, "====printThrowableInfo end====");
	}
}
