/*
 * Reads and writes chat messages in the t_message table through AppSQLiteOpenHelper. Each reader
 * builds a select statement and hands it to query, which maps every row to a CMessage, newest
 * sendTime first. getMsgsByWhereParams turns a column-to-value map into a where clause joined by
 * and or by or. addMessages first asks query which ids already exist, drops those messages and
 * inserts the rest in one transaction.
 */
package com.jalriza.healthtree.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbManage {
	public AppSQLiteOpenHelper helper=null;
	private String T_NAME=AppSQLiteOpenHelper.T_NAME;
	public DbManage(Context context) {
		helper=new AppSQLiteOpenHelper(context);
	}

	public List<CMessage> getUserAllMsgs(String userid) {
		HashMap<String, String> map = new HashMap<String/* columnName */, String/* value */>();
		// Two keys with isAnd false give messages where the user is receiver or sender. For u1 the
		// clause is where recevierId='u1' or senderId='u1', newest first.
		map.put("recevierId", userid);
		map.put("senderId", userid);
		// 查询条件
		return getMsgsByWhereParams(map, false);
	}
	//获取提单内的所有消息
	public List<CMessage> getTelereferenceMsgs(String telereferenceId) {
		HashMap<String, String> map = new HashMap<String/* columnName */, String/* value */>();
		map.put("telereferenceId", telereferenceId);
		// 查询条件
		return getMsgsByWhereParams(map, false);
	}
	/**
	 * 获取指定提单消息。包含消息（0） 和状态消息（1）
	 * @param onlyText 为true表示只有纯文本消息，false表示包含纯文本信息和状态信息
	 */
	public List<CMessage> getTelereferenceMsgs(String telereferenceId,boolean onlyText) {
		HashMap<String, String> map = new HashMap<String/* columnName */, String/* value */>();
		map.put("telereferenceId", telereferenceId);
		if(onlyText){//过滤出纯文本信息
			// With isAnd true, this narrows the result to rows that match both the id and type
			// '0'. Without onlyText, only the id condition remains.
			map.put("type","0");
		}
		// 查询条件
		return getMsgsByWhereParams(map, true);
	}
	
	/**
	 * 以指定条件查询消息
	 * @param isAnd 条件是否都满足
	 */
	public List<CMessage> getMsgsByWhereParams(HashMap<String, String> map,boolean isAnd){
		String sql = "select * from " + T_NAME ;
		// A null or empty map falls back to getAllMSG. DatabaseUtils.sqlEscapeString quotes each
		// value by wrapping it in single quotes and doubling inner quotes. A null value becomes
		// key=null, which SQL never matches. HashMap iteration order decides the order of the
		// conditions.
		if (null != map && map.size() > 0) {
			StringBuilder sb = new StringBuilder(sql);
			sb.append(" where ");
			Iterator<Map.Entry<String, String>> ite = map.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, String> entry = ite.next();
				String value = entry.getValue();
				sb.append(entry.getKey()).append("=")
						.append(value == null ? "null" : DatabaseUtils.sqlEscapeString(value));
				if (ite.hasNext()) {
					if(isAnd){
						sb.append(" and ");
					}else{
						sb.append(" or ");
					}
					
				}
			}
			sb.append("  order by sendTime desc");
			return query(sb.toString());
		} else {
			return getAllMSG();
		}
	}
	
	public List<CMessage> query(String sql) {
		List<CMessage> list = new ArrayList<CMessage>();
		Cursor cursor = null;
		try {
			// Never returns null. A row that fails to map is skipped, a failure while opening or
			// reading stops early with the rows read so far, and the cursor is closed in every
			// case.
			SQLiteDatabase db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			CMessage user = null;
			while (cursor.moveToNext()) {
				try {
					user = new CMessage();
					user.setAttachInfo(cursor.getString(cursor.getColumnIndex("attachInfo")));
					user.setBeenread(cursor.getString(cursor.getColumnIndex("beenread")));
					user.setId(cursor.getString(cursor.getColumnIndex("id")));
					user.setMsgContent(cursor.getString(cursor.getColumnIndex("content")));
					user.setMsgType(cursor.getString(cursor.getColumnIndex("type")));
					user.setRecevierId(cursor.getString(cursor.getColumnIndex("recevierId")));
					user.setRecevierName(cursor.getString(cursor.getColumnIndex("recevierName")));
					user.setRecevierPortrait(cursor.getString(cursor.getColumnIndex("recevierPortrait")));
					user.setSenderId(cursor.getString(cursor.getColumnIndex("senderId")));
					user.setSenderName(cursor.getString(cursor.getColumnIndex("senderName")));
					user.setSendTime(cursor.getString(cursor.getColumnIndex("sendTime")));
					user.setTelereferenceId(cursor.getString(cursor.getColumnIndex("telereferenceId")));
					
					user.setSenderPortrait(cursor.getString(cursor.getColumnIndex("senderPortrait")));
					list.add(user);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor)
				cursor.close();
			cursor = null;
		}
		return list;
	}
	public List<CMessage> getAllMSG() {
		String sql = "select * from " + T_NAME+" order by sendTime desc";
		return query(sql);
	}

	public boolean addMessage(CMessage message) {		
		// Wraps the message in a fresh list so addMessages can remove from it without touching the
		// caller's data.
		List<CMessage> messages=new ArrayList<CMessage>();
		messages.add(message);
		return addMessages(messages);
	}
	
	/**
	 * 增加消息，如果已经存在，则不进行保存
	 */
	public boolean addMessages(List<CMessage> messages) {
		// Null or empty input returns false with no database work.
		if(messages==null||messages.size()==0){
			return false;
		}
         //先以id过滤消息
		StringBuilder sb=new StringBuilder("select * from "+T_NAME);
		sb.append(" where id in (");
		for(int i=0;i<messages.size();i++){
			CMessage message=messages.get(i);
			String id = message.getId();
			sb.append(id == null ? "null" : DatabaseUtils.sqlEscapeString(id));
			if(i!=messages.size()-1){
				sb.append(",");
			}			
		}
		sb.append(")");
		List<CMessage> rep=query(sb.toString());
		// removeAll relies on CMessage.equals and changes the caller's list. If all messages
		// matched, true is returned without opening a writable database.
		if(!rep.isEmpty()){
			//需过滤掉重复消息		
			messages.removeAll(rep);
		}
		if(messages.size()<=0){
			return true;
		}
		
		SQLiteDatabase db = helper.getWritableDatabase();	
		boolean result=true;
		// A failed insert is only logged, so the transaction is still marked successful and the
		// other rows commit. result becomes false only when something outside the per-message try
		// throws. The database is closed afterwards.
		db.beginTransaction();
		try {			
			for (CMessage message : messages) {
				try {	
					ContentValues contentValues=new ContentValues();
					contentValues.put("attachInfo",message.getAttachInfo());
					contentValues.put("beenread",message.getBeenread());
					contentValues.put("id",message.getId());
					contentValues.put("content",message.getMsgContent());
					contentValues.put("recevierId",message.getRecevierId());
					contentValues.put("recevierName",message.getRecevierName());
					contentValues.put("recevierPortrait",message.getRecevierPortrait());
					contentValues.put("senderId",message.getSenderId());
					contentValues.put("senderName",message.getSenderName());
					contentValues.put("sendTime",message.getSendTime());
					contentValues.put("telereferenceId",message.getTelereferenceId());
					contentValues.put("type",message.getMsgType());
					contentValues.put("senderPortrait",message.getSenderPortrait());					
					db.insert(T_NAME,null, contentValues);				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		} finally{
			db.endTransaction();
			db.close();
		}
	
		return result;
	}

}
