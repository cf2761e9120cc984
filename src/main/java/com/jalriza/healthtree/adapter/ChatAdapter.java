/*
 * A list adapter for chat messages. Each ChatBean maps to one of six row types: a non-empty doctor
 * id puts it on the left and an empty one on the right, and its class name picks text, voice or,
 * for any other value, image. getView inflates each type's layout once, caches its views in a
 * ViewHolder, and then binds the send time and the head click on every row. Text rows also get
 * their content, and keywords in the text become underlined clickable spans that open a medicine
 * screen. Voice and image rows get only the time and head bindings here.
 */
package com.jalriza.healthtree.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.healthtree.R;
import com.jalriza.healthtree.domain.ChatBean;
import com.jalriza.healthtree.toolbox.ImageUtils;
import com.jalriza.healthtree.toolbox.MethodUtils;
import com.jalriza.healthtree.view.ChatMedicineActivity;
import com.jalriza.healthtree.view.DoctorDetailsActivity;
import com.jalriza.healthtree.widget.CircleImageView;

import io.rong.imkit.utils.RCDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
    private Context mContext;
    private List<ChatBean> mList;
    /**
     * Holds the bean last bound by getView; headImgClick receives the bean as a final parameter,
     * so each listener keeps its own bean.
     */
    private ChatBean chatBean;
    private LayoutInflater mInflater;

    /**
     * Must equal the number of type constants (0 to 5), because the list uses each getItemViewType
     * result as an index below this count.
     */
    private static final int TYPE_COUNT = 6;

    public static final int LEFT_TEXT = 0;
    public static final int LEFT_VOICE = 1;
    public static final int LEFT_IMG = 2;
    public static final int RIGHT_TEXT = 3;
    public static final int RIGHT_VOICE = 4;
    public static final int RIGHT_IMG = 5;

    /**
     * These are compared case-insensitively with ChatBean.getClassname.
     */
    public static final String TEXT = "RC:TxtMsg";
    public static final String VOICE = "RC:VcMsg";
    public static final String IMG = "RC:ImgMsg";

    public ChatAdapter(Context context, List<ChatBean> list) {
        this.mContext = context;
        this.mList = list;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        ChatBean chatBean = mList.get(position);
        if (chatBean == null) {
            throw new IllegalArgumentException("chatBean is null");
        }

        String MsgType = chatBean.getClassname();
        // Null or empty doctor id gives a right row. For example, class name "RC:VcMsg" with
        // doctor id "12" gives LEFT_VOICE (1), and "RC:Unknown" with no doctor id gives RIGHT_IMG
        // (5).
        if (TextUtils.isEmpty(chatBean.getDoctorId())) {
            return TEXT.equalsIgnoreCase(MsgType) ? RIGHT_TEXT : (VOICE.equalsIgnoreCase(MsgType) ? RIGHT_VOICE : RIGHT_IMG);
        } else {
            return TEXT.equalsIgnoreCase(MsgType) ? LEFT_TEXT : VOICE.equalsIgnoreCase(MsgType) ? LEFT_VOICE : LEFT_IMG;

        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is worked out first because a recycled convertView only comes back for the same
        // type, so its tagged holder already has the fields that type needs.
        int itemType = getItemViewType(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (itemType) {
                // 左侧文本
                case LEFT_TEXT:
                    convertView = mInflater.inflate(R.layout.left_text, null);
                    viewHolder.ivHead = (CircleImageView) convertView.findViewById(R.id.iv_head);
                    viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                    viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                    viewHolder.tvHospital = (TextView) convertView.findViewById(R.id.tv_hospital);
                    viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                    break;
                // 左侧语音
                case LEFT_VOICE:
                    convertView = mInflater.inflate(R.layout.left_voice, null);
                    viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                    // Voice and image rows take their head view from tv_user_head and fill only
                    // tvTime and ivHead, plus ivChat for right images; the other holder fields
                    // stay null, which is why content binding below is limited to the two text
                    // types.
                    viewHolder.ivHead = (ImageView) convertView.findViewById(R.id.tv_user_head);
                    break;
                // 左侧图片
                case LEFT_IMG:
                    convertView = mInflater.inflate(R.layout.left_img, null);
                    viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                    viewHolder.ivHead = (ImageView) convertView.findViewById(R.id.tv_user_head);
                    break;
                // 右侧文本
                case RIGHT_TEXT:
                    convertView = mInflater.inflate(R.layout.right_text, null);
                    // Right text rows have no name or hospital views, so those holder fields stay
                    // null for this type.
                    viewHolder.ivHead = (CircleImageView) convertView.findViewById(R.id.iv_head);
                    viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                    viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                    break;
                // 右侧语音
                case RIGHT_VOICE:
                    convertView = mInflater.inflate(R.layout.right_voice, null);
                    viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                    viewHolder.ivHead = (ImageView) convertView.findViewById(R.id.tv_user_head);
                    break;
                // 右侧图片
                case RIGHT_IMG:
                    convertView = mInflater.inflate(R.layout.right_img, null);
                    viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                    viewHolder.ivHead = (ImageView) convertView.findViewById(R.id.tv_user_head);
                    viewHolder.ivChat = (ImageView) convertView.findViewById(R.id.tv_chatimg);
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        chatBean = mList.get(position);

        // getDateTime holds epoch milliseconds as a decimal string; a non-numeric value makes
        // parseLong throw NumberFormatException. Visibility is set on both branches because a
        // recycled row keeps whatever state it had before.
        if (!TextUtils.isEmpty(chatBean.getDateTime())) {
            viewHolder.tvTime.setVisibility(View.VISIBLE);
            String strSetTime = RCDateUtils.getConvastionFromatDate(new Date(Long.parseLong(chatBean.getDateTime())));
            viewHolder.tvTime.setText(strSetTime);
        } else {
            viewHolder.tvTime.setVisibility(View.GONE);
        }
        //头像点击事件
        headImgClick(viewHolder, chatBean);
        switch (itemType) {
            // 左侧文本
            case LEFT_TEXT:
                ImageUtils.loadImage(viewHolder.ivHead, chatBean.getDoctorPortrait(),
                        R.drawable.doctor);
                viewHolder.tvName.setText(MethodUtils.getCutName(chatBean.getDoctorName()));
                viewHolder.tvHospital.setText(chatBean.getHospital());

                // With no keywords, URLs, emails and phone numbers are auto-linked. With keywords,
                // the mask is reset to 0 first so that a recycled view's earlier mask does not
                // linkify this text on top of the keyword spans.
                if (TextUtils.isEmpty(chatBean.getKeyWord())) {
                    viewHolder.tvContent.setAutoLinkMask(Linkify.ALL);
                    viewHolder.tvContent
                            .setText(chatBean.getContent());
                } else {
                    viewHolder.tvContent.setAutoLinkMask(0);
                    changeTextViewMark(viewHolder.tvContent, chatBean.getContent(),
                            chatBean.getKeyWord());
                }
                break;
            case RIGHT_TEXT:
                // Right rows also load getDoctorPortrait, but fall back to the patient drawable.
                ImageUtils.loadImage(viewHolder.ivHead, chatBean.getDoctorPortrait(),
                        R.drawable.patient);

                if (TextUtils.isEmpty(chatBean.getKeyWord())) {
                    viewHolder.tvContent.setAutoLinkMask(Linkify.ALL);
                    viewHolder.tvContent
                            .setText(chatBean.getContent());
                } else {
                    viewHolder.tvContent.setAutoLinkMask(0);
                    changeTextViewMark(viewHolder.tvContent, chatBean.getContent(),
                            chatBean.getKeyWord());

                }
                break;
        }
        return convertView;
    }

    private void headImgClick(ViewHolder viewHolder, final ChatBean chatBean) {
        // The listener is cleared rather than left in place, so a recycled view never opens an
        // earlier doctor's details.
        if (TextUtils.isEmpty(chatBean.getDoctorId())) {
            viewHolder.ivHead.setOnClickListener(null);
            return;
        }
        viewHolder.ivHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent inetnt = new Intent(mContext, DoctorDetailsActivity.class);
                // DoctorDetailsActivity receives the doctor id under the key "docId".
                inetnt.putExtra("docId", chatBean.getDoctorId());
                mContext.startActivity(inetnt);
            }
        });
    }

    private void changeTextViewMark(TextView tv, String strContent,
                                    String strKeyWold) {
        ArrayList<String> keyList = new ArrayList<String>();
        // Keywords are comma separated; for example "ab,abc" becomes ["ab", "abc"], and after
        // sorting it becomes ["abc", "ab"].
        String[] strlist = convertStrToArray(strKeyWold);
        for (int i = 0; i < strlist.length; i++) {
            keyList.add(strlist[i]);
        }
        // Orders keywords by descending length, so longer keywords get their spans before shorter
        // keywords contained in them.
        Collections.sort(keyList, new Comparator<String>() {
            public int compare(String arg0, String arg1) {
                return arg1.length() - arg0.length();
            }
        });
        SpannableString spanttt = new SpannableString(strContent);
        for (int i = 0; i < keyList.size(); i++) {
            // In "abc ab", "abc" gets a span at 0 to 3, and "ab" gets spans at 0 to 2 and at 4 to
            // 6, so the two spans overlap at the start.
            ArrayList<Integer> indexs = this.getIndex(strContent,
                    keyList.get(i));
            for (int j = 0; j < indexs.size(); j++) {

                ClickableSpan clickttt = new TextViewURLSpan(keyList.get(i));
                spanttt.setSpan(clickttt, indexs.get(j),
                        indexs.get(j) + keyList.get(i).length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        tv.setText(spanttt);
        // LinkMovementMethod is what passes touches on the text to each ClickableSpan's onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Each span keeps its keyword and draws it underlined in rong_text_hide; a click opens
     * ChatMedicineActivity with the keyword under the key "name_medicine".
     */
    private class TextViewURLSpan extends ClickableSpan {
        private String clickString;

        public TextViewURLSpan(String clickSpan) {
            clickString = clickSpan;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mContext.getResources().getColor(
                    R.color.rong_text_hide));
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {
            // A transparent highlight stops the tapped span from showing a highlight background.
            avoidHintColor(widget);
            Intent intent = new Intent(mContext, ChatMedicineActivity.class);
            intent.putExtra("name_medicine", clickString);
            mContext.startActivity(intent);

        }
    }

    private void avoidHintColor(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
        }
    }

    public static String[] convertStrToArray(String str) {
        // split drops trailing empty strings but keeps inner ones, so "a,,b" gives ["a", "", "b"];
        // getIndex returns no matches for the empty entry.
        return str.split(",");
    }

    /**
     * Returns the start offset of each non-overlapping match, moving past every match before
     * searching again. For example, "aa" in "aaaa" gives [0, 2], because after the match at 0 the
     * search resumes at 2.
     */
    private ArrayList<Integer> getIndex(String text, String keyword) {
        ArrayList<Integer> index = new ArrayList<Integer>();
        // 空关键字会导致死循环
        if (keyword.length() == 0) {
            return index;
        }
        int i = 0;
        while (i != -1) {
            i = text.indexOf(keyword, i);
            if ((i != -1) && (i < text.length())) {
                index.add(i);
                i += keyword.length();
            }
        }
        return index;
    }

    static class ViewHolder {
        public CircleImageView ivLeftHead;
        public ImageView ivHead;
        public TextView tvTime;
        public TextView tvName;
        public TextView tvHospital;
        public TextView tvContent;
        public ImageView ivChat;
    }

}
