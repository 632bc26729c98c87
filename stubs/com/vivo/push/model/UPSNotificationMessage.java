// Stand-in for the vivo push SDK's notification message (type only).
package com.vivo.push.model;

public class UPSNotificationMessage {
}
