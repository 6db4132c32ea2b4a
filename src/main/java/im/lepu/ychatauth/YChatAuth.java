/*
 * Singleton that asks a separate app to authorize this app, or to refresh a token, by starting
 * that app's auth activity for a result and then passing the outcome to callbacks the caller
 * supplied. The app id and secret come from init, the setters or the two-argument getInstance, but
 * manifest meta-data replaces them each time a request starts. getAuth and refreshAccessToken
 * store their callbacks just after calling startActivityForResult. The host activity must forward
 * its onActivityResult arguments to onResult, which matches the request code, clears the stored
 * callbacks and dispatches on the result code. One pending request of each kind is tracked, so a
 * second call replaces the first call's callbacks.
 */
package im.lepu.ychatauth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class YChatAuth {

    /**
     * volatile makes the double-checked locking in both getInstance methods publish a fully
     * constructed instance to other threads.
     */
    private static volatile YChatAuth yChatAuth;

    /**
     * appId and appSec may be replaced by manifest meta-data when a request starts; scope and
     * state stay null until setScopeAndState is called.
     */
    private String appSec = null;
    private String appId = null;
    private String state = null;
    private String scope = null;
    /**
     * Each callback is held from the launch of a request until onResult clears it, whatever the
     * result code.
     */
    private OnSuccessCallback onSuccessCallback;
    private OnCancelCallback onCancelCallback;
    private OnRefreshSuccessCallback onRefreshSuccessCallback;
    private OnRefreshCancelCallback onRefreshCancelCallback;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSec(String appSec) {
        this.appSec = appSec;
    }

    /**
     * Values set here still lose to manifest meta-data when getAuth runs.
     */
    public void init(String appId, String appSec) {
        this.appId = appId;
        this.appSec = appSec;
    }

    /**
     * scope and state are sent as extras with both kinds of request and stay in place until this
     * is called again.
     */
    public void setScopeAndState(@NonNull String scope, @Nullable String state) {
        this.state = state;
        this.scope = scope;
    }

    private YChatAuth() {
    }

    private YChatAuth(String appId, String appSecret) {
        this.appSec = appSecret;
        this.appId = appId;
    }

    /**
     * The arguments are used only when this creates the instance; if either getInstance already
     * created it, they are ignored and init must be used instead.
     */
    public static YChatAuth getInstance(String appId, String appSecret) {
        if (yChatAuth == null) {
            synchronized (YChatAuth.class) {
                if (yChatAuth == null) {
                    yChatAuth = new YChatAuth(appId, appSecret);
                }
            }
        }
        return yChatAuth;
    }

    /**
     * Creates the instance with null credentials, so init, the setters or manifest meta-data must
     * supply them before a request.
     */
    public static YChatAuth getInstance() {
        if (yChatAuth == null) {
            synchronized (YChatAuth.class) {
                if (yChatAuth == null) {
                    yChatAuth = new YChatAuth();
                }
            }
        }
        return yChatAuth;
    }

    public void getAuth(Activity context, OnSuccessCallback onSuccessCallback, OnCancelCallback onCancelCallback) {
        try {
            // GET_META_DATA is required, or metaData comes back null; if the lookup fails, the
            // exception is only printed and the values set in code are kept.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Manifest meta-data, when present, overrides values set in code
            if (ai.metaData != null) {
                String metaAppId = ai.metaData.getString("YChat_APP_ID");
                String metaAppSecret = ai.metaData.getString("YChat_APP_SECRET");
                // Each key overrides on its own, so a manifest that has only the app id keeps the
                // secret that was set in code.
                if (metaAppId != null)
                    appId = metaAppId;
                if (metaAppSecret != null)
                    appSec = metaAppSecret;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // TextUtils.isEmpty treats null and zero length alike, so both values must be non-empty
        // for a launch.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSec)) {
            final String packageName = "com.cy.ychat.android";
            boolean isInstalled;
            try {
                // getPackageInfo throws when the package is absent; any exception at all is taken
                // to mean the app is not installed.
                context.getPackageManager().getPackageInfo(packageName, 0);
                isInstalled = true;
            } catch (Exception e) {
                isInstalled = false;
            }
            if (isInstalled) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                final String className = "com.cy.ychat.android.activity.auth2.AuthActivity";
                intent.setComponent(new ComponentName(packageName, className));
                intent.putExtra("APP_ID", appId);
                intent.putExtra("APP_SEC", appSec);
                // scope and state are put as extras even when null.
                intent.putExtra("APP_SCOPE", scope);
                intent.putExtra("APP_STATE", state);
                // onResult matches this request code, so the two values must stay equal.
                context.startActivityForResult(intent, 0x1221);
                // The callbacks are stored only after a launch; on the failure branches below,
                // neither callback is called and the caller gets only a toast and a log line.
                this.onSuccessCallback = onSuccessCallback;
                this.onCancelCallback = onCancelCallback;

            } else {
                Toast.makeText(context, context.getString(R.string.ychat_not_installed), Toast.LENGTH_LONG).show();
                Log.e("YChatSDK", context.getString(R.string.ychat_not_installed));
            }

        } else {
            Toast.makeText(context, context.getString(R.string.app_key_not_set), Toast.LENGTH_LONG).show();
            Log.e("YChatSDK", context.getString(R.string.app_key_not_set));
        }

    }

    /**
     * Unlike getAuth, this needs only the app id, sends no secret and accepts a null cancel
     * callback.
     */
    public void refreshAccessToken(Activity context, String refreshToken,OnRefreshSuccessCallback onRefreshSuccessCallback, @Nullable OnRefreshCancelCallback onRefreshCancelCallback) {
        // A null or empty refresh token returns before meta-data is read, and no callback is
        // called.
        if(TextUtils.isEmpty(refreshToken)){
            Toast.makeText(context, "错误:详情查看Log", Toast.LENGTH_LONG).show();
            Log.e("YChatSDK", "需要refreshToken");
            return;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Only the app id is read from meta-data, because the secret is never sent with a
            // refresh.
            if (ai.metaData != null) {
                String metaAppId = ai.metaData.getString("YChat_APP_ID");
                if (metaAppId != null)
                    appId = metaAppId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(appId)) {
            final String packageName = "com.cy.ychat.android";
            boolean isInstalled;
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                isInstalled = true;
            } catch (Exception e) {
                isInstalled = false;
            }
            if (isInstalled) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                final String className = "com.cy.ychat.android.activity.auth2.AuthActivity";
                intent.setComponent(new ComponentName(packageName, className));
                intent.putExtra("APP_ID", appId);
                intent.putExtra("APP_SCOPE", scope);
                intent.putExtra("APP_STATE", state);
                // This flag, together with the token, makes the same auth activity run in refresh
                // mode.
                intent.putExtra("IS_REFRESH_TOKEN", true);
                intent.putExtra("REFRESH_TOKEN", refreshToken);
                // This request code differs from getAuth's, so onResult can tell the two results
                // apart.
                context.startActivityForResult(intent, 0x221);
                this.onRefreshSuccessCallback = onRefreshSuccessCallback;
                this.onRefreshCancelCallback = onRefreshCancelCallback;

            } else {
                Toast.makeText(context, context.getString(R.string.ychat_not_installed), Toast.LENGTH_LONG).show();
                Log.e("YChatSDK", context.getString(R.string.ychat_not_installed));
            }

        } else {
            Toast.makeText(context, "错误:详情查看Log", Toast.LENGTH_LONG).show();
            Log.e("YChatSDK", "需要正确配置YChat_APP_ID");
        }
    }


    /**
     * Calls with any other request code are ignored, and a matching code clears that kind's
     * callbacks even when neither of them runs.
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0x1221) {
            // The result ends the request: release its callbacks, which may hold the host activity.
            OnSuccessCallback onSuccessCallback = this.onSuccessCallback;
            OnCancelCallback onCancelCallback = this.onCancelCallback;
            this.onSuccessCallback = null;
            this.onCancelCallback = null;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Map<String, String> map = new HashMap<>();
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // Each extra is read with getString, so a value that is not a String
                        // becomes a null entry; for example, extras code="abc" and n=5 give
                        // {code=abc, n=null}.
                        for (String key : bundle.keySet()) {
                            map.put(key, bundle.getString(key));
                        }
                    }
                    if (onSuccessCallback != null) {
                        onSuccessCallback.invoke(map);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    if (onCancelCallback != null) {
                        onCancelCallback.invoke();
                    }
                    break;
                // For RESULT_FIRST_USER or any other code, neither callback runs, though both were
                // already cleared.
                case Activity.RESULT_FIRST_USER:
                    break;
            }

        } else if (requestCode == 0x221) {
            // The refresh result follows the same copy-then-clear order as the authorization
            // result above.
            OnRefreshSuccessCallback onRefreshSuccessCallback = this.onRefreshSuccessCallback;
            OnRefreshCancelCallback onRefreshCancelCallback = this.onRefreshCancelCallback;
            this.onRefreshSuccessCallback = null;
            this.onRefreshCancelCallback = null;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Map<String, String> map = new HashMap<>();
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            map.put(key, bundle.getString(key));
                        }
                    }
                    if (onRefreshSuccessCallback != null) {
                        onRefreshSuccessCallback.invoke(map);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // The null check matters here because refreshAccessToken allows a null cancel
                    // callback.
                    if (onRefreshCancelCallback != null) {
                        onRefreshCancelCallback.invoke();
                    }
                    break;
                case Activity.RESULT_FIRST_USER:
                    break;
            }
        }
    }


}
