/*
 * Stand-in for the Rong IM kit conversation screen: the messages of the conversation named by
 * the activity's intent data (rong://&lt;package&gt;/conversation/&lt;type&gt;?targetId=...), a tip
 * line and an input bar for text, voice (hold to talk) and pictures (picked with
 * MultiImageSelectorActivity). History comes from the app through {@link ChatListen}; sent
 * messages are stored by the local IM client and handed to the ChatListen. As the app's own
 * version of the kit did, it works with the app: text rows mark the medicine names that the app
 * keeps for a message (its preferences, under the UUID of the message's extra), a marked name
 * opens ChatMedicineActivity, and an arriving message is announced with the broadcast
 * OnlineChatActivity.UnLastMessage.
 */
package io.rong.imkit.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalriza.healthtree.view.ChatMedicineActivity;
import com.jalriza.healthtree.view.OnlineChatActivity;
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

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class ConversationFragment extends ActionBaseFrament implements RongIMClient.OnReceiveMessageListener {

	private static final int REQUEST_PICTURE = 1;
	/** The app's preferences, where it keeps the medicine names of a message under its UUID. */
	private static final String APP_PREFERENCES = "healthtree";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<UIMessage> messages = new ArrayList<UIMessage>();
	/** The shown messages that the IM client stores (the others come from the app's history). */
	private final Set<UIMessage> stored = Collections.newSetFromMap(new IdentityHashMap<UIMessage, Boolean>());

	private ChatListen currentListen;
	private RongIMClient.ConversationType conversationType = RongIMClient.ConversationType.PRIVATE;
	private String targetId;
	private boolean loading;

	private TextView messageText;
	private ListView listView;
	private EditText input;
	private MessageAdapter adapter;
	private IVoiceHandler voicePlayer;
	private long recordStart;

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
		stored.addAll(messages);
		client.addOnReceiveMessageListener(this);
		voicePlayer = new IVoiceHandler.VoiceHandler(getActivity(), new File(getActivity().getFilesDir(), "rong_voice"));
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
		final Button mode = new Button(ctx);
		mode.setText("语音");
		bar.addView(mode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		input = new EditText(ctx);
		bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		final Button talk = new Button(ctx);
		talk.setText("按住 说话");
		talk.setVisibility(View.GONE);
		talk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecording();
					talk.setText("松开 发送");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					talk.setText("按住 说话");
					stopRecording(event.getAction() == MotionEvent.ACTION_UP);
					break;
				}
				return true;
			}
		});
		bar.addView(talk, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button picture = new Button(ctx);
		picture.setText("图片");
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
				intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
				startActivityForResult(intent, REQUEST_PICTURE);
			}
		});
		bar.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final Button send = new Button(ctx);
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
		mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean toVoice = talk.getVisibility() != View.VISIBLE;
				talk.setVisibility(toVoice ? View.VISIBLE : View.GONE);
				input.setVisibility(toVoice ? View.GONE : View.VISIBLE);
				send.setVisibility(toVoice ? View.GONE : View.VISIBLE);
				mode.setText(toVoice ? "键盘" : "语音");
			}
		});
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> paths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			if (paths != null) {
				for (String path : paths) {
					sendPicture(new File(path));
				}
			}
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
		if (sent) {
			stored.add(message);
		}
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
				|| isStored(message.getMessageId())) {
			return;
		}
		messages.add(message);
		stored.add(message);
		if (isResumed()) {
			message.getReceivedStatus().setRead();
			RCloudContext.getInstance().getRongIMClient().clearMessagesUnreadStatus(conversationType, targetId);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (currentListen != null) {
			currentListen.receviceMessage(message);
		}
		// the host fetches what its server added to the latest message (its medicine names)
		if (getActivity() != null) {
			getActivity().sendBroadcast(new Intent(OnlineChatActivity.UnLastMessage));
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

	private boolean isStored(int messageId) {
		for (UIMessage m : stored) {
			if (m.getMessageId() == messageId) {
				return true;
			}
		}
		return false;
	}

	/** Starts a voice note; without a microphone the user is told. */
	private void startRecording() {
		try {
			voicePlayer.startRec();
			recordStart = System.currentTimeMillis();
		} catch (IOException | RuntimeException e) {
			Log.e("ConversationFragment", "cannot record", e);
			Toast.makeText(getActivity(), "无法录音，请检查麦克风", Toast.LENGTH_SHORT).show();
		}
	}

	/** Ends the voice note and sends it (send) when it lasted a whole second. */
	private void stopRecording(boolean send) {
		int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
		Uri voice = voicePlayer.stopRec(send && seconds >= 1);
		if (send && seconds < 1) {
			Toast.makeText(getActivity(), "录音时间太短", Toast.LENGTH_SHORT).show();
		} else if (voice != null) {
			sendMessage(VoiceMessage.obtain(voice, seconds));
		}
	}

	/** Sends a picture: a thumbnail of at most 240 px is kept beside it for the list. */
	private void sendPicture(File picture) {
		try {
			Bitmap thumb = BitmapUtils.getResizedBitmap(getActivity(), Uri.fromFile(picture), 240, 240);
			if (thumb == null) {
				Toast.makeText(getActivity(), "图片无法打开", Toast.LENGTH_SHORT).show();
				return;
			}
			File dir = new File(getActivity().getFilesDir(), "rong_image");
			dir.mkdirs();
			File thumbFile = new File(dir, System.currentTimeMillis() + "_thum.jpg");
			OutputStream out = new FileOutputStream(thumbFile);
			try {
				thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			Uri thumUri = Uri.fromFile(thumbFile);
			ResourceManager.getInstance().put(new Resource(thumUri), thumb);
			sendMessage(ImageMessage.obtain(thumUri, Uri.fromFile(picture)));
		} catch (IOException e) {
			Log.e("ConversationFragment", "cannot read picture", e);
			Toast.makeText(getActivity(), "图片无法打开", Toast.LENGTH_SHORT).show();
		}
	}

	/** The medicine names the app keeps for a message (comma separated), or "". */
	private String keywordsOf(RongIMClient.MessageContent content) {
		String extra = content == null ? null : content.getExtra();
		if (TextUtils.isEmpty(extra) || getActivity() == null) {
			return "";
		}
		try {
			Object json = JSON.parse(extra);
			String uuid = json instanceof JSONObject ? ((JSONObject) json).getString("UUID") : null;
			return TextUtils.isEmpty(uuid) ? "" : getActivity().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getString(uuid, "");
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** The text with each keyword marked; a marked keyword opens the app's medicine list for it. */
	private CharSequence marked(String text, String keywords) {
		SpannableString span = new SpannableString(text);
		for (final String word : keywords.split(",")) {
			if (word.isEmpty()) {
				continue;
			}
			for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + word.length())) {
				span.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						Context ctx = widget.getContext();
						Intent intent = new Intent(ctx, ChatMedicineActivity.class);
						intent.putExtra("name_medicine", word);
						ctx.startActivity(intent);
					}
				}, at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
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
					if (stored.contains(m)) {
						RCloudContext.getInstance().getRongIMClient().setMessageReceivedStatus(m.getMessageId(), m.getReceivedStatus());
					}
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
				String keywords = content instanceof TextMessage ? keywordsOf(content) : "";
				if (keywords.isEmpty()) {
					row.text.setText(describe(content));
					row.text.setMovementMethod(null);
				} else {
					row.text.setText(marked(describe(content), keywords));
					row.text.setMovementMethod(LinkMovementMethod.getInstance());
				}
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
