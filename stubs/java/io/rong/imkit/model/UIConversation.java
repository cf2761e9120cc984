/*
 * Stand-in for the Rong IM kit conversation summary: the other side, the latest message and how
 * many received messages are unread.
 */
package io.rong.imkit.model;

import io.rong.imlib.RongIMClient;

public class UIConversation {

	private final RongIMClient.ConversationType conversationType;
	private final String targetId;
	private final String senderUserId;
	private final RongIMClient.MessageContent latestMessage;
	private final int unreadMessageCount;

	public UIConversation(RongIMClient.ConversationType conversationType, String targetId, String senderUserId,
			RongIMClient.MessageContent latestMessage, int unreadMessageCount) {
		this.conversationType = conversationType;
		this.targetId = targetId;
		this.senderUserId = senderUserId;
		this.latestMessage = latestMessage;
		this.unreadMessageCount = unreadMessageCount;
	}

	public RongIMClient.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	/** Sender of the latest message. */
	public String getSenderUserId() {
		return senderUserId;
	}

	public RongIMClient.MessageContent getLatestMessage() {
		return latestMessage;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}
}
