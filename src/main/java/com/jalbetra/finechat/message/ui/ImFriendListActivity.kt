/*
 * Shows the current account's contacts in a pull-to-refresh list, with a letter sidebar for
 * jumping. On create and on each pull-down it calls FriendListVM.focusEach with the account uid.
 * The observed LiveResult then fills the adapter, sorts it by each user's letter and ends the
 * refresh indicator. Sidebar letters are lower-cased and matched to the first user with that
 * letter. A tap on a row opens a chat with that user, and both paths shift positions by the list's
 * header views.
 */
package com.jalbetra.finechat.message.ui

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.jalbetra.finechat.R
import com.jalbetra.finechat.base.BaseTitleBarActivity
import com.jalbetra.finechat.base.account.FCAccount
import com.jalbetra.finechat.base.vm.LiveResult
import com.jalbetra.finechat.message.adapter.ImFriendSortAdapter
import com.jalbetra.finechat.message.remote.resp.FriendListResp
import com.jalbetra.finechat.message.vm.FriendListVM
import com.jalbetra.finechat.mine.model.User
import com.jalbetra.finechat.widget.ScrollOverListView
import com.jalbetra.finechat.widget.SideBar
import java.util.Comparator

class ImFriendListActivity : BaseTitleBarActivity(), AdapterView.OnItemClickListener, ScrollOverListView.OnPullDownListener, SideBar.OnLetterChangedListener {

  private val mAdapter: ImFriendSortAdapter by lazy {
    ImFriendSortAdapter(this)
  }

  private lateinit var friendListVM: FriendListVM

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_im_friend_list)
    initTitleBar().setTitle(R.string.app_contacts)

    findViewById<SideBar>(R.id.sideBar).setOnLetterChangedListener(this)
    findViewById<SideBar>(R.id.sideBar).setLetterTip(findViewById<TextView>(R.id.letterTip))
    findViewById<ScrollOverListView>(R.id.friendLv).setOnPullDownListener(this)
    findViewById<ScrollOverListView>(R.id.friendLv).setOnItemClickListener(this)
    findViewById<ScrollOverListView>(R.id.friendLv).setAdapter(mAdapter)
    findViewById<ScrollOverListView>(R.id.friendLv).setShowHeader()
    findViewById<ScrollOverListView>(R.id.friendLv).update2RefreshStatus()

    friendListVM = ViewModelProviders.of(this).get(FriendListVM::class.java)
    friendListVM.focusEach.observe(this, Observer<LiveResult<FriendListResp>> { res ->
      val content = res?.data
      // A null result or null data leaves both the list and the refresh indicator unchanged.
      if (content != null) {
        mAdapter.setList(content.list)
        // Sorting runs on the adapter's own list after setList. sortWith is stable, so users with
        // equal letters keep the order the server sent.
        mAdapter.list.sortWith(comparator = LetterComparator)
        mAdapter.notifyDataSetChanged()
        findViewById<ScrollOverListView>(R.id.friendLv).refreshComplete()
      }
    })

    // 查询通讯录
    loadFriendList()
  }

  private fun loadFriendList() {
    val accountInfo = FCAccount.mInstance.curAccount
    // The !! throws if no current account is set, so this must only run once an account exists.
    friendListVM.focusEach(accountInfo!!.uid, null, null, true)
  }

  override fun onLetterChanged(letter: String?) {
    if (letter != null) {
      // The lookup compares directly with User.letter, so a sidebar "A" matches only users whose
      // letter is "a".
      val lowerLetter = letter.toLowerCase()
      val pos = findLetterPosition(lowerLetter)
      if (pos != -1) {
        // Header views come before the data rows, so the adapter index is shifted by the header
        // count.
        findViewById<ScrollOverListView>(R.id.friendLv).setSelection(findViewById<ScrollOverListView>(R.id.friendLv).getHeaderViewsCount() + pos)
      }
    }
  }

  /**
   * Returns the index of the first user with the given letter, or -1 when none has it;
   * onLetterChanged treats -1 as "do not scroll".
   */
  private fun findLetterPosition(lowerLetter: String): Int {
    for (account in mAdapter.list) {
      if (lowerLetter == account.letter) {
        return mAdapter.list.indexOf(account)
      }
    }
    return -1
  }

  override fun onRefresh() {
    loadFriendList()
  }

  override fun onMore() {}

  override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    try {
      // For example, with one header view, a tap on list position 3 opens adapter item 2.
      val headerCount = findViewById<ScrollOverListView>(R.id.friendLv).headerViewsCount
      val pos = position - headerCount
      // Taps past the last data row, such as on a footer, are ignored.
      if (pos < mAdapter.count) {
        val intent = Intent(this, ChatDetailActivity::class.java)
        intent.putExtra(ChatDetailActivity.EXTRA_AUTHOR, mAdapter.list[pos])
        startActivity(intent)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Orders users by plain String comparison of letter, which is case-sensitive.
   */
  private object LetterComparator: Comparator<User> {
    override fun compare(a1: User, a2: User): Int {
      return a1.letter.compareTo(a2.letter)
    }
  }
}
