/*
 * Stand-in for the Rong IM client library: a local IM client without a server. connect accepts
 * the tokens the app's back end issues ("im-&lt;userId&gt;-&lt;hex&gt;") and refuses anything else.
 * Messages are kept on the device (see {@link DBHelper}); nothing arrives by itself.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imkit.data.DBHelper;
import io.rong.imkit.model.UIMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RongIMClient {

	/** Connection states as read through RCloudContext.getCurrentConnStatus(). */
	public static final int STATUS_CONNECTED = 0;
	public static final int STATUS_DISCONNECTED = -1;

	private static final Pattern TOKEN = Pattern.compile("^im-(.+)-([0-9a-fA-F]+)$");

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<OnReceiveMessageListener> receiveListeners = new CopyOnWriteArrayList<OnReceiveMessageListener>();
	private volatile String currentUserId;

	/**
	 * Checks the token and reports the result on the main thread. A refused token leaves the
	 * client disconnected.
	 */
	public void connect(String token, final ConnectCallback callback) {
		Matcher m = token == null ? null : TOKEN.matcher(token);
		final String userId = (m != null && m.matches()) ? m.group(1) : null;
		currentUserId = userId;
		if (callback == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (userId != null) {
					callback.onSuccess(userId);
				} else {
					callback.onError(ConnectCallback.ErrorCode.TOKEN_INCORRECT);
				}
			}
		});
	}

	public void disconnect() {
		currentUserId = null;
	}

	/** The user id of the connected token, or null while disconnected. */
	public String getCurrentUserId() {
		return currentUserId;
	}

	public int getConnectionStatus() {
		return currentUserId != null ? STATUS_CONNECTED : STATUS_DISCONNECTED;
	}

	/**
	 * Stores an outgoing message in its conversation, which gives it its id. Without a connection
	 * the message is marked FAILED and not stored. Returns whether it was sent.
	 */
	public boolean sendMessage(UIMessage message) {
		String userId = currentUserId;
		message.setMessageDirection(MessageDirection.SEND);
		if (message.getSentTime() == 0) {
			message.setSentTime(System.currentTimeMillis());
		}
		message.setSending(false);
		if (userId == null) {
			message.setSentStatus(SentStatus.FAILED);
			return false;
		}
		message.setSenderUserId(userId);
		message.setSentStatus(SentStatus.SENT);
		message.setMessageId(DBHelper.getInstance().addMessage(userId, message));
		return true;
	}

	/**
	 * Test hook standing in for the IM server: stores an unread incoming message for the
	 * connected user and hands it to the registered receive listeners on the main thread. Returns
	 * null when no user is connected. No app code path calls this.
	 */
	public UIMessage deliverIncomingMessage(ConversationType type, String targetId, String senderUserId, MessageContent content) {
		String userId = currentUserId;
		if (userId == null) {
			return null;
		}
		final UIMessage message = new UIMessage();
		message.setConversationType(type);
		message.setTargetId(targetId);
		message.setSenderUserId(senderUserId);
		message.setMessageDirection(MessageDirection.RECEIVE);
		message.setContent(content);
		message.setObjectName(content.getObjectName());
		message.setSentTime(System.currentTimeMillis());
		message.setSentStatus(SentStatus.SENT);
		message.setMessageId(DBHelper.getInstance().addMessage(userId, message));
		message.setReceivedStatus(new ReceivedStatus(0, message.getMessageId()));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnReceiveMessageListener l : receiveListeners) {
					l.onReceived(message);
				}
			}
		});
		return message;
	}

	/** The stored messages of one conversation of the connected user, oldest first. */
	public List<UIMessage> getMessages(ConversationType type, String targetId) {
		return DBHelper.getInstance().getMessages(currentUserId, type, targetId);
	}

	public int getUnreadCount(ConversationType type) {
		return DBHelper.getInstance().getUnreadCount(currentUserId, type);
	}

	/** Keeps the read / listened flags of a stored received message. */
	public void setMessageReceivedStatus(int messageId, ReceivedStatus status) {
		DBHelper.getInstance().setReceivedStatus(messageId, status);
	}

	/** Marks every received message of the conversation as read. */
	public boolean clearMessagesUnreadStatus(ConversationType type, String targetId) {
		return DBHelper.getInstance().clearUnread(currentUserId, type, targetId);
	}

	public void addOnReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveListeners.add(listener);
	}

	public void removeOnReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveListeners.remove(listener);
	}

	/** Told about each incoming message. */
	public interface OnReceiveMessageListener {
		void onReceived(UIMessage message);
	}

	public interface ConnectCallback {

		void onSuccess(String userId);

		void onError(ErrorCode errorCode);

		enum ErrorCode {
			/** The token was not issued for this IM service. */
			TOKEN_INCORRECT
		}
	}

	/** A chat user: id, display name and portrait address. */
	public static class UserInfo {
		private String userId;
		private String name;
		private String portraitUri;

		public UserInfo(String userId, String name, String portraitUri) {
			this.userId = userId;
			this.name = name;
			this.portraitUri = portraitUri;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPortraitUri() {
			return portraitUri;
		}

		public void setPortraitUri(String portraitUri) {
			this.portraitUri = portraitUri;
		}
	}

	/** Body of a message. The extra is free text that travels with it. */
	public static abstract class MessageContent {
		private String extra;

		public String getExtra() {
			return extra;
		}

		public void setExtra(String extra) {
			this.extra = extra;
		}

		/** Short text standing for the message, e.g. in a notification or a server record. */
		public abstract String getPushContent();

		/** The message type name, e.g. "RC:TxtMsg". */
		public abstract String getObjectName();
	}

	public enum ConversationType {
		PRIVATE(1), GROUP(3), SYSTEM(6);

		private final int value;

		ConversationType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String getName() {
			return name();
		}
	}

	public enum MessageDirection {
		SEND, RECEIVE
	}

	public enum SentStatus {
		SENDING, FAILED, SENT
	}

	/** Read/listened flags of a received message. */
	public static class ReceivedStatus {
		private static final int READ = 0x1;
		private static final int LISTENED = 0x2;

		private int flag;
		private final int messageId;

		public ReceivedStatus(int flag, int messageId) {
			this.flag = flag;
			this.messageId = messageId;
		}

		public boolean isRead() {
			return (flag & READ) != 0;
		}

		public void setRead() {
			flag |= READ;
		}

		/** A played voice message: also counts as read. */
		public void setListened() {
			flag |= LISTENED | READ;
		}

		public int getMessageId() {
			return messageId;
		}

		/** The flags as stored: 0x1 read, 0x2 listened. */
		public int getFlag() {
			return flag;
		}
	}
}
