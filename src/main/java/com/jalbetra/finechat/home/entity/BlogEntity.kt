/*
 * Parcelable, so it can travel in an Intent or Bundle: holds one note, a note list, an index and a
 * personal-page flag.
 */
package com.jalbetra.finechat.home.entity

import android.os.Parcelable
import com.jalbetra.finechat.find.model.Blog
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BlogEntity(
        val blog: Blog?,      //单条笔记，一种是穿进来的
        val blogs: List<Blog>?, //多条笔记，传进笔记中或者用户个人中心页
        val blogIndex: Int?,    //传入的某条笔记
        val personalPage: Boolean = false //是否是个人中心页面

) : Parcelable
