// Stand-in for Tencent IM SDK: message element types.
package com.tencent.imsdk;

public enum TIMElemType { Text, Image, Sound, Custom, File, GroupTips, Video }
