// Stand-in for the one-tap auth result bean (parsed with fastjson).
package com.mobile.auth.gatewayauth.model;

public class TokenRet {
    private String code, token;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
