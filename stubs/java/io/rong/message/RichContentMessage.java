/*
 * Stand-in for the Rong IM image-and-text message ("RC:ImgTextMsg"): title, text and an image
 * address.
 */
package io.rong.message;

import com.alibaba.fastjson.JSONObject;

import io.rong.imlib.RongIMClient;

public class RichContentMessage extends RongIMClient.MessageContent {

	private String title;
	private String content;
	private String imageUrl;

	public RichContentMessage() {
	}

	public RichContentMessage(String title, String content, String imageUrl) {
		this.title = title;
		this.content = content;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * The message as JSON {title, content, imageUri}: the form in which the chat history gives
	 * these messages back (OnlineChatActivity.getMessage reads it from "content").
	 */
	@Override
	public String getPushContent() {
		JSONObject json = new JSONObject();
		json.put("title", title);
		json.put("content", content);
		json.put("imageUri", imageUrl);
		return json.toJSONString();
	}

	@Override
	public String getObjectName() {
		return "RC:ImgTextMsg";
	}
}
