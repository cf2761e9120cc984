/*
 * Stand-in for the Rong IM kit message store: conversations and their messages, kept in memory
 * for the life of the app process and separately for each connected user.
 */
package io.rong.imkit.data;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBHelper {

	private static final DBHelper INSTANCE = new DBHelper();

	/** One conversation of one user. */
	private static class Conversation {
		final RongIMClient.ConversationType type;
		final String targetId;
		final ArrayList<UIMessage> messages = new ArrayList<UIMessage>();

		Conversation(RongIMClient.ConversationType type, String targetId) {
			this.type = type;
			this.targetId = targetId;
		}
	}

	/** owner user id -> (type + target id -> conversation) */
	private final Map<String, Map<String, Conversation>> store = new LinkedHashMap<String, Map<String, Conversation>>();

	private DBHelper() {
	}

	public static DBHelper getInstance() {
		return INSTANCE;
	}

	/** Private conversations of the connected user, latest first. */
	public ArrayList<UIConversation> getConversationList() {
		return getConversations(RongIMClient.ConversationType.PRIVATE);
	}

	/** Group conversations of the connected user, latest first. */
	public ArrayList<UIConversation> getConversationGroupList() {
		return getConversations(RongIMClient.ConversationType.GROUP);
	}

	private synchronized ArrayList<UIConversation> getConversations(RongIMClient.ConversationType type) {
		String owner = RCloudContext.getInstance().getRongIMClient().getCurrentUserId();
		List<Conversation> found = new ArrayList<Conversation>();
		Map<String, Conversation> convs = owner == null ? null : store.get(owner);
		if (convs != null) {
			for (Conversation c : convs.values()) {
				if (c.type == type && !c.messages.isEmpty()) {
					found.add(c);
				}
			}
		}
		Collections.sort(found, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				long ta = a.messages.get(a.messages.size() - 1).getSentTime();
				long tb = b.messages.get(b.messages.size() - 1).getSentTime();
				return ta < tb ? 1 : (ta == tb ? 0 : -1);
			}
		});
		ArrayList<UIConversation> result = new ArrayList<UIConversation>();
		for (Conversation c : found) {
			UIMessage latest = c.messages.get(c.messages.size() - 1);
			result.add(new UIConversation(c.type, c.targetId, latest.getSenderUserId(), latest.getContent(), unread(c)));
		}
		return result;
	}

	/** Adds a message to its conversation (by type and target id) of the owner. */
	public synchronized void addMessage(String owner, UIMessage message) {
		Map<String, Conversation> convs = store.get(owner);
		if (convs == null) {
			convs = new LinkedHashMap<String, Conversation>();
			store.put(owner, convs);
		}
		String key = key(message.getConversationType(), message.getTargetId());
		Conversation c = convs.get(key);
		if (c == null) {
			c = new Conversation(message.getConversationType(), message.getTargetId());
			convs.put(key, c);
		}
		c.messages.add(message);
	}

	/** A copy of the conversation's messages in the order they were stored. */
	public synchronized List<UIMessage> getMessages(String owner, RongIMClient.ConversationType type, String targetId) {
		Conversation c = find(owner, type, targetId);
		return c == null ? new ArrayList<UIMessage>() : new ArrayList<UIMessage>(c.messages);
	}

	public synchronized int getUnreadCount(String owner, RongIMClient.ConversationType type) {
		int count = 0;
		Map<String, Conversation> convs = owner == null ? null : store.get(owner);
		if (convs != null) {
			for (Conversation c : convs.values()) {
				if (c.type == type) {
					count += unread(c);
				}
			}
		}
		return count;
	}

	/** Marks the received messages of the conversation as read; false without a connected owner. */
	public synchronized boolean clearUnread(String owner, RongIMClient.ConversationType type, String targetId) {
		if (owner == null) {
			return false;
		}
		Conversation c = find(owner, type, targetId);
		if (c != null) {
			for (UIMessage m : c.messages) {
				if (m.getReceivedStatus() != null) {
					m.getReceivedStatus().setRead();
				}
			}
		}
		return true;
	}

	private Conversation find(String owner, RongIMClient.ConversationType type, String targetId) {
		Map<String, Conversation> convs = owner == null ? null : store.get(owner);
		return convs == null ? null : convs.get(key(type, targetId));
	}

	private static int unread(Conversation c) {
		int n = 0;
		for (UIMessage m : c.messages) {
			if (m.getMessageDirection() == RongIMClient.MessageDirection.RECEIVE
					&& (m.getReceivedStatus() == null || !m.getReceivedStatus().isRead())) {
				n++;
			}
		}
		return n;
	}

	private static String key(RongIMClient.ConversationType type, String targetId) {
		return type + "/" + targetId;
	}
}
