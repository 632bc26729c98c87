// Stand-in for the OPPO/heytap push SDK's SubscribeResult (type only).
package com.heytap.mcssdk.mode;

public class SubscribeResult {
}
