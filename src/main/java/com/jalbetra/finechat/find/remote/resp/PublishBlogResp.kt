/*
 * Holds a returned Blog with a nullable blogId, and both fields are mutable.
 */
package com.jalbetra.finechat.find.remote.resp

import androidx.annotation.Keep

import com.jalbetra.finechat.find.model.Blog

@Keep
data class PublishBlogResp(var blog: Blog, var blogId: Long?)
