// Stand-in for Tencent IM SDK: offline push settings, carried with the message to the receiver.
package com.tencent.imsdk;

public class TIMMessageOfflinePushSettings {
    private byte[] ext;
    private String descr;
    private boolean enabled;
    private final AndroidSettings androidSettings = new AndroidSettings();

    public byte[] getExt() { return ext; }
    public void setExt(byte[] ext) { this.ext = ext; }
    public String getDescr() { return descr; }
    public void setDescr(String descr) { this.descr = descr; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public AndroidSettings getAndroidSettings() { return androidSettings; }

    public static class AndroidSettings {
        public String getTitle() { return ""; }
    }
}
