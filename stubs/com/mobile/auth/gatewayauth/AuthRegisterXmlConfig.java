// Stand-in for the one-tap auth page's custom layout config (the page never opens here).
package com.mobile.auth.gatewayauth;

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

public class AuthRegisterXmlConfig {
    public static class Builder {
        public Builder setLayout(int layoutId, AbstractPnsViewDelegate delegate) { return this; }
        public AuthRegisterXmlConfig build() { return new AuthRegisterXmlConfig(); }
    }
}
