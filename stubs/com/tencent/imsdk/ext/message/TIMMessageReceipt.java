// Stand-in for Tencent IM SDK: a read receipt (type only).
package com.tencent.imsdk.ext.message;

public class TIMMessageReceipt {
}
