package com.jalriza.healthtree.data;

/**
 * One chat message as DbManage keeps it in the t_message table (see AppSQLiteOpenHelper). msgType
 * is stored in the type column ("0" plain text, "1" status message) and msgContent in the content
 * column; every other property has a column of its own name.
 */
public class CMessage {

	private String id;
	private String msgType;
	private String msgContent;
	private String senderId;
	private String senderName;
	private String senderPortrait;
	private String recevierId;
	private String recevierName;
	private String recevierPortrait;
	private String sendTime;
	private String beenread;
	private String attachInfo;
	private String telereferenceId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderPortrait() {
		return senderPortrait;
	}

	public void setSenderPortrait(String senderPortrait) {
		this.senderPortrait = senderPortrait;
	}

	public String getRecevierId() {
		return recevierId;
	}

	public void setRecevierId(String recevierId) {
		this.recevierId = recevierId;
	}

	public String getRecevierName() {
		return recevierName;
	}

	public void setRecevierName(String recevierName) {
		this.recevierName = recevierName;
	}

	public String getRecevierPortrait() {
		return recevierPortrait;
	}

	public void setRecevierPortrait(String recevierPortrait) {
		this.recevierPortrait = recevierPortrait;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getBeenread() {
		return beenread;
	}

	public void setBeenread(String beenread) {
		this.beenread = beenread;
	}

	public String getAttachInfo() {
		return attachInfo;
	}

	public void setAttachInfo(String attachInfo) {
		this.attachInfo = attachInfo;
	}

	public String getTelereferenceId() {
		return telereferenceId;
	}

	public void setTelereferenceId(String telereferenceId) {
		this.telereferenceId = telereferenceId;
	}

	/**
	 * Hashes only id, matching equals.
	 */
	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	/**
	 * Equality is by id alone, so DbManage.addMessages can drop messages already stored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CMessage other = (CMessage) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}
}
