/*
 * Stand-in for the Rong IM kit message store: conversations and their messages, kept on the
 * device in an SQLite database of the app (so they outlive the process), separately for each
 * connected user. RongIM.init binds it to the app.
 */
package io.rong.imkit.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton holds one Store, which init replaces only when the application context changes.
 * Every query goes through db(), which throws IllegalStateException until init has run. Messages
 * sit in a single table keyed by owner, conversation type and target. A conversation entry is
 * built from its latest message (by sent time, with ties going to the higher id) together with its
 * unread count. A received message counts as unread while the lowest bit (1) of received_flag is
 * clear, and clearUnread sets that bit. Bodies are written as JSON according to their content
 * class and read back according to their object name, so an unknown object name reads back as null
 * content.
 */
public class DBHelper {

	private static final DBHelper INSTANCE = new DBHelper();
	private static final String DB_NAME = "rong_im.db";
	private static final String COLUMNS = "id, type, target, sender, direction, object_name, content, extra, sent_time, sent_status, received_flag, category";

	private Store store;

	private DBHelper() {
	}

	public static DBHelper getInstance() {
		return INSTANCE;
	}

	/** Opens the store of the app's context; called by RongIM.init. */
	public synchronized void init(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (store == null || store.context != app) {
			if (store != null) {
				store.close();
			}
			store = new Store(app);
		}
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
		ArrayList<UIConversation> result = new ArrayList<UIConversation>();
		if (owner == null) {
			return result;
		}
		// the latest message of each conversation (the highest id among equal times)
		Cursor c = db().rawQuery("SELECT " + COLUMNS + " FROM messages m WHERE owner = ? AND type = ? AND id = (SELECT id FROM messages "
				+ "WHERE owner = m.owner AND type = m.type AND target = m.target ORDER BY sent_time DESC, id DESC LIMIT 1) "
				+ "ORDER BY sent_time DESC, id DESC", new String[] { owner, type.name() });
		try {
			while (c.moveToNext()) {
				UIMessage latest = read(c);
				result.add(new UIConversation(type, latest.getTargetId(), latest.getSenderUserId(), latest.getContent(),
						unread(owner, type, latest.getTargetId())));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/** Adds a message to its conversation (by type and target id) of the owner; returns its new id. */
	public synchronized int addMessage(String owner, UIMessage message) {
		ContentValues v = new ContentValues();
		v.put("owner", owner);
		v.put("type", message.getConversationType().name());
		v.put("target", message.getTargetId());
		v.put("sender", message.getSenderUserId());
		v.put("direction", message.getMessageDirection().name());
		v.put("object_name", message.getObjectName());
		v.put("content", encode(message.getContent()));
		v.put("extra", message.getContent() == null ? null : message.getContent().getExtra());
		v.put("sent_time", message.getSentTime());
		v.put("sent_status", message.getSentStatus() == null ? null : message.getSentStatus().name());
		v.put("received_flag", message.getReceivedStatus() == null ? 0 : message.getReceivedStatus().getFlag());
		v.put("category", message.getMessageCategory());
		return (int) db().insertOrThrow("messages", null, v);
	}

	/** The conversation's messages in the order they were stored. */
	public synchronized List<UIMessage> getMessages(String owner, RongIMClient.ConversationType type, String targetId) {
		List<UIMessage> result = new ArrayList<UIMessage>();
		if (owner == null) {
			return result;
		}
		Cursor c = db().rawQuery("SELECT " + COLUMNS + " FROM messages WHERE owner = ? AND type = ? AND target = ? ORDER BY id",
				new String[] { owner, type.name(), String.valueOf(targetId) });
		try {
			while (c.moveToNext()) {
				result.add(read(c));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public synchronized int getUnreadCount(String owner, RongIMClient.ConversationType type) {
		if (owner == null) {
			return 0;
		}
		return count("owner = ? AND type = ? AND direction = 'RECEIVE' AND (received_flag & 1) = 0", owner, type.name());
	}

	/** Marks the received messages of the conversation as read; false without a connected owner. */
	public synchronized boolean clearUnread(String owner, RongIMClient.ConversationType type, String targetId) {
		if (owner == null) {
			return false;
		}
		db().execSQL("UPDATE messages SET received_flag = received_flag | 1 WHERE owner = ? AND type = ? AND target = ? AND direction = 'RECEIVE'",
				new Object[] { owner, type.name(), String.valueOf(targetId) });
		return true;
	}

	/** Keeps the read / listened flags of a received message. */
	public synchronized void setReceivedStatus(int messageId, RongIMClient.ReceivedStatus status) {
		db().execSQL("UPDATE messages SET received_flag = ? WHERE id = ?", new Object[] { status.getFlag(), messageId });
	}

	private int unread(String owner, RongIMClient.ConversationType type, String targetId) {
		return count("owner = ? AND type = ? AND target = ? AND direction = 'RECEIVE' AND (received_flag & 1) = 0", owner, type.name(),
				String.valueOf(targetId));
	}

	private int count(String where, String... args) {
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM messages WHERE " + where, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private SQLiteDatabase db() {
		if (store == null) {
			throw new IllegalStateException("RongIM.init has not been called");
		}
		return store.getWritableDatabase();
	}

	private static UIMessage read(Cursor c) {
		UIMessage m = new UIMessage();
		m.setMessageId(c.getInt(0));
		m.setConversationType(RongIMClient.ConversationType.valueOf(c.getString(1)));
		m.setTargetId(c.getString(2));
		m.setSenderUserId(c.getString(3));
		m.setMessageDirection(RongIMClient.MessageDirection.valueOf(c.getString(4)));
		m.setObjectName(c.getString(5));
		RongIMClient.MessageContent content = decode(c.getString(5), c.getString(6));
		if (content != null) {
			content.setExtra(c.getString(7));
		}
		m.setContent(content);
		m.setSentTime(c.getLong(8));
		m.setSentStatus(c.isNull(9) ? null : RongIMClient.SentStatus.valueOf(c.getString(9)));
		if (m.getMessageDirection() == RongIMClient.MessageDirection.RECEIVE) {
			m.setReceivedStatus(new RongIMClient.ReceivedStatus(c.getInt(10), m.getMessageId()));
		}
		m.setMessageCategory(c.getString(11));
		return m;
	}

	/** The fields of a message body as JSON. */
	private static String encode(RongIMClient.MessageContent content) {
		JSONObject json = new JSONObject();
		if (content instanceof TextMessage) {
			json.put("content", ((TextMessage) content).getContent());
		} else if (content instanceof ImageMessage) {
			ImageMessage image = (ImageMessage) content;
			json.put("thumUri", image.getThumUri() == null ? null : image.getThumUri().toString());
			json.put("remoteUri", image.getRemoteUri() == null ? null : image.getRemoteUri().toString());
		} else if (content instanceof VoiceMessage) {
			json.put("uri", ((VoiceMessage) content).getUri().toString());
			json.put("duration", ((VoiceMessage) content).getDuration());
		} else if (content instanceof RichContentMessage) {
			RichContentMessage rich = (RichContentMessage) content;
			json.put("title", rich.getTitle());
			json.put("content", rich.getContent());
			json.put("imageUrl", rich.getImageUrl());
		}
		return json.toJSONString();
	}

	private static RongIMClient.MessageContent decode(String objectName, String text) {
		JSONObject json = JSONObject.parseObject(text);
		if ("RC:TxtMsg".equals(objectName)) {
			return new TextMessage(json.getString("content"));
		} else if ("RC:ImgMsg".equals(objectName)) {
			return ImageMessage.obtain(uri(json.getString("thumUri")), uri(json.getString("remoteUri")));
		} else if ("RC:VcMsg".equals(objectName)) {
			return VoiceMessage.obtain(uri(json.getString("uri")), json.getIntValue("duration"));
		} else if ("RC:ImgTextMsg".equals(objectName)) {
			return new RichContentMessage(json.getString("title"), json.getString("content"), json.getString("imageUrl"));
		}
		return null;
	}

	private static Uri uri(String s) {
		return s == null ? null : Uri.parse(s);
	}

	/** The database file of one app context. */
	private static class Store extends SQLiteOpenHelper {
		final Context context;

		Store(Context context) {
			super(context, DB_NAME, null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, type TEXT NOT NULL, target TEXT, "
					+ "sender TEXT, direction TEXT NOT NULL, object_name TEXT, content TEXT, extra TEXT, sent_time INTEGER, "
					+ "sent_status TEXT, received_flag INTEGER NOT NULL DEFAULT 0, category TEXT)");
			db.execSQL("CREATE INDEX messages_conversation ON messages (owner, type, target)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
