/*
 * Declares the navigation a live-message screen host provides: opening and closing friend and
 * apply lists, opening a chat for an account, and hiding views.
 */
package com.jalbetra.finechat.message.presenter;

import com.jalbetra.finechat.mine.model.Account;

public interface LiveMsgActionPresenter {
    void openFriendListView();

    void closeFriendView();

    void openApplyListView();

    void closeApplyView();

    void openChatDetail(Account account);

    void hideChatDetailView();

    void hideConversationView();
}
