/*
 * Shows the image, video and audio caches as rows with their current sizes, and lets the user
 * clear each one after confirming in a dialog. onActivityCreated builds the CacheData rows, wraps
 * them in a CommAdapter and attaches it to the layout's ListView. Each row's click handler picks a
 * clear routine from the label at that position in list, because list and cacheList share the same
 * order. After a clear, the row's size becomes an empty string, which blocks further clicks on
 * that row, and the list is redrawn.
 */
package com.jalbetra.finechat.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorritra.framework.adapter.CommAdapter
import com.dorritra.framework.base.BaseFragment
import com.dorritra.framework.image.GlideCatchUtil
import com.dorritra.framework.utils.FileUtils
import com.dorritra.framework.utils.LogUtils
import com.dorritra.framework.view.DialogView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.user.model.CacheData

class ClearCacheFragment : BaseFragment() {
    /**
     * Kept as a field so the dialog callbacks can update row items and call notifyDataSetChanged;
     * it stays null until onActivityCreated runs.
     */
    var adapter: CommAdapter<CacheData>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout must contain defaultListView, which onActivityCreated looks up.
        return inflater.inflate(R.layout.default_listview, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The order of these labels sets the row order, and the click handler dispatches on the
        // same strings, so every label here must match a branch there.
        val list = listOf<String>("图片缓存", "视频缓存", "音乐缓存")
        val cacheList = ArrayList<CacheData>()
        list.forEach {
            when (it) {
                "音乐缓存" -> {
                    val cacheDir = FileUtils.getAudioCacheDir(activity!!)
                    cacheList.add(CacheData(it, FileUtils.getDirSize(cacheDir.absolutePath)))
                }

                "视频缓存" -> {
                    val cacheDir = FileUtils.getVideoCacheDir(activity!!)
                    cacheList.add(CacheData(it, FileUtils.getDirSize(cacheDir.absolutePath)))
                }

                "图片缓存" -> {
                    // The image cache size comes from the Glide helper rather than from a
                    // directory scan.
                    cacheList.add(CacheData(it, GlideCatchUtil.getInstance().getCacheSize()))
                }
            }
        }
        // Rows are bound from cacheList, so position N in the adapter is also index N in list and
        // cacheList.
        adapter = object : CommAdapter<CacheData>(activity!!, cacheList, R.layout.default_listview_item) {
            override fun convertView(position: Int, item: View?, data: CacheData?) {
                val title = get<TextView>(item, R.id.title)
                val rightStr = get<TextView>(item, R.id.rightStr)
                val icon = get<ImageView>(item, R.id.icon)
                val listViewItem = get<LinearLayout>(item, R.id.listViewItem)
                if (data != null) {
                    if (title != null) {
                        title.text = data.name
                    }
                    if (rightStr != null) {
                        rightStr.text = data.size
                    }
                }

                // The icon is hidden on every row.
                icon?.visibility = View.GONE
                listViewItem?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // An empty size means the row was cleared earlier or had no reported size,
                        // so the click opens no dialog.
                        if (TextUtils.isEmpty(cacheList[position].size)) {
                            return
                        }
                        when (list[position]) {
                            "图片缓存" -> {
                                // The dialog text joins the current size string with the delete
                                // prompt.
                                DialogView.create(activity!!).setContent("缓存" + cacheList[position].size + ",删除缓存").setListener(object : DialogView.DialogOnClickListener {
                                    override fun onDialogClick(isCancel: Boolean, value: String?) {
                                        if (isCancel) {
                                            //取消清除缓存
                                            return
                                        }
                                        // Memory is cleared and the row reset only when the disk
                                        // clear reports success; otherwise the row keeps its old
                                        // size.
                                        if (GlideCatchUtil.getInstance().clearCacheDiskSelf()) {
                                            GlideCatchUtil.getInstance().clearCacheMemory()
                                            adapter!!.getItem(position).size = ""
                                        }
                                        // Runs whether or not the disk clear succeeded.
                                        adapter!!.notifyDataSetChanged()
                                    }

                                }).show()
                            }

                            "视频缓存" -> {
                                LogUtils.i("视频缓存")
                                DialogView.create(activity!!).setContent("缓存" + cacheList[position].size + ",删除缓存").setListener(object : DialogView.DialogOnClickListener {
                                    override fun onDialogClick(isCancel: Boolean, value: String?) {
                                        if (isCancel) {
                                            //取消清除缓存
                                            return
                                        }
                                        // The directory is resolved again at confirm time rather
                                        // than reused from onActivityCreated.
                                        val cacheDir = FileUtils.getVideoCacheDir(activity!!)
                                        FileUtils.deleteAllInDir(cacheDir.absolutePath)
                                        // The size is reset without checking the result of the
                                        // deletion.
                                        adapter!!.getItem(position).size = ""
                                        adapter!!.notifyDataSetChanged()
                                    }

                                }).show()
                            }

                            "音乐缓存" -> {
                                LogUtils.i("音乐缓存")
                                DialogView.create(activity!!).setContent("缓存" + cacheList[position].size + ",删除缓存").setListener(object : DialogView.DialogOnClickListener {
                                    override fun onDialogClick(isCancel: Boolean, value: String?) {
                                        if (isCancel) {
                                            //取消清除缓存
                                            return
                                        }
                                        val cacheDir = FileUtils.getAudioCacheDir(activity!!)
                                        FileUtils.deleteAllInDir(cacheDir.absolutePath)
                                        adapter!!.getItem(position).size = ""
                                        adapter!!.notifyDataSetChanged()
                                    }

                                }).show()
                            }
                        }

                    }

                })
            }
        }

        // onCreateView has already returned the inflated layout by this point, so view is set.
        val listView = view!!.findViewById<ListView>(R.id.defaultListView)
        listView.adapter = adapter
    }
}
