/*
 * Drives account login, logout, account switching and role reporting against the channel SDK
 * reached through YCSDKApi.with(), keeping the current UserInfo and a shared loggedIn flag. A
 * channel login passes uid, nickname and token to loginSuccessed, which sends them through Connect
 * for server verification and only then reports to the framework login notifier, after copying age
 * and real-name status into ExtendAdapter. Logout and account-switch results arrive through
 * listeners that SdkAdapter.init installs, so init must run first. Failure helpers accept either a
 * message or a Throwable and reach the notifier only when one is registered.
 */
package com.quicksdk.apiadapter.youchenshouyou;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IUserAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.net.Connect;
import com.quicksdk.notifier.LoginNotifier;
import com.cylanex.sdk.open.YCSDKApi;
import com.cylanex.sdk.open.api.OnAuthCallbacks;
import com.cylanex.sdk.open.api.OnUserPlayerCharactersCallbacks;
import com.cylanex.sdk.open.data.AuthResult;
import com.cylanex.sdk.open.data.RoleBody;

public class UserAdapter implements IUserAdapter {

    private static class AdapterHolder {
        public static UserAdapter instance = new UserAdapter();
    }

    public static UserAdapter getInstance() {
        return AdapterHolder.instance;
    }

    /**
     * Holds the last channel login's uid, name and token; reset to null on logout and on a failed
     * or cancelled server login.
     */
    UserInfo userInfo = null;
    String logTag = ActivityAdapter.logTag;
    /**
     * Static, so it is shared by every caller; set true as soon as the channel reports success,
     * before server verification finishes.
     */
    public static boolean loggedIn = false;

    @Override
	public UserInfo getUserInfo(Activity activity) {
    	return userInfo;
	}

    @Override
    public void login(final Activity activity) {

        Log.d(logTag, "login");

        try {
            // The channel result arrives through these callbacks; only an exception thrown by this
            // call itself reaches the catch block.
            YCSDKApi.with().login(new OnAuthCallbacks() {
                @Override
                public void onAuthSuccess(AuthResult authResult) {

                    String userId = authResult.getUid();
                    String userName = authResult.getNickname();
                    String token = authResult.getToken();
                    loginSuccessed(activity, userId, userName, token);
                }

                @Override
                public void onAuthFailure(String info) {
                    loginFailed(info);
                }

                @Override
                public void onDeclinePrivacyAgreement() {
                	// Declining the privacy agreement is reported as a login failure with a fixed
                	// message, not as a cancel.
                	loginFailed("拒绝SDK授权与隐私协议");
                }
            });
        } catch (Exception e) {
            ExCollector.reportError(e, ExNode.LOGIN);
            loginFailed(e);
        }

    }

    public void loginCanceled() {
        Log.d(logTag, "login canceled");
        loggedIn = false;
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onCancel();
        }
    }

    public void loginFailed(String error) {
        Log.e(logTag, "login failed content：" + error);
        loggedIn = false;
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            // A null error becomes "" so the notifier never receives null.
            QuickSDK.getInstance().getLoginNotifier().onFailed((error == null) ? "" : error, "");
        }
    }

    public void loginFailed(Throwable e) {
        Log.e(logTag, "login failed");
        loggedIn = false;
        SdkAdapter.printThrowableInfo(e);
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onFailed(e.getMessage(), "");
        }
    }

    public void loginSuccessed(final Activity activity, String id, String name,
                               String token) {
        Log.d(logTag, "login successed");
        loggedIn = true;

        // The floating window is shown before server verification, so it appears even if the
        // Connect login later fails.
        YCSDKApi.with().showFloatWindow(true);
        
        userInfo = new UserInfo();
        userInfo.setUID(id);
        userInfo.setUserName(name);
        userInfo.setToken(token);

		// Server verification step: the framework login notifier is called only from these
		// callbacks, never directly with the channel result.
		Connect.getInstance().login(activity, userInfo, new LoginNotifier() {
			@Override
			public void onSuccess(UserInfo loginResult) {
                Log.d(logTag, "arg0.getUID()=======" + loginResult.getUID());
                Log.d(logTag, "arg0.getUserName()=======" + loginResult.getUserName());
                Log.d(logTag, "arg0.getRealName()=======" + loginResult.getRealName());
                Log.d(logTag, "arg0.getAge()=======" + loginResult.getAge());
                Log.d(logTag, "arg0.getExtra()=======" + loginResult.getExtra());

				boolean isRealName = false;
				int age = 0;
                
                // Only the exact string "1" counts as real-name verified; "0", "2" or an empty
                // value leaves it false.
                if(!TextUtils.isEmpty(loginResult.getRealName()))
                {
                	isRealName = loginResult.getRealName().equals("1") ? true : false;
                }
				
				// A missing or non-numeric age leaves age at 0, because the parse exception is
				// swallowed.
				try{
                    if(!TextUtils.isEmpty(loginResult.getAge()))
                    {
                    	age = Integer.parseInt(loginResult.getAge());
                    }
				}catch(Exception e){
					
				}
				
				// Reduced to two buckets: an age of 20 is stored as "18", an age of 17 as "0".
				userInfo.setAge(age >= 18 ? "18" : "0");
				userInfo.setRealName(loginResult.getRealName());

				// ExtendAdapter receives the parsed values (the boolean flag and the numeric age),
				// not the strings stored in userInfo.
				ExtendAdapter.getInstance().setAdultChannel(isRealName);
				ExtendAdapter.getInstance().setAgeChannel(age);

				if (QuickSDK.getInstance().getLoginNotifier() != null) {
					QuickSDK.getInstance().getLoginNotifier().onSuccess(loginResult);
				}
			}

			@Override
			public void onFailed(String message, String trace) {
				loggedIn = false;
				userInfo = null;
				if (QuickSDK.getInstance().getLoginNotifier() != null) {
					// The server's message and trace are dropped, and the notifier always gets the
					// same fixed text.
					QuickSDK.getInstance().getLoginNotifier().onFailed("切换账号失败", "");
				}
			}

			@Override
			public void onCancel() {
				loggedIn = false;
				userInfo = null;
				if (QuickSDK.getInstance().getLoginNotifier() != null) {
					QuickSDK.getInstance().getLoginNotifier().onCancel();
				}
			}
		});
    }

    @Override
    public void logout(Activity activity) {
        Log.d(logTag, "logout");
        try {
            // The outcome is delivered later through the logout callback installed in
            // SdkAdapter.init, which calls logoutSuccessed or logoutFailed.
            YCSDKApi.with().logout();

        } catch (Exception e) {
            ExCollector.reportError(e, ExNode.LOGOUT);
            logoutFailed(e);
        }
    }

    public void logoutFailed(String error) {
        Log.e(logTag, "logout failed content：" + error);
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onFailed((error == null) ? "" : error, "");
        }
    }

    public void logoutFailed(Throwable e) {
        Log.e(logTag, "logout failed");
        SdkAdapter.printThrowableInfo(e);
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onFailed(e.getMessage(), "");
        }

    }

    public void logoutSuccessed() {
        Log.d(logTag, "logout successed");
        // Also runs when the anti-addiction callback forces the user offline, so that path clears
        // the session too.
        loggedIn = false;

        userInfo = null;
        
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onSuccess();
        }
    }
    
    @Override
    public void setGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo,
			boolean isCreateRole) {
    	Log.d(logTag, "setGameRoleInfo");
    	
    	// Runs before the role body is built, receiving the same GameRoleInfo object.
    	CheckGameRoleInfo.setGameRoleInfo(gameRoleInfo);
    	
    	RoleBody roleBody = new RoleBody();
    	roleBody.setServerId(gameRoleInfo.getServerID());
    	roleBody.setServerName(gameRoleInfo.getServerName());
    	roleBody.setRoleId(gameRoleInfo.getGameRoleID());
    	roleBody.setRoleName(gameRoleInfo.getGameRoleName());
    	roleBody.setRoleLevel(gameRoleInfo.getGameRoleLevel());
    	roleBody.setRoleVipLevel(gameRoleInfo.getVipLevel());
    	roleBody.setRoleGold(gameRoleInfo.getGameBalance());
        roleBody.setRoleDiamond(gameRoleInfo.getGameBalance());
        roleBody.setRoleProfession(gameRoleInfo.getProfession());
        // The reincarnation level and extend fields are always sent with these constant values.
        roleBody.setReincarnationLevel("0");
        roleBody.setCombat(gameRoleInfo.getGameRolePower());
        roleBody.setExtend("");
    	
    	
    	// The upload result is only logged; neither outcome reaches a framework notifier.
    	YCSDKApi.with().setUserPlayerCharacters(roleBody, new OnUserPlayerCharactersCallbacks() {
			
			@Override
			public void onSuccess() {
				Log.e(logTag, "角色信息上传成功");
			}
			
			@Override
			public void onFailure(String msg) {
				Log.e(logTag, "角色信息上传失败");
			}
		});
	}

    public void switchAccountCanceled() {
        Log.d(logTag, "switchAccount canceled");
        loggedIn = false;
        if (QuickSDK.getInstance().getSwitchAccountNotifier() != null) {
            QuickSDK.getInstance().getSwitchAccountNotifier().onCancel();
        }
    }

    public void switchAccountFailed(String error) { 
    	// Clears the shared flag, so a failed switch leaves the user treated as logged out.
    	loggedIn = false;
        Log.e(logTag, "switchAccount failed content：" + error);
        if (QuickSDK.getInstance().getSwitchAccountNotifier() != null) {
            QuickSDK.getInstance().getSwitchAccountNotifier().onFailed((error == null) ? "" : error, "");
        }
    }

    /**
     * Called from the second-account-switch listener that SdkAdapter.init installs.
     */
    public void switchAccountSuccessed(Activity activity, String id, String name,
                                       String token) {
        Log.d(logTag, "switchAccount successed");
        
    	YCSDKApi.with().showFloatWindow(true);
    	
        loggedIn = true;

        userInfo = new UserInfo();
        userInfo.setUID(id);
        userInfo.setUserName(name);
        userInfo.setToken(token);

        // The switch-account notifier is passed straight to Connect, so unlike loginSuccessed no
        // age or real-name values are copied into userInfo or ExtendAdapter.
        Connect.getInstance().login(activity, userInfo,
                QuickSDK.getInstance().getSwitchAccountNotifier());

    }

}
