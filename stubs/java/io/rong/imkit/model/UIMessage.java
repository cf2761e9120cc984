/*
 * Stand-in for the Rong IM kit message model: one message of a conversation with its content,
 * direction, sender and send/receive state.
 */
package io.rong.imkit.model;

import io.rong.imlib.RongIMClient;

public class UIMessage {

	private int messageId;
	private RongIMClient.ConversationType conversationType;
	private String targetId;
	private String senderUserId;
	private RongIMClient.MessageDirection messageDirection;
	private RongIMClient.MessageContent content;
	private String objectName;
	private long sentTime;
	private RongIMClient.SentStatus sentStatus;
	private RongIMClient.ReceivedStatus receivedStatus;
	private boolean sending;
	private String messageCategory;
	private UIUserInfo userInfo;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public RongIMClient.ConversationType getConversationType() {
		return conversationType;
	}

	public void setConversationType(RongIMClient.ConversationType conversationType) {
		this.conversationType = conversationType;
	}

	/** The other side of the conversation: the user of a private chat or the group id. */
	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public RongIMClient.MessageDirection getMessageDirection() {
		return messageDirection;
	}

	public void setMessageDirection(RongIMClient.MessageDirection messageDirection) {
		this.messageDirection = messageDirection;
	}

	public RongIMClient.MessageContent getContent() {
		return content;
	}

	public void setContent(RongIMClient.MessageContent content) {
		this.content = content;
	}

	/** Type name such as "RC:TxtMsg". */
	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public RongIMClient.SentStatus getSentStatus() {
		return sentStatus;
	}

	public void setSentStatus(RongIMClient.SentStatus sentStatus) {
		this.sentStatus = sentStatus;
	}

	public RongIMClient.ReceivedStatus getReceivedStatus() {
		return receivedStatus;
	}

	public void setReceivedStatus(RongIMClient.ReceivedStatus receivedStatus) {
		this.receivedStatus = receivedStatus;
	}

	public boolean isSending() {
		return sending;
	}

	public void setSending(boolean sending) {
		this.sending = sending;
	}

	/** How the message is shown, e.g. "message_category_text". */
	public String getMessageCategory() {
		return messageCategory;
	}

	public void setMessageCategory(String messageCategory) {
		this.messageCategory = messageCategory;
	}

	public UIUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UIUserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
