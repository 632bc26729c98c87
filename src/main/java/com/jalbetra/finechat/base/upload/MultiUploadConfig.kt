/*
 * Pairs an upload object key with a Base64-encoded callback JSON string.
 */
package com.jalbetra.finechat.base.upload

class MultiUploadConfig(var callback:String, var key: String) {
}
