/*
 * Holds request path constants and request parameter keys. Both base URL constants end in "/" and
 * no action path starts with one. Several actions share one script and differ only in a query part
 * such as "?del", and some carry fixed parameters such as "type=0".
 */
package com.brileno.sns.app.http;

/**
 * Interface fields are implicitly public static final compile-time constants, so their values are
 * copied into each class that uses them. Code using them must be recompiled after a change.
 */
public interface RequestAction {
	//真服务器
	String SERVER_URL = "https://mobileapp.app-server.example/app/";
	//测试服务器
	String SERVER_URL_TEST = "https://test.app-server.example/app/";
	
	//==========================================注册与登录===========================================
	/** 注册 */
	String ACTION_REGISTER = "register.do";
	/** 注销 */
	String ACTION_LOGOUT = "logout.do";
	/** 检查注册资料状态 */
	String ACTION_CHECK_REG_STATE = "login.do";
	
	
	//=========================================个人信息设置==========================================
	/** 列举用户个人信息 */
	String ACTION_LIST_INFO = "set.do";
	/** 列举用户生活照列表 */
	String ACTION_LIST_ICON = "photo.do";
	/** 添加生活照 */
	String ACTION_ADD_ICON = "upload.do?save&type=0";
	/** 设置生活照（头像） */
	String ACTION_SET_ICON = "photo.do?setAvatar";
	/** 添加生活照（聊天背景图片） */
	String ACTION_SET_ADD_ICON = "upload.do?save&type=1";
	/** 删除头像 */
	String ACTION_DEL_ICON = "photo.do?del";
	/** 保存用户信息 */
	String ACTION_SAVE_INFO = "set.do?saveUserInformation";
	/** 设置获取个人签名 */
	String ACTION_SIGN = "set.do?sign";
	/** 获取用户魅力值 */
	String ACTION_GET_CHARM = "set.do?getMeiLi";
	/** 提交性别修改申请 */
	String ACTION_CHANGE_SEX = "set.do?commitApply";
	
	//==========================================交易列表============================================
	/** 列举VIP服务列表 */
	String ACTION_LIST_VIP_SERVICE = "service.do";
	/** 列举单项服务列表 */
	String ACTION_LIST_SERVICE = "service.do?buySingle";
	/** 列举已购服务 */
	String ACTION_LIST_SERVICE_PAID = "service.do?my";
	/** 加QQ服务 */
	String ACTION_QQ_SERVICE = "service.do?buyAddQQ";
	/** 列举VIP列表 */
	String ACTION_LIST_VIP = "service.do?buyVip";
	/** 列举礼物列表 */
	String ACTION_LIST_GIFTS = "gift.do?getGiftLib";
	/** 列举我送出的礼物列表 */
	String ACTION_LIST_SENT_GIFTS = "gift.do?getSendGiftList";
	/** 列举我收到的礼物列表 */
	String ACTION_LIST_RECEIVED_GIFTS = "gift.do?getReceiveGiftList";
	
	
	//===========================================交易订单============================================
	/** 提交订单 */
	String ACTION_SUBMIT_ORDER = "order.do";
	/** 提交礼物订单 */
	String ACTION_SUBMIT_GIFT_ORDER = "order.do?applyPayGift";
	/** 神州行充值 */
	String ACTION_SHENZHOU_PAY = "order.do?payView";
	/** 腾讯充值 */
	String ACTION_TENCENT_PAY = "pay.do";
	/** 话付宝充值 */
	String ACTION_HUAFUBAO_PAY= "order.do?huafubaoView";
	
	
	//=============================================好友==============================================
	/** 添加好友 */
	String ACTION_ATTENTION_ADD = "attention.do?add";
	/** 删除好友 */
	String ACTION_ATTENTION_DEL = "attention.do?del";
	/** 获取好友列表 */
	String ACTION_I_ATTENTION = "attention.do";
	/** 获取关注列表 */
	String ACTION_ATTENTION_I = "attention.do?attentioni";
	/** 获取互相关注列表 */
	String ACTION_BOTH_ATTENTION = "attention.do?bothAttention";
	/** 添加黑名单 */
	String ACTION_ADD_BLACKLIST = "set.do?addBlack";
	/** 移出黑名单 */
	String ACTION_DEL_BLACKLIST = "set.do?deleteBlacklist";
	/** 获取黑名单列表 */
	String ACTION_LIST_BLACKLIST = "set.do?blacklist";

	
	//=============================================消息==============================================
	/** 同步消息列表 */
	String ACTION_SYNC_MESSAGE = "msg.do?synMsgs";
	/** 发送消息 */
	String ACTION_SEND_MESSAGE = "msg.do?writeMsg";
	/** 删除消息和对话 */
	String ACTION_DELETE_MESSAGE = "msg.do?deleteMsg";
	/** 获取消息内容列表 */
	String ACTION_MESSAGE_CONTENT = "msg.do?contents";
	/** 获取同步标志 */
	String ACTION_SYNC_TIME = "msg.do?getPullTimes";
	/** 获取未读消息总数  */
	String ACTION_CHECK_NEWMSG = "msg.do?noReadAllCount";

	
	//=============================================推荐==============================================
	/** 列举首页推荐列表 */
	String ACTION_RECOMMEND = "recommend.do";
	/** 搜索用户 */
	String ACTION_SEARCH = "search.do";
	/** 获取我访问的好友列表 */
	String ACTION_I_VISIT = "look.do?ilook";
	/** 获取访问我的好友列表 */
	String ACTION_VISIT_ME = "look.do";
	/** 获取用户列表信息 */
	String ACTION_LIST_BASE_INFO = "set.do?getBaseUserInfo";
	/** 获取我访问的好友计数 */
	String ACTION_IVISIT_COUNT = "look.do?ilookCount";
	/** 获取访问我的好友计数 */
	String ACTION_VISITI_COUNT = "look.do?lookiCount";
	
	
	//============================================活动===============================================
	/** 发起活动 */
	String ACTION_ACTIVITY_NEW = "activity.do?addActivity";
	/** 删除活动 */
	String ACTION_ACTIVITY_DEL = "activity.do?delActivity";
	/** 我的活动列表 */
	String ACTION_MY_ACTIVITIES = "activity.do?userActivityJson";
	/** 城市活动列表 */
	String ACTION_ACTIVITIES_CITY = "activity.do?type=11";
	/** 省份活动列表 */
	String ACTION_ACTIVITIES_PROVINCE = "activity.do?type=10";
	/** 全国活动列表 */
	String ACTION_ACTIVITIES_ALL = "activity.do?type=1";
	/** 获取每日之星列表 */
	String ACTION_ACTIVITIES_DAILY = "activity.do?getDayStar";
	/** 点赞活动 */
	String ACTION_ACTIVITY_PRAISE = "activity.do?topActivity";
	/** 评论活动 */
	String ACTION_ACTIVITY_COMMENT = "activity.do?addComment";
	/** 删除评论 */
	String ACTION_ACTIVITY_COMMENT_DEL = "activity.do?delComment";
	/** 我评论过的活动 */
	String ACTION_ACTIVITY_COMMENT_MINE = "activity.do?getMyCommentIList";
	/** 最新评论过的活动 */
	String ACTION_ACTIVITY_COMMENT_LATEST = "activity.do?getCommentINew";
	/** 评论列表 */
	String ACTION_ACTIVITY_COMMENT_LIST = "activity.do?getCommentList";
	/** 活动内容 */
	String ACTION_ACTIVITY = "activity.do?getActivityByid";
	/** 最新送礼 */
	String ACTION_ACTIVITY_GIFT_LATEST = "gift.do?getNewGift";
	
	
	//===============================================其它===========================================
	/** 版本更新 */
	String ACTION_UPGRADE = "update.do";
	/** 获取聊天背景列表 */
	String ACTION_CHAT_BACKGROUNDS = "pageElemants.do";
	/** 设置聊天背景 */
	String ACTION_SET_CHAT_BACKGROUND = "pageElemants.do?saveUserBackImage";
	/** 获取保存的聊天背景 */
	String ACTION_GET_CHAT_BACKGROUND = "pageElemants.do?getUserBackImage";
	/** 删除聊天背景 */
	String ACTION_DEL_CHAT_BACKGROUND = "pageElemants.do?deleteUserBackImage";
	/** 用户投诉 */
	String ACTION_COMPLAINT = "complaint.do";
	/** 提交问题 */
	String ACTION_SUBMIT_ISSUE = "customService.do?submitProblem";
	/** 广告位显示内容--消息列表 */
	String ACTION_ADVERT_MESSAGE = "advert.do?adverttype=1";
	/** 广告位显示内容--查询页面 */
	String ACTION_ADVERT_SEARCH = "advert.do?adverttype=2";
	
	//==========================================请求中使用的关键字参数===============================
	String PARAM_USER_ID = "userid";
	/**
	 * FriendsLoader sends mUserId under this key; it may be the current openID or another user's
	 * id.
	 */
	String PARAM_SENDER_ID = "senderid";
	/**
	 * FriendsLoader sends its page counter as a decimal string, for example "2" on the second
	 * request.
	 */
	String PARAM_PAGE = "pageNo";
	String PARAM_TOP_ID = "minId";
	String PARAM_CHANNEL = "channel";
	String PARAM_LATITUDE = "latitude";
	String PARAM_LONGITUDE = "longitude";
	String PARAM_MESSAGE = "content";
	String PARAM_IDS = "ids";
	String PARAM_ATTENTION_ID = "attentionId";
	String PARAM_ICON_URL = "photoUrl";
	String PARAM_IMAGEFILE = "imageFile";	
	String PARAM_GIFT_ID = "giftid";
	String PARAM_ACTIVITY = "activityid";
	String PARAM_COMMENT_REPLY = "commentid";
	String PARAM_FLAG_REPLY = "reply";
	String PARAM_ICON_ID = "photo_id";
	String PARAM_COMPLAINT_UID = "cuid";
	String PARAM_COMPLAINT_REASON = "type";
	String PARAM_QQ = "qq";
	String PARAM_BLACKLIST_IDS = "blackids";
	String PARAM_IMAGE_ID = "imageid";
	String PARAM_MODEL = "model";
	String PARAM_PFKEY = "pfkey";
	String PARAM_ORDER_NUM = "orderNum";
	/**
	 * Sent by MessagesLoader with the value stored under ResultCode.PARAM_SYNC_TIME, whose key is
	 * the lowercase "syntime".
	 */
	String PARAM_SYNC_TIME = "synTime";
}
