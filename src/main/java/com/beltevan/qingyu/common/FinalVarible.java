/*
 * Collects the app's shared constants in one interface, so every field is implicitly public,
 * static and final and is read as FinalVarible.NAME. URL is the server root, and the api paths are
 * relative strings appended to it, as the user list adapter does when it builds an avatar address
 * from URL plus a stored head path. The other groups are local folder paths, string keys, integer
 * message codes and small type codes. Several values repeat under different names, so two
 * constants can point at the same path or key.
 */
package com.beltevan.qingyu.common;

/**
 * A class that implements this interface to use the names unqualified takes every one of them into
 * its scope, including pairs with the same value such as TYPE and PAGE_TYPE.
 */
public interface FinalVarible {
	/**
	 * Ends with a slash because the relative paths below start without one, so URL + GETURL_LOGIN
	 * yields the root followed by api/user/login with exactly one separator. Every address built
	 * from it follows any change made here.
	 */
	public static final String URL = "http://app-server.example/";
	
	/**
	 * PROJECT_PATH, PIC_PATH, PIC_PATH_FINAL and Log_PATH each begin with a slash and share the
	 * /QingYu prefix, so they are not complete paths on their own, and renaming the project folder
	 * means editing all four together.
	 */
	public static final String PROJECT_PATH = "/QingYu";

	/**
	 * Ends with a slash, so a file name can be appended directly.
	 */
	public static final String PIC_PATH = "/QingYu/pic/";

	/**
	 * Unlike PIC_PATH it has no trailing slash, so anything joining a file name onto it must add
	 * the separator itself.
	 */
	public static final String PIC_PATH_FINAL = "/QingYu/pic/final";

	/**
	 * Carries no /QingYu prefix, unlike the other picture paths, so it forms a subfolder under
	 * whichever directory it is joined to.
	 */
	public static final String PIC_PATH_IN_CACHE = "/pic/";
	
	/**
	 * Ends with a slash like PIC_PATH, ready for a file name to be appended.
	 */
	public static final String Log_PATH = "/QingYu/crashlog/";

	public static final String APK_NAME="";
	/**
	 * A bare file name with no folder; it has to be joined to a directory before it names a
	 * location.
	 */
	public static final String IMAGE_FILE_NAME="face.png";

	/**
	 * Key strings from here on are matched as exact, case-sensitive text, so changing a value
	 * makes the code that writes under the key and the code that reads it miss each other.
	 */
	public static final String IMG_PATH_CHAT = "img_path_chat";
	public static final String IMG_PATH_NAME = "img_path_name";

	// 版本号
	public static final String ACTION_APPVERSION = "api/action/appversion";// POST
	/**
	 * Shares the api/action prefix with ACTION_APPVERSION and URL_LOGOUT; like every relative path
	 * here, it is joined onto URL.
	 */
	public static final String ACTION_APPVERSION_2 = "api/action/down";// POST

	public static final String BASE_SHARE ="base_share";
	public static final String USER_SHARE ="user_share";

	public static final String MENU_SHARE ="Menu_share";
	public static final String INDEX_AD ="Index_ad";
	public static final String USER_INFO ="user_info";
	public static final String LONGITUDE ="longitude";
	public static final String LATITUDE ="latitude";
	public static final String MY_LOCATION ="my_location";
	public static final String ADDRESS ="address";
	public static final String USER_ADDRESS_INFO ="user_addressInfo";
	public static final String UPDATE_INDEX ="updateIndex";
	public static final String CANCEL_NOTIFICATION ="cancelNotification";

	/**
	 * CURR_UCODE and USER_UCODE hold different texts, current_ucode and user_ucode, so they name
	 * two separate keys despite the similar names.
	 */
	public static final String CURR_NAME ="current_username";
	public static final String IS_FIRST_TALK ="is_first_talk";
	public static final String CURR_PWD ="current_pwd";
	public static final String CURR_UCODE ="current_ucode";
	public static final String USER_UCODE ="user_ucode";

	public static final String CHAT_SIZE ="chat_text_size";

	/**
	 * The value mixes case as netTYpe and must be written exactly so wherever it is matched, since
	 * matching is case sensitive.
	 */
	public static final String BASE_SETING_NET_TYPE ="base_seting_netTYpe";
	public static final String MSG_SETING_TIME_START ="msg_seting_time_start";
	public static final String MSG_SETING_TIME_END ="msg_seting_time_end";
	public static final String MSG_SETING_VOICE ="msg_seting_voice";
	public static final String MSG_SETING_SHAKE ="msg_seting_shake";
	public static final String MSG_SETING_NOTDISTURBANCE ="msg_seting_notDisturbance";


	public static final String REQUEST_TYPE ="request_type";
	public static final String IS_DELETE ="is_delete";


	/**
	 * Holds the same path as roam_merchants further down, so both names reach one endpoint and an
	 * edit meant for both has to be made in two places.
	 */
	public static final String MERCHANTS ="api/roam/merchants";


	public static final String GETURL_CHECKVERIFYCODE = "";

	public static final String GETURL_GETVERIFYCODE = "";

	public static final String GETURL_GETAD = "";

	public static final String GETURL_LOGIN = "api/user/login"; // 登录

	public static final String GETURL_LOGIN_OTHER = "api/user/qqlogin"; // 第三方登录

	public static final String GETURL_REGISTER = "";

	/**
	 * Unlike its neighbours this path has no api/ prefix and ends in a file name with an .asp
	 * suffix, yet it is still relative and is joined onto URL the same way.
	 */
	public static final String GETURL_FEEDBAKC = "Advice_sendAdvice.asp"; // 反馈

	public static final String GETURL_RESETPWD = "";
	
	/**
	 * Distinct from report_somebody further down, whose path is api/report/somebody; the two
	 * strings reach separate endpoints.
	 */
	public static final String GETURL_jubao="api/uidreport/report";//举报

	//获取注册验证码
	public static final String user_getregistcode = "api/user/getregistcode";
	//验证是否注册
	public static final String user_verifyregist = "api/user/verifyregist";
	//注册
	public static final String user_regist = "api/user/regist";
	//注销
	public static final String URL_LOGOUT = "api/action/logout";
	//重设密码
	public static final String user_resetpassword = "api/user/resetpassword";
	//个人信息页请求数据
	public static final String userinfo_info = "api/userinfo/info";
	//猜你喜欢数据接口
	public static final String user_bussingShow = "api/user/bussingshow";
	// 商家个人信息页请求数据
	public static final String userinfo_info_merchants = "api/userinfo/info_merchants";
	//用户编辑保存接口
	public static final String useredit_edit = "api/useredit/edit";
	//商家编辑保存接口
	public static final String useredit_edit_merchants = "api/useredit/edit_merchants";
	//地址:县区接口
	public static final String address_cityofdistrict = "api/address/cityofdistrict";
	//地址:当前城市的地址
	public static final String address_currentdistrict = "api/address/currentdistrict";
	//地址:当前的地址
	public static final String address_current = "api/address/current";
	//用户相册权限设置
	public static final String useredit_photo_prive = "api/useredit/photo_prive";
	//用户相册增加数据接口
	public static final String photo_add = "api/photo/add";
	//商家相册增加数据接口
	public static final String photo_add_merchants = "api/photo/add_merchants";
	//用户相册删除数据接口
	public static final String photo_delete = "api/photo/delete";
	//商家相册删除数据接口
	public static final String photo_delete_merchants = "api/photo/delete_merchants";
	//用户进入相册:进入相册后，需要先弹出引导框提示用户设置相册封面和相册的访问权限后，方可进行操作
	public static final String photo_lists = "api/photo/lists";
	//商家进入相册:进入相册后，需要先弹出引导框提示用户设置相册封面和相册的访问权限后，方可进行操作
	public static final String photo_lists_merchants = "api/photo/lists_merchants";
	//用户注册时设置相册接口
	public static final String userhide_hide = "api/userhide/hide";
	//上传图片接口
	public static final String file_uploadImag = "api/file/uploadimg";

	//发布错误报告接口
	public static final String software_contents = "api/software/contents";
	//用户评分接口
	public static final String software_score = "api/software/score";
	//用户中心第三变接口
	public static final String action_current = "api/action/current";
	//天气接口
	public static final String action_systemreturn = "api/action/systemreturn";
	//天气摇一摇
	public static final String action_yaoyiyao = "api/action/yaoyiyao";
	//反馈举报用户接口
	public static final String report_somebody = "api/report/somebody";
	//当前广告接口
	public static final String ad_current = "api/ad/current";

	//抓在线好友数据
	public static final String uservist_lists = "api/uservist/lists";

	//好友列表接口
	public static final String chatfriends_lists = "api/chatfriends/lists";

	//黑名单列表接口
	public static final String darker_lists = "api/darker/lists";
	//拉黑好友接口
	public static final String darker_add = "api/darker/add";
	//从黑名单移除好友接口
	public static final String darker_delete = "api/darker/delete";
	//查询接口
	public static final String chatfriends_find = "api/chatfriends/find";
	//在线好友接口
	public static final String chatfriends_befriends = "api/chatfriends/befriends";
	//好友印象和推荐语列表接口
	public static final String friendsmark_mark = "api/friendsmark/mark";
	//修改备注接口
	public static final String friendstatus_status = "api/friendstatus/status";
	//删除好友
	public static final String friendstatus_delete = "api/friendstatus/delete";

	//手机验证接口
	public static final String checkphone_check = "api/checkphone/check";

	//修改好友备注
	public static final String chatsee_status = "api/chatsee/status";
	//聊天记录接口
	public static final String chatgetmsg_msg = "api/chatgetmsg/msg";
	//聊天记录保存接口
	public static final String chatsendtext_text = "api/chatsendtext/text";
	//需要关注接口
	public static final String chatsendtext_attention = "api/chatsendtext/attention";
	//添加好友请求接口
	public static final String chatsendtext_friendscart = "api/chatsendtext/friendscart";
	//发送图片接口
	public static final String chatsendfile_image = "api/chatsendfile/image";
	//发送语音接口
	public static final String chatsendfile_voice = "api/chatsendfile/voice";
	//发送文件接口
	public static final String chatsendfile_file = "api/chatsendfile/file";
	//发送地图位置信息
	public static final String chatsendtext_location = "api/chatsendtext/location";
	//聊天删除接口
	public static final String chatstatus_delete_msg = "api/chatstatus/delete_msg";

	//附近商家数据接口
	public static final String near_merchants = "api/near/merchants";
	//附近人接口
	public static final String near_crowd = "api/near/crowd";
	//附近群组接口
	public static final String near_group = "api/near/group";
	//我的群聊接口
	public static final String chatgroup_my_group = "api/chatgroup/my_group";
	//群信息接口
	public static final String chatgroup_groupinfo = "api/chatgroup/groupinfo";
	//群成员信息接口
	public static final String chatgroup_groupofmember = "api/chatgroup/groupofmember";
	//群删除用户接口
	public static final String chatgroup_deletemember = "api/chatgroup/deletemember";
	//群增加用户接口
	public static final String chatgroup_addmember = "api/chatgroup/addmember";
	//创建群接口
	public static final String chatgroup_add = "api/chatgroup/add";
	//群解散接口
	public static final String chatgroup_delete = "api/chatgroup/delete";
	//退群接口
	public static final String chatgroup_out_group = "api/chatgroup/out_group";
	//找回密码
	public static final String user_resetpassCode = "api/user/resetpassCode";


	//发布版圈接口
	public static final String love_add = "api/love/add";
	//发布版圈内容接口
	public static final String love_addcontents = "api/love/addcontents";
	//版圈信息接口
	public static final String love_info = "api/love/info";
	//版圈内容数据接口
	public static final String love_contentslist = "api/love/contentslist";
	//加入版圈
	public static final String love_join = "api/love/join";
	//附近版圈
	public static final String love_near = "api/love/near";
	//版圈删除接口
	public static final String delete_qyb= "api/love/delete";
	//内容删除接口
	public static final String delete_qyb_contents= "api/love/delete_contents";
	//我加入的版圈
	public static final String love_myjoin= "api/love/myjoin";
	//好友圈数据接口
	public static final String friendcircle_lists= "api/friendcircle/lists";
	//发布好友圈内容
	public static final String friendscircle_add= "api/friendcircle/add";
	//评论好友圈内容接口
	public static final String friendscircle_addcontents= "api/friendcircle/addcontents";
	//好友圈数据删除
	public static final String delete_hyqxq= "api/friendcircle/delete";
	//商家动态数据接口
	public static final String merchants_contentslis= "api/merchants/contentslist";
	//商圈商家动态评论接口
	public static final String merchants_addcontents= "api/merchants/addcontents";
	//商家入驻接口
	public static final String merchants_appliymerchant= "api/merchants/appliymerchants";
	//新的星座圈接口
	public static final String fate_add= "api/fate/add";
	//星座数据接口
	public static final String fate_lists= "api/fate/lists";
	//星座圈删除
	public static final String delete_xy= "api/fate/delete";
	//星座内容评论
	public static final String fate_addcontents= "api/fate/addcontents";
	//星座内容删除
	public static final String delete_xy_contents= "api/fate/delete_contents";
	//星座内容数据
	public static final String fate_contents= "api/fate/contents";
	//星座信息
	public static final String fate_info= "api/fate/info";
	//广场话题内容列表
	public static final String topic_contentslist= "api/topic/contentslist";
	//星指信息
	public static final String looking_lookinfo= "api/looking/lookinfo";
	//内容查看
	public static final String looking_contentslist= "api/looking/contentslist";
	//批量删除星指
	public static final String delete_xz_contexts= "api/looking/delete_contents";
	//星指数据
	public static final String looking_lists= "api/looking/lists";
	//内容评论
	public static final String looking_addcontents= "api/looking/addcontents";
	//删除星指
	public static final String delete_xz= "api/looking/delete";
	//创建星指
	public static final String looking_add= "api/looking/add";
	//漫游商家接口
	public static final String roam_merchants= "api/roam/merchants";
	//通接口
	public static final String tong_tong= "api/tong/lists";
	//内容删除
	public static final String delete_tl= "api/tong/delete";
	//发布通内容
	public static final String tong_Add= "api/tong/Add";
	//广场话题接口
	public static final String topic_lists= "api/topic/lists";
	//批量删除广场话题
	public static final String delete_gkht_contents= "api/topic/delete_contents";
	//广场话题删除
	public static final String delete_gkht= "api/topic/delete";
	//创建广场话题
	public static final String topic_add= "api/topic/add";
	//内容查看
	public static final String topic_topicinfo= "api/topic/topicinfo";
	//广场话题评论
	public static final String topic_addcontents= "api/topic/addcontents";
	//找个人接口
	public static final String roam_crowd= "api/roam/crowd";
	//内容翻页
	public static final String roam_find_one= "api/roam/find_one";
	//支付宝支付接口
	public static final String pay_doalpiay = "api/pay/doalpiay";



	/**
	 * From here on the strings are short keys rather than paths and are not joined onto URL.
	 */
	public static final String DATA = "data";
	public static final String DATA2 = "data2";
	public static final String ID = "ID";
	/**
	 * PAGE_TYPE and TYPE further down hold the same text, so a lookup with either one finds a
	 * value stored under the other.
	 */
	public static final String PAGE_TYPE = "type";
	public static final String TIEL = "titel";
	public static final String LOADURL = "loading_url";
	/**
	 * Starts with a capital letter, unlike most keys here, and only matches when written with that
	 * case.
	 */
	public static final String RESULT = "Result";
	public static final String MY_ORDERLIST = "my_orderlist";

	/**
	 * Holds the sixteen characters 0 to 9 then A to F in order, so a character's index in the
	 * string equals its value as a hexadecimal digit.
	 */
	public static final String SEED = "0123456789ABCDEF";

	/**
	 * Same text as PAGE_TYPE above.
	 */
	public static final String TYPE = "type";

	public static final String IS_EDIT = "isEdit";

	/**
	 * CITY_ID and CITYID differ only in case, as do PROVINCE_ID and PROVINCEID, so each pair names
	 * two different keys and a read with one will not find what was stored with the other.
	 */
	public static final String CITY_ID = "cityid";
	public static final String CITYID = "cityId";

	public static final String PROVINCE_ID = "provinceid";
	public static final String PROVINCEID = "provinceId";
	public static final String DISTRICTID = "districtId";

	public static final String UID = "uid";

	public static final String DATA_UPDETED_CHAT = "data_updeted_chat";

	/**
	 * FRESH, GETDATA, FRESH_AD and FRESH_TIME take consecutive values 0x10 to 0x13 and
	 * FRESH_UPDATE is 0x18, so a switch on a message code can tell them apart; a new code has to
	 * avoid these values.
	 */
	public static final int FRESH = 0x10;

	public static final int GETDATA = 0x11;
	
	public static final int FRESH_AD = 0x12;
	public static final int FRESH_TIME = 0x13;

	public static final int FRESH_UPDATE = 0x18;

	/**
	 * The three PayMoney values differ from each other, but PayMoney3 equals type_gkht at 0x01, so
	 * codes from the two groups cannot share one switch without colliding.
	 */
	public static final int PayMoney1 = 0x0C;
	public static final int PayMoney2 = 0x06;
	public static final int PayMoney3 = 0x01;
	/**
	 * The three type codes run 1, 2 and 3 with no gaps; the same suffixes gkht, xy and xz appear
	 * in delete path names above.
	 */
	public static final int type_gkht = 0x01; //广场话题
	public static final int type_xy = 0x02; //星语
	public static final int type_xz = 0x03; //星指

}
