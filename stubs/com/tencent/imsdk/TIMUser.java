// Stand-in for Tencent IM SDK: a user identifier.
package com.tencent.imsdk;

public class TIMUser {
    private String identifier;

    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
}
