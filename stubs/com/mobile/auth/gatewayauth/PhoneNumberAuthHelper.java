// Stand-in for Aliyun one-tap phone-number auth: no carrier network here, so the environment check fails and every token or pre-login request answers failure (600024), leading the app to its manual phone binding.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    private static final String UNAVAILABLE = "{\"code\":\"600024\",\"msg\":\"one-tap login is unavailable\"}";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void setAuthSDKInfo(String info) { }
    public void setAuthListener(TokenResultListener listener) { this.listener = listener; }
    public void setLoggerEnable(boolean enable) { }
    public void setUIClickListener(AuthUIControlClickListener listener) { }
    public void setAuthUIConfig(AuthUIConfig config) { }
    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) { }
    public void removeAuthRegisterXmlConfig() { }
    public void removeAuthRegisterViewConfig() { }
    public void quitLoginPage() { }
    public void hideLoginLoading() { }

    /**
     * Always false here, unlike the Aliyun SDK, which checks the carrier network.
     */
    public boolean checkEnvAvailable() {
        return false;
    }

    /**
     * Context and timeout are ignored; instead of opening the login page, a fixed failure is
     * posted to the main thread.
     */
    public void getLoginToken(Context context, int timeout) {
        MAIN.post(() -> {
            if (listener != null) listener.onTokenFailed(UNAVAILABLE);
        });
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener listener) {
        MAIN.post(() -> listener.onTokenFailed("", UNAVAILABLE));
    }
}
