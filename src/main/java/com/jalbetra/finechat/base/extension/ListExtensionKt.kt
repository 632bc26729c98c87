/*
 * Collection helpers for chat and feed models: conversation lookup by uid, copying image URLs into
 * a string list, picking the most-liked blog, and in-place removal driven by Predicate.
 */
@file:JvmName("ListExtensionKt")

package com.jalbetra.finechat.base.extension

import com.dorritra.framework.image.ImageLoadUtil
import com.jalbetra.finechat.base.util.CollectionUtils
import com.jalbetra.finechat.find.model.Blog
import com.jalbetra.finechat.find.model.Image
import com.jalbetra.finechat.message.model.IMConversation

/**
 * 根据UID获取指定用户的会话
 * @param uid
 * @return
 */
fun List<IMConversation>.getByUid(uid: String): IMConversation? {
    for (conversation in this) {
        if (conversation.isChatWith(uid)) {
            // The first match in list order wins; later conversations for the same uid are never
            // reached.
            return conversation
        }
    }

    return null
}

fun MutableList<String>.addBigImagesUrl(images: List<Image>) {
    for (image in images) {
        // url is force-unwrapped, so an Image with a null url throws NullPointerException here.
        add(image.url!!)
    }
}

//只支持阿里云
fun MutableList<String>.addSmallImagesUrl(
	images: List<Image>,
	width: Int
) {
    for (image in images) {
        // Each URL is passed through ImageLoadUtil.aliSMUrl before it is added, keeping image
        // order.
        var url: String = ImageLoadUtil.aliSMUrl(image.url)
        add(url)
    }

}

/**
 * 选取含图片的动态中点赞数最多的一条，没有含图片的动态则返回null。
 */
fun List<Blog>?.getTopBlog(): Blog? {
    if (CollectionUtils.isEmpty(this)) {
        return null
    }

    var res: Blog? = null
    // Example: likes [5 with no images, 3 with images, 8 with images, 8 with images] give the
    // third blog; blogs without images are skipped, and a tie does not replace the current pick.
    for (blog in this!!) {
        if (res == null) {
            if (!CollectionUtils.isNotEmpty(blog.imgs)) {
                continue
            }
            res = blog
        } else if (blog.likeCount > res.likeCount) {
            if (!CollectionUtils.isNotEmpty(blog.imgs)) {
                continue
            }
            res = blog
        }
    }

    return res
}

/**
 * Same strict-greater scan as getTopBlog but with no image check, so the first blog with the
 * highest likeCount is returned.
 */
fun List<Blog>?.getTopMusicBlog(): Blog? {
    if (CollectionUtils.isEmpty(this)) {
        return null
    }

    var res: Blog? = null
    for (blog in this!!) {
        if (res == null) {
            res = blog
        } else if (blog.likeCount > res.likeCount) {
            res = blog
        }
    }

    return res
}

inline fun <E> MutableList<out E>.removeIfCompact(
	filter: Predicate<E>
): Boolean {
    val iterator = iterator()
    var removed = false
    while (iterator.hasNext()) {
        // Removal goes through the iterator because removing from the list directly during
        // iteration would break the loop; the result is true if at least one element was removed.
        if (filter.test(iterator.next())) {
            iterator.remove()
            removed = true
        }
    }
    return removed
}
