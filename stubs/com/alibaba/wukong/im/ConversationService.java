// Stand-in for the WuKong IM SDK (not served here): makes the conversation on this device.
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

public class ConversationService {

	public void createConversation(Callback<Conversation> callback, String title, String icon, Object message,
			int type, Long... ids) {
		// Title, icon and message are ignored and onSuccess runs at once, where the SDK answers
		// later through the callback.
		callback.onSuccess(new Conversation(type, ids));
	}
}
