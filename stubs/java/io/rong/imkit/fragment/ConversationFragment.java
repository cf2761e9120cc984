/*
 * Stand-in for the Rong IM kit conversation screen: the messages of the conversation named by
 * the activity's intent data (rong://&lt;package&gt;/conversation/&lt;type&gt;?targetId=...), a tip
 * line and a text input. History comes from the app through {@link ChatListen}; sent messages are
 * stored by the local IM client and handed to the ChatListen.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sea_monster.core.resource.ResourceManager;
import com.sea_monster.core.resource.model.Resource;

import io.rong.imkit.RCloudContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.common.IVoiceHandler;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.model.UIUserInfo;
import io.rong.imkit.utils.BitmapUtils;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationFragment extends ActionBaseFrament implements RongIMClient.OnReceiveMessageListener {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<UIMessage> messages = new ArrayList<UIMessage>();

	private ChatListen currentListen;
	private RongIMClient.ConversationType conversationType = RongIMClient.ConversationType.PRIVATE;
	private String targetId;
	private boolean loading;

	private TextView messageText;
	private ListView listView;
	private EditText input;
	private MessageAdapter adapter;
	private IVoiceHandler voicePlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getActivity().getIntent().getData();
		if (data != null) {
			List<String> segments = data.getPathSegments();
			if (segments.size() > 1) {
				for (RongIMClient.ConversationType type : RongIMClient.ConversationType.values()) {
					if (type.getName().equalsIgnoreCase(segments.get(1))) {
						conversationType = type;
					}
				}
			}
			targetId = data.getQueryParameter("targetId");
		}
		RongIMClient client = RCloudContext.getInstance().getRongIMClient();
		messages.addAll(client.getMessages(conversationType, targetId));
		client.addOnReceiveMessageListener(this);
		voicePlayer = new IVoiceHandler.VoiceHandler(getActivity(), getActivity().getCacheDir());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = inflater.getContext();
		float dp = ctx.getResources().getDisplayMetrics().density;

		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);

		messageText = new TextView(ctx);
		messageText.setVisibility(View.GONE);
		messageText.setPadding((int) (10 * dp), (int) (6 * dp), (int) (10 * dp), (int) (6 * dp));
		messageText.setBackgroundColor(0xFFFFF3C0);
		root.addView(messageText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		listView = new ListView(ctx);
		listView.setDivider(null);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		TextView earlier = new TextView(ctx);
		earlier.setText("查看更早的消息");
		earlier.setGravity(Gravity.CENTER);
		earlier.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
		earlier.setTextColor(Color.GRAY);
		earlier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefresh(false);
			}
		});
		listView.addHeaderView(earlier);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof UIMessage) {
					playIfVoice((UIMessage) item);
				}
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout bar = new LinearLayout(ctx);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setPadding((int) (6 * dp), (int) (4 * dp), (int) (6 * dp), (int) (4 * dp));
		input = new EditText(ctx);
		bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button send = new Button(ctx);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString();
				if (!TextUtils.isEmpty(text.trim()) && sendMessage(new TextMessage(text))) {
					input.setText("");
				}
			}
		});
		bar.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!messages.isEmpty()) {
			listView.setSelection(listView.getCount() - 1);
		}
		if (currentListen != null) {
			currentListen.onCreateViewCompleted();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// the conversation is on screen: its messages count as read
		RCloudContext.getInstance().getRongIMClient().clearMessagesUnreadStatus(conversationType, targetId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		messageText = null;
		listView = null;
		input = null;
		adapter = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RCloudContext.getInstance().getRongIMClient().removeOnReceiveMessageListener(this);
		voicePlayer.stop();
	}

	public void setCurrentListen(ChatListen listen) {
		this.currentListen = listen;
	}

	/** The tip line above the messages (hidden at first); null before the view exists. */
	public TextView getMessage_text() {
		return messageText;
	}

	/**
	 * Loads one page of history from the ChatListen on a background thread and adds it to the
	 * list; toBottom scrolls to the latest message afterwards. Does nothing while a load runs.
	 */
	public void onRefresh(final boolean toBottom) {
		final ChatListen listen = currentListen;
		if (listen == null || loading) {
			return;
		}
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<UIMessage> history = null;
				try {
					history = listen.getHistoryMessage();
				} catch (RuntimeException e) {
					Log.e("ConversationFragment", "history failed", e);
				}
				final List<UIMessage> loaded = history;
				handler.post(new Runnable() {
					@Override
					public void run() {
						loading = false;
						addHistory(loaded, toBottom);
					}
				});
			}
		}).start();
	}

	/** Redraws the messages, e.g. after the app changed what it shows for them. */
	public void refreshAdapterData() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends content into this conversation: asks ChatListen.isSendNew first (false stops here),
	 * lets sendPreMessage fill the message, has the IM client store it, shows it and reports the
	 * result through sendCallBack. Returns whether it was sent.
	 */
	public boolean sendMessage(RongIMClient.MessageContent content) {
		if (currentListen != null && !currentListen.isSendNew()) {
			return false;
		}
		RongIMClient client = RCloudContext.getInstance().getRongIMClient();
		UIMessage message = new UIMessage();
		message.setConversationType(conversationType);
		message.setTargetId(targetId);
		message.setContent(content);
		message.setObjectName(content.getObjectName());
		message.setMessageDirection(RongIMClient.MessageDirection.SEND);
		message.setSentTime(System.currentTimeMillis());
		message.setSending(true);
		message.setSentStatus(RongIMClient.SentStatus.SENDING);
		RongIMClient.UserInfo me = lookUp(client.getCurrentUserId());
		if (me != null) {
			message.setUserInfo(new UIUserInfo(me));
		}
		if (currentListen != null) {
			currentListen.sendPreMessage(message);
		}
		boolean sent = client.sendMessage(message);
		messages.add(message);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			listView.setSelection(listView.getCount() - 1);
		}
		if (currentListen != null) {
			currentListen.sendCallBack(sent, message);
		}
		return sent;
	}

	@Override
	public void onReceived(UIMessage message) {
		// a message stored before this screen opened is already in the list
		if (message.getConversationType() != conversationType || !TextUtils.equals(message.getTargetId(), targetId)
				|| messages.contains(message)) {
			return;
		}
		messages.add(message);
		if (isResumed()) {
			message.getReceivedStatus().setRead();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (currentListen != null) {
			currentListen.receviceMessage(message);
		}
	}

	private void addHistory(List<UIMessage> history, boolean toBottom) {
		int added = 0;
		if (history != null) {
			for (UIMessage m : history) {
				if (!isShown(m)) {
					messages.add(m);
					added++;
				}
			}
		}
		Collections.sort(messages, new Comparator<UIMessage>() {
			@Override
			public int compare(UIMessage a, UIMessage b) {
				return a.getSentTime() < b.getSentTime() ? -1 : (a.getSentTime() == b.getSentTime() ? 0 : 1);
			}
		});
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			listView.setSelection(toBottom ? listView.getCount() - 1 : added);
		}
	}

	/** A history message is already shown when a shown message carries the same extra. */
	private boolean isShown(UIMessage m) {
		String extra = m.getContent() == null ? null : m.getContent().getExtra();
		if (TextUtils.isEmpty(extra)) {
			return false;
		}
		for (UIMessage shown : messages) {
			if (shown.getContent() != null && extra.equals(shown.getContent().getExtra())) {
				return true;
			}
		}
		return false;
	}

	private void playIfVoice(UIMessage m) {
		if (m.getContent() instanceof VoiceMessage) {
			try {
				voicePlayer.play(((VoiceMessage) m.getContent()).getUri());
				if (m.getReceivedStatus() != null) {
					m.getReceivedStatus().setListened();
				}
			} catch (Exception e) {
				Log.e("ConversationFragment", "cannot play voice", e);
			}
		}
	}

	private static RongIMClient.UserInfo lookUp(String userId) {
		RongIM.GetUserInfoProvider provider = RCloudContext.getInstance().getGetUserInfoProvider();
		return provider == null || userId == null ? null : provider.getUserInfo(userId);
	}

	/** Text shown for a message that is not an image. */
	private static String describe(RongIMClient.MessageContent content) {
		if (content instanceof TextMessage) {
			return ((TextMessage) content).getContent();
		} else if (content instanceof VoiceMessage) {
			return "[语音] " + ((VoiceMessage) content).getDuration() + "\"";
		} else if (content instanceof RichContentMessage) {
			RichContentMessage rich = (RichContentMessage) content;
			return rich.getTitle() + "\n" + rich.getContent();
		}
		return content == null ? "" : content.getPushContent();
	}

	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row;
			if (convertView == null) {
				row = new Row(parent.getContext());
				convertView = row.root;
				convertView.setTag(row);
			} else {
				row = (Row) convertView.getTag();
			}
			UIMessage m = messages.get(position);
			boolean mine = m.getMessageDirection() == RongIMClient.MessageDirection.SEND;
			row.root.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);

			String name = null;
			if (!mine) {
				UIUserInfo user = m.getUserInfo();
				if (user != null) {
					name = user.getName();
				} else {
					RongIMClient.UserInfo info = lookUp(m.getSenderUserId());
					name = info == null ? null : info.getName();
				}
			}
			row.name.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
			row.name.setText(name);

			RongIMClient.MessageContent content = m.getContent();
			Bitmap thumb = null;
			if (content instanceof ImageMessage && ((ImageMessage) content).getThumUri() != null) {
				Resource key = new Resource(((ImageMessage) content).getThumUri());
				thumb = ResourceManager.getInstance().get(key);
				if (thumb == null) {
					try {
						thumb = BitmapUtils.getResizedBitmap(parent.getContext(), key.getUri(), 240, 240);
						ResourceManager.getInstance().put(key, thumb);
					} catch (IOException e) {
						// the image is gone: the row shows its text instead
					}
				}
			}
			if (thumb != null) {
				row.image.setImageBitmap(thumb);
				row.image.setVisibility(View.VISIBLE);
				row.text.setVisibility(View.GONE);
			} else {
				row.image.setVisibility(View.GONE);
				row.text.setVisibility(View.VISIBLE);
				row.text.setText(describe(content));
			}
			row.text.setTextColor(m.getSentStatus() == RongIMClient.SentStatus.FAILED ? Color.RED : Color.BLACK);
			row.text.setBackgroundColor(mine ? 0xFFC8E6FF : 0xFFFFFFFF);
			return convertView;
		}
	}

	/** Views of one message row. */
	private static class Row {
		final LinearLayout root;
		final TextView name;
		final TextView text;
		final ImageView image;

		Row(Context ctx) {
			int pad = (int) (8 * ctx.getResources().getDisplayMetrics().density);
			root = new LinearLayout(ctx);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(pad, pad / 2, pad, pad / 2);
			name = new TextView(ctx);
			name.setTextColor(Color.GRAY);
			root.addView(name);
			text = new TextView(ctx);
			text.setPadding(pad, pad / 2, pad, pad / 2);
			root.addView(text);
			image = new ImageView(ctx);
			root.addView(image);
		}
	}

	/** What the hosting screen supplies and is told about. */
	public interface ChatListen {

		/** Called on a background thread: the next page of earlier messages. */
		List<UIMessage> getHistoryMessage();

		/** A message arrived in this conversation. */
		void receviceMessage(UIMessage message);

		/** A message is about to be sent; its content may still be changed. */
		void sendPreMessage(UIMessage message);

		/** A message was sent (isSuccessed) or failed. */
		void sendCallBack(boolean isSuccessed, UIMessage message);

		/** Whether a new message may be sent now. */
		boolean isSendNew();

		void onCreateViewCompleted();
	}
}
