/*
 * Deferred task that swaps a freshly loaded message list into the adapter and, if asked, scrolls
 * back to the top.
 */
package tv.talbetro.talbetro.fragment;

import java.util.ArrayList;

class MessageListUpdater implements Runnable {
    final MessagesFragment messagesFragment;
    final ArrayList messages;
    final boolean scrollToTop;

    MessageListUpdater(MessagesFragment host, ArrayList messages, boolean scrollToTop) {
        messagesFragment = host;
        this.messages = messages;
        this.scrollToTop = scrollToTop;
    }

    @Override
    public void run() {
        messagesFragment.messageAdapter.replaceMessages(messages);

        // scrollToTop comes from the isDatabaseUpdated flag that was passed to loadMessages.
        if (scrollToTop) {
            messagesFragment.recyclerView.scrollToPosition(0);
        }
    }
}
