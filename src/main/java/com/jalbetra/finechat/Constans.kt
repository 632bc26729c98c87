/*
 * Top-level constants shared across the app: result codes, cache-key formats, tab identifiers,
 * action names and storage keys.
 */
package com.jalbetra.finechat

/**
 * 0 is the success code; 12001 is kept for the blog-not-found case.
 */
const val E_SUCCESS = 0
const val E_API_BLOG_NOT_FOUND = 12001

/**
 * Keys that end in :%s are format templates; String.format(CK_BLOG_DETAIL, id) gives one cache key
 * per blog id.
 */
const val CK_BLOG_DETAIL = "CK_BLOG_DETAIL:%s"
const val CK_SHOP_FIRST_PAGE = "CK_SHOP_FIRST_PAGE"
const val CK_FEED_TAG_FIRST_PAGE = "CK_FEED_TAG_FIRST_PAGE:%s"

const val DEFAULT_AVATAR_POSTFIX = "default.jpg"

const val TAB_HOME = "home"
const val TAB_HOME_NEW = "homeNew"
const val TAB_HOME_RECOMMEND = "homeRecommend"
/**
 * Unlike most tab values, these two equal their own constant names.
 */
const val TAB_HOME_OPTIMAL = "TAB_HOME_OPTIMAL"
const val TAB_FIND = "find"
const val TAB_FIND_OPTIMAL = "TAB_FIND_OPTIMAL"
const val TAB_PUBLISH = "noPublish"
const val TAB_MSG = "msg"
const val TAB_MINE = "mine"

const val TAB_FIND_DETAIL_BLOG = "findDetailBlog"
const val TAB_MINE_BLOG = "mineBLog"

const val ENV = "ENV"

const val SP_USER_INVITE_UID = "SP_USER_INVITE_UID"

/**
 * All action values share the ac_ prefix.
 */
const val ACTION_EMPTY = "ac_empty"
const val ACTION_CHAT_CONTENT = "ac_chat_content"
const val ACTION_BLOG_CHANNEL  = "ac_blog_channel"
const val ACTION_BLOG = "ac_blog"
const val ACTION_VIDEO_CHAT = "ac_video_chat"


/**
 * Every STORAGE_ key has its own constant name as its value, so stored entries can be traced back
 * to the constant by name.
 */
const val STORAGE_PUBLISH_IMG = "STORAGE_PUBLISH_IMG"
const val STORAGE_PUBLISH_AUDIO_NAME = "STORAGE_PUBLISH_AUDIO_NAME"
const val STORAGE_PUBLISH_AUDIO_DES = "STORAGE_PUBLISH_AUDIO_DES"
const val STORAGE_PUBLISH_DES = "STORAGE_PUBLISH_DES"
const val STORAGE_AUDIO_MODE = "STORAGE_AUDIO_MODE"
const val STORAGE_CREATE_CHANNEL = "STORAGE_CREATE_CHANNEL"
const val STORAGE_CHANNEL_IMG = "STORAGE_CHANNEL_IMG"
const val STORAGE_CHANNEL_DES = "STORAGE_CHANNEL_DES"
//更新更版本
const val STORAGE_UPDATE = "STORAGE_UPDATE"
