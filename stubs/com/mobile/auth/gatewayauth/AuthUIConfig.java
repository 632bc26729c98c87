// Stand-in for the one-tap auth page's look (the page never opens here).
package com.mobile.auth.gatewayauth;

/**
 * Each setter ignores its value and create returns an empty config, unlike the Aliyun one-tap SDK,
 * where these settings shape the login page.
 */
public class AuthUIConfig {
    public static class Builder {
        public Builder setLightColor(boolean b) { return this; }
        public Builder setStatusBarHidden(boolean b) { return this; }
        public Builder setScreenOrientation(int i) { return this; }
        public Builder setCheckboxHidden(boolean b) { return this; }
        public Builder setVendorPrivacyPrefix(String s) { return this; }
        public Builder setVendorPrivacySuffix(String s) { return this; }
        public Builder setAppPrivacyColor(int base, int color) { return this; }
        public Builder setPrivacyState(boolean b) { return this; }
        public Builder setPrivacyBefore(String s) { return this; }
        public Builder setPrivacyOffsetY(int i) { return this; }
        public Builder setPrivacyTextSize(int i) { return this; }
        public Builder setNavHidden(boolean b) { return this; }
        public Builder setNavColor(int i) { return this; }
        public Builder setNavReturnHidden(boolean b) { return this; }
        public Builder setWebNavColor(int i) { return this; }
        public Builder setNumberSize(int i) { return this; }
        public Builder setNumFieldOffsetY(int i) { return this; }
        public Builder setLogBtnText(String s) { return this; }
        public Builder setLogBtnWidth(int i) { return this; }
        public Builder setLogBtnHeight(int i) { return this; }
        public Builder setLogBtnBackgroundPath(String s) { return this; }
        public Builder setLogBtnTextSize(int i) { return this; }
        public Builder setLogBtnOffsetY(int i) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int i) { return this; }
        public Builder setSloganOffsetY(int i) { return this; }
        public Builder setSloganText(String s) { return this; }
        public Builder setSloganTextColor(int i) { return this; }
        public Builder setSloganHidden(boolean b) { return this; }
        public Builder setSwitchAccText(String s) { return this; }
        public Builder setSwitchOffsetY_B(int i) { return this; }
        public Builder setSwitchAccTextSize(int i) { return this; }
        public Builder setSwitchAccTextColor(int i) { return this; }
        public Builder setDialogWidth(int i) { return this; }
        public Builder setDialogHeight(int i) { return this; }
        public Builder setDialogBottom(boolean b) { return this; }
        public AuthUIConfig create() { return new AuthUIConfig(); }
    }
}
