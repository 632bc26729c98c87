// Stand-in for Tencent IM SDK: image sizes of an image element.
package com.tencent.imsdk;

public enum TIMImageType { Original, Thumb, Large }
