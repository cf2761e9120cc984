/*
 * Central configuration for the app: server base addresses, the request and page URLs built from
 * them, request codes, parameter keys and status codes, plus lookup tables filled once in a static
 * initializer. Most URLs are formed by joining BASE_URL or BASE_URL1 with a path. The final String
 * fields whose initializer is a constant expression are compile-time constants, and Java copies
 * their values into every class that reads them, so a change here takes effect only once those
 * readers are recompiled. Many URLs carry %s or %d slots in java.util.Formatter syntax, filled in
 * left-to-right order. All state is static and shared by the whole process.
 */
package com.jalriza.healthtree;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Every member is static, so nothing here depends on an instance being created.
 */
public class ConstantsValue {

    /**
     * Because these flags are compile-time constants, a branch guarded by if (DEBUG) can be
     * dropped by the compiler, and changing either flag only affects reader classes once they are
     * recompiled.
     */
    public static final boolean DEBUG = false;

    /**
     * This literal uses http on the same host as BASE_URL but is not built from BASE_URL, so
     * changing BASE_URL leaves it untouched.
     */
    public static final String PATIENT_INFO="http://api.health-portal.example/healthtree-patient/resource/html/timeline.htm";

    public static final String app_key="YOUR_RONG_APP_KEY";

    /** 加密KEY */
    public final static String SHS_PRIVATE_KEY = "YOUR_PRIVATE_KEY";
    public static final String ENCRYPTED_KEY = "YOUR_ENCRYPTED_KEY";
    public static final String App_Secret="YOUR_APP_SECRET";

    public static final String CHANNEL_ID="nduo";

    public static final boolean DEVELOP=true;
    /** api接口地址 */
    public static final String BASE_URL = "https://api.health-portal.example";
    /** 药品 api接口地址 */
    public static final String BASE_URL1 = "http://api.drug-info.example:8081";

    /**
     * Like PATIENT_INFO, this is a standalone http literal and does not follow changes to
     * BASE_URL.
     */
    public static final String IMG_URL="http://api.health-portal.example/healthtree-patient/resource/showImg.json";

    /**
     * This is mutable process-wide state. It reads 0 until some code assigns it, and as a plain
     * non-volatile long it gives no cross-thread visibility or atomicity guarantee under the Java
     * memory model.
     */
    public static long lastRequestDatumTime;

    /**
     * 获取用户信息
     */
    public static String USER_INFO = BASE_URL + "/healthtree-patient/patient/get.json";

    /**
     * 绑定医生
     */
    public static final String REQUEST_BIND = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/bind.json";

    /**
     * 获取验证码
     */
    public static final String REQUEST_VERI_CODE_FOR_BIND = BASE_URL
            + "/healthtree-patient/patient/bind/%s.json";

    /**
     * 下载apk
     */
    public final static String APP_UPDATE_DOWNLOAD_URL = ConstantsValue.BASE_URL
            + "/healthtree-patient/upgrade/v/%s.html";

    /**
     * 检测升级接口
     */
    public final static String APP_UPDATE_INFO = ConstantsValue.BASE_URL
            + "/healthtree-patient/upgrade/newest.json";

    /**
     * 验证码
     */
    public final static String REQUEST_VERI_CODE_FOR_REGISTER = BASE_URL
            + "/healthtree-patient/passport/register/%s.json";

    /**
     * 语音验证码
     */
    public final static String REQUEST_VOICE_CODE_FOR_REGISTER = BASE_URL
            + "/healthtree-patient/passport/register/voice/%s.json";

    /**
     * 注册验证
     */
    public final static String REGISTER_URL = BASE_URL
            + "/healthtree-patient/passport/register/v2/auth.json";

    /**
     * 登录
     */
    public final static String LOG_IN_URL = BASE_URL
            + "/healthtree-patient/passport/login.json";

    /**
     * The host is written out here instead of using BASE_URL, so this login address stays fixed if
     * BASE_URL is changed.
     */
    public final static String LOG_IN_YKH = "https://api.health-portal.example"
            + "/healthtree-patient/passport/loginByYKH.json";

    /**
     * 修改密码
     */
    public final static String CHANGE_PASSWORD_URL = BASE_URL
            + "/healthtree-patient/patient/update.json";

    /**
     * 忘记密码
     */
    public final static String RESET_PASSWORD_URL = BASE_URL
            + "/healthtree-patient/passport/reset.json";

    /**
     * Ends at "/reset" with no id or ".json" suffix, so it only forms a full request once a path
     * tail is appended. URL_JSON_SUF holds that ".json" suffix. The voice-code variant for the
     * same flow is REQUEST_VOICE_CODE_FOR_FORGET.
     */
    public final static String REQUEST_VERI_CODE_FOR_RESET_PASSWORD_URI_PRE = BASE_URL
            + "/healthtree-patient/passport/reset";

    /**
     * 退出
     */
    public final static String LOG_OUT = BASE_URL
            + "/healthtree-patient/passport/logout.json";

    /**
     * 设置推送ID接口
     */
    public final static String SET_PUSH_ID_URL = BASE_URL
            + "/healthtree-patient/telereference/get/client.json";

    /**
     * 关注的医生列表获取接口
     */
    public final static String MY_DOC_URL_PRE = BASE_URL
            + "/healthtree-patient/doctor/patient/get/doctors";

    /**
     * 搜索的医生列表接口
     */
    public final static String SEARCH_DOC_URL_PRE = BASE_URL
            + "/healthtree-patient/doctor/search/list";

    /**
     * 搜索的医生列表接口
     */

    public final static String SEARCH_DOC_URL_V2 = BASE_URL
            + "/healthtree-patient/doctor/search/list/V2/%s/%s.json";

    /**
     * 搜索的医生列表接口
     */
    public final static String SEARCH_DOC_URL_V3 = BASE_URL
            + "/healthtree-patient/doctorSearch/list/%s/%s.json";

    /**
     * 获取可加入的医生列表
     */
    public final static String ADD_ABLE_DOC_URL_PRE = BASE_URL
            + "/healthtree-patient/doctor/get/list/addible";

    /**
     * 关注医生的时候获取邀请码
     */
    public static final String ADD_DOCTOR_VERI_QUESTION_CORRECT_URL = BASE_URL
            + "/healthtree-patient/question/getvalid.json";

    /**
     * 加入某个医生
     */
    public final static String ADD_DOCTOR_URL = BASE_URL
            + "/healthtree-patient/doctor/patient/build/relationship.json";

    /**
     * 解除关注医生
     */
    public final static String UNFOLLOW_DOCTOR_URL_PRE = BASE_URL
            + "/healthtree-patient/doctor/patient/relieve";

    /**
     * 获取医生详情(带登录)
     */
    public final static String GET_DOCTOR_DETAILS = BASE_URL
            + "/healthtree-patient/doctor/info/%s.json";

    /**
     * 获取医生详情(不带登录)
     */
    public final static String GET_DOCTOR_DETAILS_WITHOUT_LOG_IN = BASE_URL
            + "/healthtree-patient/doctor/infoWithKey/%s.json";

    /**
     * 获取在线咨询列表接口
     */
    public final static String ONLINE_CON_LIST_URL_PRE = BASE_URL
            + "/healthtree-patient/telereference/get/list";

    /**
     * 获取在线咨询详情接口
     */
    public final static String ONLINE_CON_DETAILS_URL = BASE_URL
            + "/healthtree-patient";

    /**
     * This is another bare prefix without ".json". Note that ONLINE_CON_DETAILS_URL and
     * OUTPATIENT_CON_DETAILS_URL_PRE above are both exactly BASE_URL + "/healthtree-patient".
     */
    public final static String TEL_CON_DETAILS_URL_PRE = BASE_URL
            + "/healthtree-patient/get/detail";

    /**
     * 获取面诊列表接口
     */
    public final static String OUTPATIENT_CON_LIST_URL_PRE = BASE_URL
            + "/healthtree-patient/appointment/diagnosis/get/list";

    /**
     * 获取面诊详情接口
     */
    public final static String OUTPATIENT_CON_DETAILS_URL_PRE = BASE_URL
            + "/healthtree-patient";

    /**
     * 面诊启用/取消
     */
    public final static String ORDER_CHANGE_STATUS = BASE_URL
            + "/healthtree-patient/appointment/diagnosis/status/change/%s/%s.json";

    /**
     * 获取图片列表
     */
    public final static String GET_RONG_PIC_LIST = BASE_URL
            + "/healthtree-patient/chat/imageList.json";
    /**
     * 上传聊天内容
     */
    public final static String Get_Rong_Upload_Message = BASE_URL
            + "/healthtree-patient/chat/saveChat.json";

    /**
     * 拉取聊天记录
     */
    public final static String Get_Rong_History = BASE_URL
            + "/healthtree-patient/chat/getMessageHistory/%s.json?pageNum=%s&pageSize=%s";

    /**
     * 上传聊天内容---群聊
     */
    public final static String Get_Rong_Group_Upload_Message = BASE_URL
            + "/healthtree-patient/problem/saveChat.json";
    /**
     * 获取融云token
     */
    public final static String Get_Rong_Token = BASE_URL
            + "/healthtree-patient/chat/token.json?id=%s";

    /**
     * Takes two %s slots in order. For example, String.format(Get_MyQuiz, 1, 20) yields BASE_URL +
     * "/healthtree-patient/problem/get/list/1/20.json".
     */
    public final static String Get_MyQuiz = BASE_URL
            + "/healthtree-patient/problem/get/list/%s/%s.json";

    /**
     * 删除我的问题列表
     */
    public final static String Del_MyQuiz = BASE_URL
            + "/healthtree-patient/del/problem.json";

    /**
     * 是否有重复问题
     */
    public final static String IS_Exist = BASE_URL + "/healthtree-patient/problem/isProblemExist.json";

    /**
     * 获取题目
     */
    public final static String GET_FreeTitle = BASE_URL + "/healthtree-patient/problem/copywriter.json";

    /**
     * 获取科室
     */

    public final static String GET_KeS = BASE_URL
            + "/healthtree-patient/department/rootdepartments.json";

    /**
     * 主页面的疾病列表
     */
    public final static String GET_INFO_SICK = BASE_URL
            + "/healthtree-patient/problem/get/list/quality/%s/%s.json";

    /**
     * Both count endpoints exist, one under chat for one-to-one messages and one under problem,
     * matching the saveChat pair Get_Rong_Upload_Message and Get_Rong_Group_Upload_Message.
     */
    public final static String Get_ChatInfo = BASE_URL
            + "/healthtree-patient/chat/getMsgCount.json";

    public final static String Get_Group_ChatInfo = BASE_URL
            + "/healthtree-patient/problem/get/count.json";

    /**
     * 登陆或注册验证码
     */
    public final static String GET_VERI_CODE_WHEN_FAST_LOG_IN = BASE_URL
            + "/healthtree-patient/passport/dynamic/%s.json";

    /**
     * 语音登陆或注册验证码
     */
    public final static String REQUEST_VOICE_CODE_FOR_LOGIN = BASE_URL
            + "/healthtree-patient/passport/voice/%s.json";

    /**
     * 找回密码
     */
    public final static String REQUEST_VOICE_CODE_FOR_FORGET = BASE_URL
            + "/healthtree-patient/passport/reset/voice/%s.json";

    /**
     * 绑定手机
     */
    public final static String REQUEST_VOICE_CODE_FOR_BING_MOBILE = BASE_URL
            + "/healthtree-patient/passport/bindMobile/voice/%s.json";

    /**
     * 用验证码进行快速登陆
     */
    public final static String FAST_LOG_IN_BY_PHONE_AND_VERI_CODE = BASE_URL
            + "/healthtree-patient/passport/dynamic/login.json";

    /**
     * This address and WEIXIN_PERFECT_INFO_MSG form a verify/mobile pair under passport/wechat,
     * following the same shape as the QQ_BIND_MOBILE_* pair under passport/tencent.
     */
    public final static String WEIXIN_PERFECT_INFO = BASE_URL
            + "/healthtree-patient/passport/wechat/verify.json";

    public final static String WEIXIN_PERFECT_INFO_MSG = BASE_URL
            + "/healthtree-patient/passport/wechat/mobile.json";

    /**
     * 微信登陆
     */
    public final static String WeiXinLogin = BASE_URL
            + "/healthtree-patient/passport/wechat/login.json";

    /**
     * QQ登录
     */
    public final static String QQ_LOGIN = BASE_URL
            + "/healthtree-patient/passport/tencent/login.json";

    /**
     * QQ登陆验证码登陆
     */
    public final static String QQ_BIND_MOBILE_CHECK_VERI_CODE = BASE_URL
            + "/healthtree-patient/passport/tencent/verify.json";

    /**
     * Sends to ".../tencent/mobile.json", while QQ_BIND_MOBILE_CHECK_VERI_CODE checks at
     * ".../tencent/verify.json".
     */
    public final static String QQ_BIND_MOBILE_GET_VERI_CODE = BASE_URL
            + "/healthtree-patient/passport/tencent/mobile.json";

    /**
     * 首次启动获取广告图片等相关信息
     */
    public final static String WELCOME_UPDA = BASE_URL
            + "/healthtree-patient/passport/start/page.json";

    /**
     * 分享App到患者
     */
    public final static String SHARE_APK_TO_PATIENT = BASE_URL
            + "/healthtree-patient/resource/shsapp2/downapp/h5/patient.htm";

    /**
     * 分享App到患者
     */
    public final static String SHARE_APK_TO_PATIENT_V3 = BASE_URL
            + "/healthtree-patient/resource/shsapp2/downapp/h5/patient.htm";

    /**
     * Has no slots; the batch of ids must travel in the request body or query rather than the
     * path.
     */
    public final static String GET_DOCTOR_USERINFO = BASE_URL
            + "/healthtree-patient/chat/batch/getuserinfo.json";

    /**
     * 获取分享信息
     */
    public final static String GET_SHARE_ARTILR_INFO = BASE_URL
            + "/healthtree-patient/advert/share.json";

    /**
     * Both this and GET_DEPARTMENTS take two %s path segments under doctorSearch, just as
     * GET_ALL_AREA and SEARCH_DOC_URL_V3 do.
     */
    public final static String GET_HOSPITALS = BASE_URL
            + "/healthtree-patient/doctorSearch/findHos/%s/%s.json";

    public final static String GET_DEPARTMENTS = BASE_URL
            + "/healthtree-patient/doctorSearch/findDep/%s/%s.json";

    /**
     * 名医汇医院列表(页码, 每页条数)
     */
    public final static String GET_HOSPITAL_LIST = BASE_URL
            + "/healthtree-patient/famousDoctor/hospital/list/%s/%s.json";

    /**
     * 名医汇科室列表(参数 hospitalId, 空为全部医院)
     */
    public final static String GET_DEPARTMENTS_LIST = BASE_URL
            + "/healthtree-patient/famousDoctor/department/list.json";

    /**
     * 名医列表(页码, 每页条数)
     */
    public final static String GET_FAMOUS_DOCTOR_LIST = BASE_URL
            + "/healthtree-patient/famousDoctor/list/%s/%s.json";

    /**
     * 名医详情h5(医生id)
     */
    public final static String FAMOUS_DOCTOR_DETAIL = BASE_URL
            + "/healthtree-patient/resource/shsapp2/famousDoctorDetail.htm?doctorId=%s";

    /**
     * The doctor QR endpoint has no slots, whereas PARSE_DOCTOR_DID takes the value to decrypt as
     * its single %s path segment.
     */
    public final static String GET_DOCTOR_ID = BASE_URL
            + "/healthtree-patient/doctor/getDoctorQrcode.json";

    public final static String PARSE_DOCTOR_DID = BASE_URL
            + "/healthtree-patient/resource/decryptNoErrCode/%s.json";

    /**
     * 发送请求给医生
     */
    public final static String SEND_REQ_TO_DOC_FOR_FOLLOW = BASE_URL
            + "/healthtree-patient/patient/apply/insert.json";

    /**
     * This is a separate v3 path next to SEND_REQ_TO_DOC_FOR_FOLLOW. The two are distinct strings,
     * so switching between them is a change of endpoint, not of parameters.
     */
    public final static String SEND_REQ_TO_DOC_FOR_FOLLOW_V3 = BASE_URL
            + "/healthtree-patient/patient/apply/v3/insert.json";

    /**
     * Takes two %s slots at the end of the path, after "get/all".
     */
    public final static String GET_NEW_ADDED_DOCTOR = BASE_URL
            + "/healthtree-patient/patient/apply/get/all/%s/%s.json";

    /**
     * 同意加号
     */
    public final static String AGREE_PLUS_SIGN = BASE_URL
            + "/healthtree-patient/appointdiagnosisV3/appointFree/confirm/%s.json";
    /**
     * 拒绝加号
     */
    public final static String REFUSE_PLUS_SIGN = BASE_URL
            + "/healthtree-patient/appointdiagnosisV3/appointFree/refuse/%s.json";
    /**
     * 获取面诊加号详情
     */
    public final static String GET_APPOINT_DIAGNOSIS_INFO_URL = BASE_URL
            + "/healthtree-patient/appointdiagnosisV3/appointFree/info/%s.json";

    /**
     * 添加体征
     */
    public final static String ADD_SIGN = BASE_URL
            + "/healthtree-patient/signs/addSigns/%s.json";
    /**
     * 体重记录
     */
    public final static String ADD_WEIGHT = BASE_URL
            + "/healthtree-patient/signs/addWeight.json";

    /**
     * 获取体征列表
     */
    public final static String GET_SIGN_LIST = BASE_URL
            + "/healthtree-patient/signs/data/%s/%s/%s/%s.json";
    /**更新推送状态*/

    public final static String MSG_UPDATE = BASE_URL
            + "/healthtree-patient/telereference/updatemsg/%s.json";

    /**
     * Takes two %s slots, in the same layout as the other paged list URLs in this class.
     */
    public final static String GET_Bill = BASE_URL
            + "/healthtree-patient/patient/get/list/order/%s/%s.json";

    /**
     * Has no slots, so it returns one fixed list.
     */
    public final static String GET_Broadcast = BASE_URL
            + "/healthtree-patient/advert/getList.json";

    /**
     * This is a different upload path from UPLOAD_IMAGE ("resource/upload/image.json" versus
     * "resource/uploadimg.json"). The two are not interchangeable strings.
     */
    public final static String NEW_UPLOAD_IMAGE = BASE_URL
            + "/healthtree-patient/resource/upload/image.json";


    /**
     * Uses %d, so java.util.Formatter accepts only integral arguments here. Passing a String such
     * as "1" throws IllegalFormatConversionException.
     */
    public final static String GET_CHAT_DETAIL = BASE_URL
            + "/healthtree-patient/problem/get/info/quality/%d/%d.json";

    /**
     * Mixes slot types: the first takes any value, the last two need integral arguments. For
     * example, String.format(GET_DOCTOR_CONSULT_RECORD, "d1", 1, 20) ends with
     * "/list/d1/1/20.json".
     */
    public final static String GET_DOCTOR_CONSULT_RECORD = BASE_URL
            + "/healthtree-patient/doctor/advisory/list/%s/%d/%d.json";

    public final static String UPLOAD_IMAGE = BASE_URL
            + "/healthtree-patient/resource/uploadimg.json";



    /**
     * Has exactly the same value as GET_INFO_SICK and PATIENT_ROOT_URL_test. They are independent
     * constants, so editing one does not change the others.
     */
    public static final String REQUEST_BIG_IMAGE = BASE_URL
            + "/healthtree-patient/problem/get/list/quality/%s/%s.json";


    /**
     * Takes three %s slots, filled in order.
     */
    public final static String GET_SIMILAR_LIST = BASE_URL+"/healthtree-patient/problem/similar/list/%s/%s/%s.json";

    /**
     * 获取我的文章
     */
    public final static String ARTICLE_LIST = BASE_URL + "/healthtree-patient/article/getArticleList/%s/%s/%s.json";
    /**健康文章列表h5*/
    public final static String GET_WZ_H5=BASE_URL+"/healthtree-patient/resource/shsapp2/pushPatientArticleList.htm?shstoken=%s&client=%s&type=%s";
    /**文章详情h5*/

    public final static String WenZ_h5=BASE_URL+"/healthtree-patient/resource/shsapp2/article.htm?UUID=%s&shstoken=%s&client=%s";
    /**文章详情h5*/

    public final static String WenZ_List_Info_h5=BASE_URL+"/healthtree-patient/resource/shsapp2/pushPatientArticle.htm?UUID=%s&shstoken=%s&client=%s";

    /**
     * Plain page address with no query slots, unlike the article h5 pages above. Those insert
     * shstoken and client through %s, and Formatter copies arguments verbatim with no URL
     * encoding.
     */
    public final static String Shared_H5=BASE_URL+"/healthtree-patient/resource/shsapp2/patientShare.htm";

    /**
     * Has no slots.
     */
    public final static String GET_SYSTEM_MSG = BASE_URL
            + "/healthtree-patient/sysmsg/get/list.json";

    /**
     * Has no slots.
     */
    public static final String CHECK_VERI_CODE = BASE_URL
            + "/healthtree-patient/passport/checkCode.json";

    /**
     * 获取医院科室一级
     */
    public static final String GET_DEPARTMENT_LIST_URL = BASE_URL
            + "/healthtree-patient/department/rootdepartments/v2.json";

    /**
     * 获取医院科室二级
     */
    public static final String GET_SMALL_DEPARTMENT_LIST_URL = BASE_URL
            + "/healthtree-patient/department/departments/%s.json";

    /**
     * 相关药品请求地址
     */
    public final static String RELVANT_MEDICINE = BASE_URL1
            + "/ykh_api/medicine/listForDoctorTree";

    /**
     * 相关药品详情请求地址
     */
    public final static String RELVANT_MEDICINE_DETAIL = BASE_URL1
            + "/ykhhtml/druginfo/index.html?ids=%s";

    /**
     * 药品详情页(参数: 药品id)。MedicalDetailActivity 用本地址中 "?" 的位置截取
     * RELVANT_MEDICINE_DETAIL 作前缀: 本地址 "?" 之前比它长一位, 正好截到它的 "?"
     */
    public final static String URL_MEDICAL_DETAIL = BASE_URL
            + "/healthtree-patient/drug.html?id=%s";

    /**
     * 埋点统计(参数: 埋点名)
     */
    public final static String URL_STATISTICS = BASE_URL
            + "/healthtree-patient/statistics/%s.json";

    /**
     * 去隐私权界面
     */
    public static final String SHOW_PROTOCOL = ConstantsValue.BASE_URL
            + "/healthtree-patient/resource/html/user-protocol.htm";

    /**
     * 获取省份列表地址
     */
    public static final String GET_PROVINCE_LIST_URL = BASE_URL
            + "/healthtree-patient/address/province.json";

    /**
     * 获取省份获取城市列表地址（三级联动中的第二级）
     */
    public static final String GET_CITY_LIST_URL_PRE = BASE_URL
            + "/healthtree-patient/address/city";

    /**
     * These string codes are the keys of the outpatientStatus table built in the static block,
     * with "-1" standing for the whole list.
     */
    public final static String OUTPATIENT_STATUS_ALL = "-1";
    public final static String OUTPATIENT_STATUS_0 = "0";
    public final static String OUTPATIENT_STATUS_1 = "1";
    public final static String OUTPATIENT_STATUS_2 = "2";
    public final static String OUTPATIENT_STATUS_3 = "3";
    public final static String OUTPATIENT_STATUS_4 = "4";

    /**
     * These string codes are the keys of onlineStatus.
     */
    public final static String ONLINE_STATUS_ALL = "-1";
    public final static String ONLINE_STATUS_1 = "1";
    public final static String ONLINE_STATUS_2 = "2";
    public final static String ONLINE_STATUS_3 = "3";

    /**
     * These string codes are the keys of telStatus. There is no code "2" in this group.
     */
    public final static String TEL_STATUS_ALL = "-1";
    public final static String TEL_STATUS_1 = "1";
    public final static String TEL_STATUS_3 = "3";
    public final static String TEL_STATUS_4 = "4";
    public final static String TEL_STATUS_5 = "5";
    /**
     * Has the same value as GET_INFO_SICK and REQUEST_BIG_IMAGE.
     */
    public final static String PATIENT_ROOT_URL_test = BASE_URL
            + "/healthtree-patient/problem/get/list/quality/%s/%s.json";

    /**
     * PATIENT_ROOT_URL, PATIENT_IMG_ROOT_URL, ONLINE_CON_DETAILS_URL,
     * OUTPATIENT_CON_DETAILS_URL_PRE and HOME_MSG_REMINDER_URL all hold BASE_URL +
     * "/healthtree-patient". Any of them can serve as a root that a path tail is appended to.
     */
    public final static String PATIENT_ROOT_URL = BASE_URL
            + "/healthtree-patient";

    public final static String PATIENT_IMG_ROOT_URL = BASE_URL
            + "/healthtree-patient";

    /**
     * Has no slots.
     */
    public static final String GET_HEALTH_COUNSE_LING_MSG = ConstantsValue.BASE_URL
            + "/healthtree-patient/sysmsg/adver/list.json";
    /**
     * 基本信息提交
     */
    public static final String submit_info = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/v2/complete.json";

    /**
     * Has no slots.
     */
    public static final String GETALLOCATION_ACCOUNT = ConstantsValue.BASE_URL
            + "/healthtree-patient/passport/allot/user.json";

    /**
     * 科室
     */
    public static final String KEY_V1_DEPARTMENT_ID = "departmentId";
    /**
     * These are string codes, not ints. Compare them with equals against the same string form.
     */
    public final static String TYPE_JXWD = "2";
    public final static String TYPE_ZXWD = "3";
    /**
     * This request code shares its numeric space with the other REQUEST_* codes. Values repeat
     * across them: 1 is used by REQUEST_SELECT_CITY, REQUEST_DOCTOR_DETAILS and
     * GET_CONSULTATION_DETAILS. Within a single screen's result handling, equal codes cannot be
     * told apart.
     */
    public final static int REQUEST_EDIT_PERSONAL_INFO = 4;

    /**
     * Takes a single %s for the id of the item being cancelled.
     */
    public final static String CANCEL_OUTPATIENT_CONSULTATION = BASE_URL
            + "/healthtree-patient/appointment/diagnosis/v2/cancel/%s.json";

    /**
     * Takes two %s slots, in the same layout as ORDER_CHANGE_STATUS under the appointment path.
     */
    public final static String TELE_CHANGE_STATUS = BASE_URL
            + "/healthtree-patient/telecounsel/status/change/%s/%s.json";

    /**
     * The older paged form uses two %s slots. The V3 form below has none, so its paging must be
     * sent as parameters.
     */
    public final static String GET_ONLINE_CONSULTATION_MSG_LIST = BASE_URL
            + "/healthtree-patient/chat/get/message/list/%s/%s.json";

    public final static String GET_ONLINE_CONSULTATION_MSG_LIST_V3 = BASE_URL
            + "/healthtree-patient/chat/get/msg/list.json";

    /**
     * Unlike its neighbours, this field is not final. It is therefore read at run time rather than
     * inlined, and any code can reassign it. USER_INFO is the other field declared this way.
     */
    public static String TELECOUNSEL = BASE_URL
            + "/healthtree-patient/telecounsel/get/list/%s/%s.json";

    /**
     * Takes its target in the path. EVALUATE_DOCTOR_V3 takes everything as parameters instead.
     */
    public final static String EVALUATE_DOCTOR = BASE_URL
            + "/healthtree-patient/doctorcomment/add/%s.json";

    /**
     * 评价医生(参数 doctorId, star, comment, contentIds)
     */
    public final static String EVALUATE_DOCTOR_V3 = BASE_URL
            + "/healthtree-patient/doctorcomment/v3/add.json";

    /**
     * 投诉医生(参数 complaintType, complaintId, sysContentId, defendantId, content)
     */
    public final static String GET_COMPLAINT_SENDCOMPLAINT_URL = BASE_URL
            + "/healthtree-patient/complaint/sendComplaint.json";

    /**
     * Takes a single %s order id. The same buy*Access shape repeats for the other services
     * (buyADAccess, buyTFAccess, buyCTAccess).
     */
    public final static String TEL_GET_CON_ID_BY_ORDER_ID = BASE_URL
            + "/healthtree-patient/meal/buyTCAccess/%s.json";

    /**
     * 完善患者隐私设置
     */
    public static final String setting_privacy = ConstantsValue.BASE_URL
            + "/healthtree-patient/patientSet/set.json";
    /**
     * 获取患者隐私设置
     */
    public static final String GET_PRIVACY_STATE = ConstantsValue.BASE_URL
            + "/healthtree-patient/patientSet/get.json";
    /**
     * 获取消息提醒状态("0"为开启)
     */
    public static final String GET_BD_STATUS = ConstantsValue.BASE_URL
            + "/healthtree-patient/patientSet/bdStatus/get.json";
    /**
     * 设置消息提醒状态(参数 status)
     */
    public static final String SET_BD_STATUS = ConstantsValue.BASE_URL
            + "/healthtree-patient/patientSet/bdStatus/set.json";

    /**
     * Has the attachment type fixed as "2" in the path, with no slot.
     */
    public final static String VOICE_URL = BASE_URL
            + "/healthtree-patient/resource/getAttachment/2.json";

    /**
     * Paired with OUTPATIENT_GET_CON_ID_BY_ORDER_ID. REMOTE_ONLINE_COMMIT_QUES and
     * REMOTE_ONLINE_GET_CON_ID_BY_ORDER_ID follow the same commit/buy pattern for another service.
     */
    public static final String OUTPATIENT_COMMIT_QUES = BASE_URL
            + "/healthtree-patient/meal/commitADMeal.json";

    public final static String OUTPATIENT_GET_CON_ID_BY_ORDER_ID = BASE_URL
            + "/healthtree-patient/meal/buyADAccess/%s.json";

    /**
     * Takes two %s slots, filled in order.
     */
    public static final String MY_COUPON = ConstantsValue.BASE_URL
            + "/healthtree-patient/coupons/getList/%s/%s.json";

    /**
     * The page number 1 and page size 10 are fixed in the path, so this URL always asks for the
     * same first page.
     */
    public static final String GET_FAVORABLE_INFO_URI = ConstantsValue.BASE_URL
            + "/healthtree-patient/coupons/canUseList/1/10.json";
    /**
     * Bare prefix without ".json", like GET_TEL_OUTPATIENT_PRICE_URL_PRE and
     * GET_DOCTOR_IDLE_TIME_PRE.
     */
    public static final String GET_REMOTE_ONLINE_PRICE_URL_PRE = BASE_URL
            + "/healthtree-patient/meal/getTFMeal";
    public static final String GET_RELVANT_KEY = BASE_URL
            + "/healthtree-patient/chat/get/keyword.json";
    /**
     * These device-type codes are short lowercase strings. The constant names do not always spell
     * their values (ADD_SIGN_DEVICETYPE_PSR holds "pdr", ADD_SIGN_DEVICETYPE_BO holds "po"), so
     * refer to them through the constants rather than guessing the letters.
     */
    public static final String ADD_SIGN_DEVICETYPE_BG = "bg";
    public static final String ADD_SIGN_DEVICETYPE_PSR = "pdr";
    public static final String ADD_SIGN_DEVICETYPE_BO = "po";
    public static final String ADD_SIGN_DEVICETYPE_BP = "bp";
    public static final String ADD_SIGN_DEVICETYPE_BT = "bt";
    public static final String ADD_SIGN_DEVICETYPE_WT = "wt";
    /**
     * 添加关注时二维码扫码关注
     */
    public static final String ADD_DOCTOR_BY_CODE = BASE_URL
            + "/healthtree-patient/doctor/patient/build/relationship/qrcode.json";

    /**
     * Has no slots.
     */
    public static final String SUBMIT_EVALUATION_TO_DOCTOR = BASE_URL
            + "/healthtree-patient/evaluate/add/one.json";

    /**
     * This is a single "&" character used as a separator. Any joined value that itself contains
     * "&" would split into extra pieces.
     */
    public static final String HISTORY_SEPARATOR = "&";

    /**
     * Takes two %s slots.
     */
    public static final String GET_ALL_AREA = BASE_URL + "/healthtree-patient/doctorSearch/findArea/%s/%s.json";
    /*挂号订单列表*/
    public static final String GET_OUTPATIENT_CONSULTATION_HISTORY = BASE_URL + "/healthtree-patient/appointment/diagnosis/v2/get/puchase/list/%s/%s.json";
    /*挂号时获取所有可加号日期*/
    public static final String GET_DOCTOR_OUTPATIENT_CAN_ABOUT_TIME = BASE_URL +"/healthtree-patient/appointment/diagnosis/v2/show/%s.json";
    /**
     * Takes a single %s that fills the version query value. Formatter inserts it as-is.
     */
    public static final String ABUOUT_US = BASE_URL +"/healthtree-patient/resource/shsapp2/aboutUs.htm?version=%s";

    /**
     * Plain string keys, not URLs. They must match exactly wherever the same key is written and
     * read.
     */
    public static final String DOCTOR_VERI_QUESTION = "doctor_veri_question";

    public static final String BUY_SERVICE_PAY_PAGE = "buy_service_pay_page";
    public static final String CONSULTATION = "consultation";
    public static final String TEL_SERVICE = "telecounsel";
    /**
     * SERVICE_TEL 0, SERVICE_OUTPATIENT 1, SERVICE_ONLINE 2 and SERVICE_REMOTE 3 form one
     * numbering. TEL 1, ONLINE 2 and OUTPATIENT 3 form a different one, so the two sets cannot be
     * swapped: outpatient is 1 in the first and 3 in the second.
     */
    public static final int SERVICE_ONLINE = 2;
    public static final int SERVICE_REMOTE = 3;
    /**
     * Takes two %s slots.
     */
    public static final String HEALTH_CASE = BASE_URL +"/healthtree-patient/patientcase/getpcase/list/%s/%s.json";

    /**
     * This is a string key that also appears as a path segment in the telereference URLs; it is a
     * separate literal, not derived from them.
     */
    public static final String REMOTE_ONLINE_SERVICE = "telereference";
    /**
     * Takes two %s slots under telereference.
     */
    public static final String ONLINE_CONSULT = BASE_URL
            + "/healthtree-patient/telereference/get/list/%s/%s.json";

    public static final String OUTPATIENT_SERVICE = "appointment_diagnosis";
    public static final String REMOTE_ONLINE_COMMIT_QUES = BASE_URL
            + "/healthtree-patient/meal/commitTFMeal.json";

    public static final String REMOTE_ONLINE_GET_CON_ID_BY_ORDER_ID = BASE_URL
            + "/healthtree-patient/meal/buyTFAccess/%s.json";
    /**
     * Has no slots.
     */
    public static final String ARTICLE_ITEMS = BASE_URL
            + "/healthtree-patient/article/getItems.json";

    public static final String HEALTH_ARTICLE_URI = ConstantsValue.BASE_URL
            + "/healthtree-patient/article/getArticleListWithQuery.json";

    /**
     * Has no slots.
     */
    public static final String GET_CONSULT_INFO_URI = ConstantsValue.BASE_URL
            + "/healthtree-patient/meal/get/consultation.json";
    /**
     * 获取查房记录列表
     */
    public static final String GET_HEALTH_RECORD = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/case/process/v2/get/all/%s/%s/%s.json";
    /**
     * The path contains "case/case" exactly as written. The server path must match it character
     * for character.
     */
    public static final String BUILD_RECORD_PATIENT = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/member/v2/case/case/save.json";
    /**
     * Takes a single %s id.
     */
    public static final String DELETE_RECORD_PATIENT = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/member/v2/case/delappendix/%s.json";
    /**
     * 新建或编辑病历单项
     */
    public static final String UPLOAD_HEALTH_RECORD = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/member/v2/case/appendix/save.json";
    /**
     *删除某一项的病历信息
     */
    public static final String DELETE_RECORD_ITEM = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/member/v2/case/del/%s.json";
    /**
     *获取病情卡的所有患者的病历信息
     */
    public static final String GET_RECORD_LIST = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/member/v2/case/getList.json";
    /**
     *获取病情卡所需要的所有信息
     */
    public static final String GET_RECORD_DETAIL = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/member/v2/case/info/%s.json";
    /**
     *获取服务隐藏
     */
    public static final String GET_RECORD_HIDE = ConstantsValue.BASE_URL
            + "/healthtree-patient/doctor/patient/visit/caseprocess.json";
    /**
     * The setter lives under patient/case/process while the getter GET_RECORD_HIDE lives under
     * doctor/patient/visit, so the pair does not share a prefix.
     */
    public static final String SET_RECORD_HIDE = ConstantsValue.BASE_URL
            + "/healthtree-patient/patient/case/process/v2/visible/%s.json";
    /**
     * Takes two %s slots.
     */
    public static final String GET_SIGN_IMAGE = ConstantsValue.BASE_URL
            + "/healthtree-patient/signs/trend/%s/%s.json";
    /**
     * Has no slots, while MY_WALLENT_REMINDER below takes a %d and therefore needs an integral
     * argument.
     */
    public static final String MY_WALLENT_INFO = ConstantsValue.BASE_URL
            + "/healthtree-patient/account/get.json";
    /**
     *账户变动明细
     */
    public static final String MY_WALLENT_REMINDER = ConstantsValue.BASE_URL
            + "/healthtree-patient/account/chang/%d.json";
    /**
     * 获取我的服务列表
     */
    public static final String MY_PURCHASED_SERVICE_URL_PRE = BASE_URL
            + "/healthtree-patient/patient/getService/list";

    /**
     * 我的医疗服务(已购健康套餐)列表, 参数: 页码, 每页条数
     */
    public static final String MY_MEDICAL_SERVICES_URL = BASE_URL
            + "/healthtree-patient/patient/get/list/healthmeal/%s/%s.json";

    /**
     * 获取医生的空闲时间
     */
    public static final String GET_DOCTOR_IDLE_TIME_PRE = BASE_URL
            + "/healthtree-patient/meal/getMealTime";

    /**
     * Bare prefix, completed by appending a tail and ".json".
     */
    public final static String GET_TEL_OUTPATIENT_PRICE_URL_PRE = BASE_URL
            + "/healthtree-patient/meal/getMeal";

    /**
     * 微信支付url
     */
    public final static String WXPAY_URL = ConstantsValue.BASE_URL
            + "/healthtree-patient/wxpay/api.html";

    /**
     * Each SELECTED_* key goes with a REQUEST_SELECT_* code: the key names the returned value and
     * the code tags the request. City uses 1 and department uses 2.
     */
    public static final String SELECTED_DEPARTMENT = "selected_department";
    public static final int REQUEST_SELECT_DEPARTMENT = 2;

    public static final String SELECTED_CITY = "selected_city";
    public static final int REQUEST_SELECT_CITY = 1;

    /**
     * 医生回复患者图文问题，患者进行评价
     *
     */
    public final static String GET_DOCTOR_SATISFACTION_OF_PATIENTS = ConstantsValue.BASE_URL
            + "/healthtree-patient/doctorcomment/list/%s/%s/%s.json";

    /**
     * 回复问题跳转介绍页
     *
     */
    public final static String GET_DOCTOR_INTRODUCE = ConstantsValue.BASE_URL
            + "/healthtree-patient/doctorInfo/introduction/%s.json";

    /**
     * Has no slots.
     */
    public final static String GET_SHARE_INFO_URI = ConstantsValue.BASE_URL
            + "/healthtree-patient/doctorInfo/get.json";

    /**
     * The recharge page and ALIPAY_URL are separate html endpoints under alipay.
     */
    public final static String MY_WALLENT_RECHARGE = ConstantsValue.BASE_URL
            + "/healthtree-patient/alipay/recharge.html";
    /**
     * 支付宝支付url
     */
    public final static String ALIPAY_URL = ConstantsValue.BASE_URL
            + "/healthtree-patient/alipay/api.html";

    /**
     * Has no slots.
     */
    public static final String GET_COMMENT_COUNT=ConstantsValue.BASE_URL
            + "/healthtree-patient/article/countBrower.json";

    /**
     * Bare prefix without ".json".
     */
    public final static String GET_DOCTOR_VERI_QUESTION_PRE = BASE_URL
            + "/healthtree-patient/question/get/list";

    /**
     * Uses %d slots, so both page arguments must be integral types.
     */
    public final static String GET_DOCTOR_LIST_PROVIDER_TEL_SERVICE = BASE_URL
            + "/healthtree-patient/telecounsel/list/service/%d/%d.json";
    /**
     * 线下获取所有线下服务列表
     */
    public final static String GET_DOCTOR_LIST_PROVIDER_OUT_PATIENT = BASE_URL
            + "/healthtree-patient/appointment/diagnosis/v2/list/services/%d/%d.json";

    /**
     * Unlike its %d neighbours, this URL uses %s, so it accepts page values of any type.
     */
    public final static String GET_DOCTOR_LIST_PROVIDER_ONLINE_SERVICE = BASE_URL
            + "/healthtree-patient/chat/getTFList/%s/%s.json";
    /**
     * 获取医生服务列表列表
     */
    public final static String GET_DOCTOR_PROVIDE_SERVICE_PRE = BASE_URL
            + "/healthtree-patient/meal/get/list";
    /**
     * 根据条形码获取医生信息
     */
    public final static String GET_DOCTOR_INFO_BY_BAR_CODE_PRE = BASE_URL
            + "/healthtree-patient/meal/getQrcode";
    /**
     * 获取医生评论details
     */
    public final static String GET_DOCTOR_COMMENTS_DETAILS = BASE_URL
            + "/healthtree-patient/evaluate/get/comment/%s/%d/%d.json";
    /**
     * 获取一个医生评价的等级
     */
    public final static String GET_DOCTOR_GRADE_BY_PATIENT = BASE_URL
            + "/healthtree-patient/evaluate/get/star/%s.json";
    /**
     * app2优惠券使用说明地址
     */
    public static final String COUPON_ILLUSTRATE = ConstantsValue.BASE_URL
            + "/healthtree-patient/resource/shsapp2/useCoupons.htm";


    /**
     * Plain page address with no slots.
     */
    public static final String OUTPATIENT_ILLUSTRATE = ConstantsValue.BASE_URL
            + "/healthtree-patient/resource/shsapp2/appointDiagnosisExplain.htm";
    // 请求码
    public static final int REQUEST_FOR_ALIPAY = 15;
    /**
     * These PAY_* keys are parameter names, not values. Each one pairs a string key such as "fee"
     * or "itemid" with whatever the payment step puts under it.
     */
    public static final String PAY_MONEY = "fee"; // 回传当前选择的付款金额
    public static final String PAY_TYPE = "type"; // 回传当前选择的付款方式
    public static final String PAY_COMBO_ID = "itemid"; // 套餐id
    public static final String PAY_TITLE = "subject"; // 套餐标题
    public static final String PAY_MOBILE = "mobile";// 手机号码
    public static final String PAY_FAVORABLE = "coupon"; // 当前选择的优惠卷id
    public static final String PAY_DISEASEDESC = "diseaseDesc"; // 线下复诊简单说明病情
    public static final String PAY_BUYTIME = "buyTime";
    public static final String PAY_THUIMGURL = "imageThumUrls";
    public static final String PAY_BIGIMGURL = "imageBigUrls";
    public static final String PAY_USE_BALANCE = "balance";
    public static final String PAY_PASSWORD = "password";
    /**
     * This is the full-width currency sign, not the half-width one.
     */
    public static final String RMB = "￥";
    /**
     * A single "/" used as a separator, unrelated to the URL paths above.
     */
    public static final String SEPARATOR = "/";//符号

    /**
     * Plain page address.
     */
    public static final String PERSON_INFO=BASE_URL
            + "/healthtree-patient/resource/html/person_info.htm";
    /**
     * Takes a single %s id.
     */
    public static final String TELE_CONSULT_INFO=BASE_URL
            + "/healthtree-patient/telecounsel/get/detail/%s.json";
    /**
     * Takes two %s slots. ORDER_CONSULT_INFO takes one id.
     */
    public static final String ORDER_CONSULT=BASE_URL
            + "/healthtree-patient/appointment/diagnosis/get/list/%s/%s.json";
    public static final String ORDER_CONSULT_INFO=ConstantsValue.BASE_URL
            + "/healthtree-patient/appointment/diagnosis/get/detail/%s.json";
    public static final String MianZ_h5 = BASE_URL
            + "/healthtree-patient/resource/shsapp2/disclaimerPatient.htm";

    /**
     * Takes three %s slots.
     */
    public static final String ABOUT_QUESTION_URL = BASE_URL
            + "/healthtree-patient/problem/quality/similar/list/%s/%s/%s.json";
    public static final String ANSWER_ARTICLE_COMMENT = BASE_URL
            + "/healthtree-patient/article/publishArticle.json";
    /**
     * Takes a single %s slot.
     */
    public static final String BANNER_VIEW = BASE_URL
            + "/healthtree-patient/article/getImages/%s.json";
    /**
     * Same value as CONSULTATION; these are two names for one string.
     */
    public static final String CONSULTATION_SERVICE = "consultation";
    public static final String CONSULT_GET_CON_ID_BY_ORDER_ID = BASE_URL
            + "/healthtree-patient/meal/buyCTAccess/%s.json";
    /**
     * Identical to GET_KeS.
     */
    public static final String DEPARTMENT_ALL_URL = BASE_URL
            + "/healthtree-patient/department/rootdepartments.json";
    public static final String DOCTOR = "doctor";
    public static final String DOCTOR_RECENT_ANSWER_QUESTION = BASE_URL
            + "/healthtree-patient/meal/getRecentTF.json";
    /**
     * String keys that must match exactly wherever they are written and read.
     */
    public static final String DOCTOR_SERVICE_ID = "doctor_service_id";
    public static final String FREE_SUBMIT = BASE_URL
            + "/healthtree-patient/problem/addQuestion.json";
    /**
     * Takes three %s slots.
     */
    public static final String GET_COMMENT_LIST_URL = BASE_URL
            + "/healthtree-patient/article/getRemarkList/%s/%s/%s.json";
    /**
     * This is a request code and equals REQUEST_DOCTOR_DETAILS and REQUEST_SELECT_CITY.
     */
    public static final int GET_CONSULTATION_DETAILS = 1;
    public static final String GET_DOCTOR_INFOS = BASE_URL
            + "/healthtree-patient/problem/get/doctor/%s.json";
    /**
     * Takes three %s slots for shstoken, client and doctorId, in that order. Formatter inserts
     * them without URL encoding.
     */
    public static final String GET_MY_DOCTOR_ARTICLE = BASE_URL
            + "/healthtree-patient/resource/shsapp2/DoctorArticleList.htm?shstoken=%s&client=%s&doctorId=%s";
    public static final String GET_SIGN_REPORT = BASE_URL
            + "/healthtree-patient/signs/report/%s/%s.json";
    public static final String HOME_MSG_REMINDER_URL = BASE_URL
            + "/healthtree-patient";
    /**
     * These KEY_* constants name request or storage keys, and the string values are what actually
     * gets sent or stored.
     */
    public static final String KEY_CITY_ID = "cityId";
    public static final String KEY_DOC_SERVICE = "openSerType";
    public static final String KEY_GET_ALLOCATION_ACCOUNT = "YOUR_ALLOCATION_SECRET";
    public static final String KEY_HOSPITAL = "hospitalSn";
    public static final String KEY_PROVINCE_ID = "provinceId";
    public static final String KEY_SEARCH_RECORD = "search_record";
    public static final String KEY_SEARCH_STR = "searchStr";
    public static final String KEY_V2_DEPARTMENT_ID = "departmentDetailId";
    /**
     * These MSG_* URLs share the telereference prefix. Only MSG_ID_LIST has a slot, a single %s.
     */
    public static final String MSG_CLOSE = BASE_URL
            + "/healthtree-patient/telereference/close.json";
    public static final String MSG_ID_LIST = BASE_URL
            + "/healthtree-patient/telereference/getMsgId/list/%s.json";
    public static final String MSG_INFO_LIST = BASE_URL
            + "/healthtree-patient/telereference/getMessage/list.json";
    public static final String MSG_SEND = BASE_URL
            + "/healthtree-patient/telereference/sendTFMsg.json";
    public static final String NEW_MSG = BASE_URL
            + "/healthtree-patient/newMsg/list.json";
    /**
     * NUM_PER_REQ and pageSize are both 20 but are separate constants. Changing one leaves the
     * other unchanged.
     */
    public static final int NUM_PER_REQ = 20;
    public static final int ONLINE = 2;
    public static final int OUTPATIENT = 3;
    public static final int REFRESH_PERIOD = 60000;
    public static final String REGISTER_BY_USER_NAME = BASE_URL
            + "/healthtree-patient/traffic/registerWithUsername.json";
    /**
     * Request codes; see the note on reused values at REQUEST_EDIT_PERSONAL_INFO.
     */
    public static final int REQUEST_ADD_DOCTOR = 3;
    public static final int REQUEST_DOCTOR_DETAILS = 1;
    public static final int REQ_LOOK_CON_DETAILS = 0;
    public static final int SERVICE_OUTPATIENT = 1;
    public static final int SERVICE_TEL = 0;
    public static final int TEL = 1;
    public static final String TEL_CON_COMMIT_STATUS_URL_PRE = BASE_URL
            + "/healthtree-patient/telecounsel/status/change";
    /**
     * The suffix appended to the bare *_PRE prefixes. For example, MY_DOC_URL_PRE + URL_JSON_SUF
     * ends with "/get/doctors.json".
     */
    public static final String URL_JSON_SUF = ".json";
    public static final String USER_NAME_REGISTER_VERI_CODE_IMG = BASE_URL
            + "/healthtree-patient/traffic/achieveValidateCode.json";
    public static final String UserInfo_Update = BASE_URL
            + "/healthtree-patient/patient/complete.json";
    /**
     * WAY_ALL 0, WAY_ANSWER_QUESTION 1 and WAY_NEED_VERI 2 form one int code set.
     */
    public static final int WAY_ALL = 0;
    public static final int WAY_ANSWER_QUESTION = 1;
    public static final int WAY_NEED_VERI = 2;
    /**
     * Built on BASE_URL1, so RELVANT_MEDICINE equals YAOKUAIHAO_ROOT_URL +
     * "/medicine/listForDoctorTree".
     */
    public static final String YAOKUAIHAO_ROOT_URL = BASE_URL1 + "/ykh_api";
    public static final int pageSize = 20;

    /**
     * Declared as HashMap but created as LinkedHashMap, so iteration follows insertion order. This
     * field is assigned at its declaration, and field initializers and static blocks run in
     * textual order, so it is already non-null when the static block below puts into it.
     */
    public static HashMap<String, String> Sex = new LinkedHashMap<>();
    /**
     * These four fields are not final. They stay null until the static block assigns them, and any
     * code can replace them afterwards.
     */
    public static HashMap<String, String> Blood;
    public static HashMap<String, String> History;
    public static HashMap<String, String> IllType;
    public static HashMap<String, String> AgeList;
    /**
     * Blank static finals must be assigned exactly once in the static block, otherwise the class
     * fails to compile.
     */
    public static final HashMap<String, String> outpatientStatus;
    public static final HashMap<String, Integer> outpatientStatusTextColor;
    public static final HashMap<String, String> onlineStatus;
    public static final HashMap<String, String> telStatus;
    public static final HashMap<String, Integer> telStatusTextColor;

    static {
        // Keys are display labels and values are codes. Looking up a code's label means scanning
        // the entries.
        Sex.put("男", "1");
        Sex.put("女", "0");

        // Five entries, iterated in the order A, B, AB, O and then the last label.
        Blood = new LinkedHashMap<>();
        Blood.put("A", "1");
        Blood.put("B", "2");
        Blood.put("AB", "3");
        Blood.put("O", "4");
        Blood.put("其他/RH阴性", "5");

        History = new LinkedHashMap<>();
        History.put("无", "1");
        History.put("高血压", "2");
        History.put("糖尿病", "3");
        History.put("冠心病", "4");
        History.put("慢性阻塞性肺疾病", "5");
        History.put("恶性肿瘤", "6");
        History.put("脑卒中", "7");
        History.put("重症精神病", "8");
        History.put("先天畸形", "9");

        IllType = new LinkedHashMap<>();
        IllType.put("首诊", "1");
        IllType.put("复诊", "2");

        // 年龄选项 1~150
        AgeList = new LinkedHashMap<>();
        // The bounds are inclusive, giving 150 entries "1" through "150". The expression "" + age
        // turns the int into its decimal string, and each key equals its value.
        for (int age = 1; age <= 150; age++) {
            AgeList.put("" + age, "" + age);
        }

        outpatientStatus = new LinkedHashMap<>();
        // Insertion order is -1, 0, 1, 3, 2, 4, and LinkedHashMap iterates in that order, so "3"
        // comes before "2". Reordering these put calls changes the iteration order.
        outpatientStatus.put("-1", "全部");
        outpatientStatus.put("0", "预约成功");
        outpatientStatus.put("1", "预约取消");
        outpatientStatus.put("3", "交易成功");
        outpatientStatus.put("2", "预约未成功");
        outpatientStatus.put("4", "待审核");

        outpatientStatusTextColor = new LinkedHashMap<>();
        // Values are Android color resource ids from R, not ARGB colors, and must be resolved
        // through resources before use. There is no "-1" key, so get("-1") returns null, and
        // unboxing that into an int throws NullPointerException.
        outpatientStatusTextColor.put("0", R.color.black_text);
        outpatientStatusTextColor.put("1", R.color.woa_dark_gray);
        outpatientStatusTextColor.put("3", R.color.black_text);
        outpatientStatusTextColor.put("2", R.color.woa_dark_gray);
        outpatientStatusTextColor.put("4", R.color.woa_dark_gray);

        onlineStatus = new LinkedHashMap<>();
        // Keys match ONLINE_STATUS_*. No color table exists for these statuses.
        onlineStatus.put("-1", "全部");
        onlineStatus.put("1", "咨询中");
        onlineStatus.put("2", "已取消");
        onlineStatus.put("3", "已结束");

        telStatus = new LinkedHashMap<>();
        // Keys match TEL_STATUS_*, iterated in the order -1, 1, 3, 4, 5.
        telStatus.put("-1", "全部");
        telStatus.put("1", "待通话");
        telStatus.put("3", "我已取消");
        telStatus.put("4", "已完成");
        telStatus.put("5", "通话失败");

        telStatusTextColor = new LinkedHashMap<>();
        // Covers codes 1, 3, 4 and 5 but has no "-1" entry.
        telStatusTextColor.put("1", R.color.black_text);
        telStatusTextColor.put("3", R.color.woa_dark_gray);
        telStatusTextColor.put("4", R.color.woa_dark_gray);
        telStatusTextColor.put("5", R.color.woa_dark_gray);
    }

}
