/*
 * Sets up the UMeng social share board for an Activity and sends content through it. Each
 * initShared variant ends in one routine that removes TENCENT, QQ and QZONE from the board,
 * installs an optional board listener, and registers WEIXIN, WEIXIN_CIRCLE and SINA through
 * addToShared. addToShared builds each platform's handler and content object and passes the
 * content to setShareContent, which hands it to mController. After setup, openShare shows the
 * board and performShare posts straight to one platform. All methods share the one mController and
 * the Activity given to the constructor, and every exception is printed and swallowed.
 */
package com.jalriza.healthtree.toolbox;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareUtils {
	
	public static final String q_appId = "YOUR_QQ_APP_ID";
	public static final String q_appSecret = "YOUR_QQ_APP_SECRET";
	
	public static final String wx_appId = "YOUR_WX_APP_ID";
	public static final String wx_appSecret = "YOUR_WX_APP_SECRET";
	
	public static final String sina_appId = "YOUR_SINA_APP_ID";
	public static final String sina_appSecret = "YOUR_SINA_APP_SECRET";

	Activity activity = null;
	public ShareUtils(Activity activity) {
		this.activity = activity;
	}
	/**
	 * Created once per instance when the object is built. Every configuration, content and share
	 * call in this class goes through this service.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	public void initShared(String title,String context,String url,int resId){
		initShared(title, context, url, resId, null);
	}
	/**
	 * The drawable resource id is wrapped in a UMImage for the given activity before the shared
	 * path runs.
	 */
	public void initShared(String title,String context,String url,int resId,SocializeListeners.UMShareBoardListener listener){
		UMImage mUMImgBitmap = new UMImage(activity, resId);
		initShared(title, context, url, mUMImgBitmap, listener);
	}
	
	/**
	 * SINA gets title plus url as its body, so the link appears in the post text and the context
	 * argument is not used there. For example, title "Tips" and url "u" give the body "Tipsu",
	 * with no separator.
	 */
	public void initShared(String title,String context,String url,UMImage image,SocializeListeners.UMShareBoardListener listener){
		try {
			// The removal runs before any platform is added, so these three stay off the board
			// even though addToShared can build QQ and QZONE content.
			mController.getConfig().removePlatform(
					SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ,
					SHARE_MEDIA.QZONE);
			// With a null listener, any board listener set by an earlier call stays in place.
			if(listener != null){
				mController.setShareBoardListener(listener);
			}
			
			addToShared(SHARE_MEDIA.WEIXIN,true, title,context, url, image);
			addToShared(SHARE_MEDIA.WEIXIN_CIRCLE,true, title,context, url, image);
			addToShared(SHARE_MEDIA.SINA,true, title,title + url, url, image);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same setup as initShared, but WEIXIN_CIRCLE and SINA join title and context with a comma.
	 * For example, title "A" and context "B" give "A,B" as the circle title and text, and "A,B"
	 * followed directly by the url as the SINA body.
	 */
	public void initSharedDoctorDetails(String title,String context,String url,UMImage image,SocializeListeners.UMShareBoardListener listener){
		try {
			mController.getConfig().removePlatform(
					SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ,
					SHARE_MEDIA.QZONE);
			if(listener != null){
				mController.setShareBoardListener(listener);
			}
			
			addToShared(SHARE_MEDIA.WEIXIN,true, title,context, url, image);
			addToShared(SHARE_MEDIA.WEIXIN_CIRCLE,true, title+","+context,title+","+context, url, image);
			addToShared(SHARE_MEDIA.SINA,true, title+","+context,title+","+context+url, url, image);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加媒体到societySDK中
	 * @param flag
	 * @param isAddShareContent
	 * @param title
	 * @param context
	 * @param url
	 * @param image
	 */
	public void addToShared(SHARE_MEDIA flag,boolean isAddShareContent,String title,String context,String url,UMImage image){
		// Each flag matches at most one branch. For a flag with no branch, content stays null, so
		// nothing is registered and no content is set.
		BaseShareContent content = null;
		try {
			// 添加微信平台
			if(SHARE_MEDIA.WEIXIN.equals(flag)){
				UMWXHandler wxHandler = new UMWXHandler(activity, wx_appId,wx_appSecret);
				// The handler must be added to the SDK before its platform can be used from the
				// board or from postShare.
				wxHandler.addToSocialSDK();
				content = new WeiXinShareContent();
			}
			
			if(SHARE_MEDIA.WEIXIN_CIRCLE.equals(flag)){
				UMWXHandler wxCircleHandler = new UMWXHandler(activity, wx_appId,wx_appSecret);
				// setToCircle(true) makes this handler the WEIXIN_CIRCLE one, apart from the plain
				// WEIXIN handler built with the same credentials.
				wxCircleHandler.setToCircle(true);
				wxCircleHandler.addToSocialSDK();
				content = new CircleShareContent();
			}

			if(SHARE_MEDIA.QQ.equals(flag)){
				// 添加QQ支持
				UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity,q_appId,q_appSecret);
				qqSsoHandler.addToSocialSDK(); 
				content = new QQShareContent();
			}
			if(SHARE_MEDIA.QZONE.equals(flag)){
				// 添加qq空间平台
				QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, q_appId, q_appSecret);
				qZoneSsoHandler.addToSocialSDK();
				content = new QZoneShareContent();
			}
			
			if(SHARE_MEDIA.SINA.equals(flag)){
				// 添加新浪微博平台
				SinaSsoHandler sinaHandler = new SinaSsoHandler();
				sinaHandler.addToSocialSDK();
				content = new SinaShareContent();
			}
			
			// When isAddShareContent is false, only the handler is registered and the platform
			// keeps whatever content it already had.
			if(content != null && isAddShareContent){
				setShareContent(content,title, context, url, image);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null title or context leaves that field unset, and a null or empty url skips both link
	 * fields. Otherwise the same url is used as target and app website. A null content object does
	 * nothing.
	 */
	public void setShareContent(BaseShareContent content,String title,String context,String url,UMImage image){
		if(content != null){
			if(title != null){content.setTitle(title);}
			if(context != null){content.setShareContent(context);}
			
			if(url != null && !"".equals(url)){
				content.setTargetUrl(url);
				content.setAppWebSite(url);
			}
			
			if(image != null)content.setShareImage(image);
			// Called once for each platform's content object.
			mController.setShareMedia(content);
		}
	}
	public void openShare(){
		try {
			// onComplete only logs the result code and the entity, and onStart does nothing, so
			// callers get no result back from this method.
			mController.openShare(activity, new SocializeListeners.SnsPostListener() {

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,
						SocializeEntity entity) {
					Log.i("my", "code : " + eCode + "\n" + entity.toString());
				}

				@Override
				public void onStart() {
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 分享到指定分享平台
	 * @param flag
	 */
	public void performShare(SHARE_MEDIA flag){
		// Needs the platform's handler and content from an earlier addToShared call. The callback
		// only logs the platform name.
		try {
			mController.postShare(activity, flag, new SocializeListeners.SnsPostListener() {

				@Override
				public void onStart() {

				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,
						SocializeEntity entity) {
					String showText = platform.toString();
					Log.e("my", "分享结果：" + showText);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exposes the shared service so callers can configure it beyond what this class sets.
	 */
	public UMSocialService getmController() {
		return mController;
	}

	
}
