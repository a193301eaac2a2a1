/*
 * Exposes a POST endpoint that sends one notification, built from a parameter map, through the
 * message center, SMS or email channel. doCustomService first requires non-empty title, content,
 * tag, channelType and receivers, then builds one MessageInfo holding the same text in every
 * locale. It then fills in the parts specific to the channel: user ids resolved by checkAccount,
 * phone numbers checked by checkPhone, or addresses checked by checkEmail with optional
 * attachments checked by checkFileSuffix. Only after every check passes is the message handed to
 * MessageCenterServiceHelper, and the returned id becomes the API result.
 */
package kd.rpac.rpacp.webapi;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.message.api.MessageChannels;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

@ApiController(value = "rpac", desc = "消息推送API控制类")
@ApiMapping("/push")
public class PushMessageApiController {
	
	private static final Log logger = LogFactory.getLog(PushMessageApiController.class);
			
    private static String TITLE = "title";
    
    private static String CONTENT = "content";
    
    private static String TAG = "tag";
    
    private static String CHANNELTYPE = "channelType";
    
    private static String RECEIVERS= "receivers";
    
    private static String TYPE = "type";

    private static String EMAIL = "email";
    private static String EMAILCR = "emailCR";
    private static String EMAILSR = "emailSR";
    
    private static String FILE = "file";
    
    private static String BOS_USER = "bos_user";
    
    private static String RPACP_APPHOME = "rpacp_apphome";
    /**
     * Suffixes are matched exactly and are case-sensitive, so "a.PDF" is rejected while "a.pdf"
     * passes.
     */
    private static List FILE_SUFFIXES = Arrays.asList("pdf","xlsx","xls","docx","doc","rar","zip","jpg","jpeg","png","txt","csv");
    
	/*
	 * params
	 * 
	 * 通用必填: <title>、<content>、<tag>、<channelType>、<receivers>
	 * 
	 * <email>:
	 * <title>：邮件主题必填
	 * <content>: 邮件内容必填
	 * <receivers>: 收件人邮箱 数组
	 * <emailCR>: 邮件抄送列表 允许
	 * <emailSR>：邮件密送列表 允许
	 * <file>: 存放附件名称 -- Base64格式字符串 允许
	 * 
	 *<sms>:
	 * <title>：短信内容标题
	 * <content>: 短信内容，不超过450
	 * <receivers>: 手机号码，数组
	 * 
	 *<mc>
	 *	<title>：消息标题
	 *	<content>: 消息内容
	 * 	<tag>: 消息分组标识
	 * 	<type>: 消息类型
	 * 	<receivers>: 系统用户手机/账号 数组
	 */
    @ApiPostMapping("/message")
	public CustomApiResult<Object> doCustomService(@ApiParam(value = "入参params") Map<String,Object> params) {
    	
    	// Checks run in the order title, content, tag, channelType, receivers, and only the first
    	// missing one is reported, with code "-1". The test uses toString(), so an empty list
    	// (toString "[]") passes as present.
    	if(params.get(TITLE)==null || StringUtils.isEmpty(params.get(TITLE).toString())) {
    		return CustomApiResult.fail("-1", String.format(ResManager.loadKDString("缺少参数:%s","PushMessageApiController_14", "rpac-rpacp-webapi", new Object[0]),TITLE));
    	}
    	
    	if(params.get(CONTENT)==null || StringUtils.isEmpty(params.get(CONTENT).toString())) {
    		return CustomApiResult.fail("-1", String.format(ResManager.loadKDString("缺少参数:%s","PushMessageApiController_14", "rpac-rpacp-webapi", new Object[0]), CONTENT));
    	}
    	
    	if(params.get(TAG)==null || StringUtils.isEmpty(params.get(TAG).toString())) {
    		return CustomApiResult.fail("-1", String.format(ResManager.loadKDString("缺少参数:%s","PushMessageApiController_14", "rpac-rpacp-webapi", new Object[0]), TAG));
    	}
    	
    	if(params.get(CHANNELTYPE)==null || StringUtils.isEmpty(params.get(CHANNELTYPE).toString())) {
    		return CustomApiResult.fail("-1", String.format(ResManager.loadKDString("缺少参数:%s","PushMessageApiController_14", "rpac-rpacp-webapi", new Object[0]), CHANNELTYPE));
    	}
    	
    	if(params.get(RECEIVERS)==null || StringUtils.isEmpty(params.get(RECEIVERS).toString())) {
    		return CustomApiResult.fail("-1", String.format(ResManager.loadKDString("缺少参数:%s","PushMessageApiController_14", "rpac-rpacp-webapi", new Object[0]), RECEIVERS));
    	}
    	
    	String messageTitle = params.get(TITLE).toString();
    	String messageContent = params.get(CONTENT).toString();
    	String messageTag = params.get(TAG).toString();
    	String channelType = params.get(CHANNELTYPE).toString();
    	
    	MessageInfo message = new MessageInfo();
		// The same text goes into the en, zh_CN and zh_TW values so that readers see it whatever
		// their locale.
		ILocaleString title = new LocaleString();
		title.setLocaleValue_en(messageTitle);
		title.setLocaleValue_zh_CN(messageTitle);
		title.setLocaleValue_zh_TW(messageTitle);
		
		ILocaleString content = new LocaleString();
		content.setLocaleValue_en(messageContent);
		content.setLocaleValue_zh_CN(messageContent);
		content.setLocaleValue_zh_TW(messageContent);
		
		ILocaleString tag = new LocaleString();
		tag.setLocaleValue_en(messageTag);
		tag.setLocaleValue_zh_CN(messageTag);
		tag.setLocaleValue_zh_TW(messageTag);
		
		message.setMessageTitle(title);//消息推送标题
		message.setMessageContent(content);//消息推送内容
		message.setMessageTag(tag);//消息Tag
		message.setEntityNumber(RPACP_APPHOME);
		message.setSenderName("RPA");//消息的发送人姓名
		
		// If channelType matches none of the three channel numbers, no branch runs and the message
		// is sent with only the common fields set. A parameter of the wrong type makes a cast fail
		// inside this block, and that case ends in the catch below.
		try {
	    	//消息中心
			if(MessageChannels.MC.getNumber().equals(channelType)) {
				logger.info("推送消息到消息中心");
				
				// type is required only for the message center channel and is checked after the
				// common parameters.
				if(params.get(TYPE)==null || StringUtils.isEmpty(params.get(TYPE).toString())) {
					return CustomApiResult.fail("-1", String.format(ResManager.loadKDString("缺少参数:%s","PushMessageApiController_14", "rpac-rpacp-webapi", new Object[0]), TYPE));
				}
				//消息类型
				String type = params.get(TYPE).toString();
				message.setType(type);
				message.setNotifyType(MessageChannels.MC.getNumber());
				
				//推送接收人
				List<String> receivers = (List<String>)params.get(RECEIVERS);
				// Every receiver must resolve to a user. Even one unknown entry fails the whole
				// request with code "-2" and lists the unresolved values as a JSON array, so no
				// partial send happens.
				Map<String,List<String>> map = this.checkAccount(receivers);
				List<String> failUser = map.get("fail");
				if(failUser.size()>0) {
					return CustomApiResult.fail("-2",String.format(ResManager.loadKDString("以下账户在系统不存在：%s","PushMessageApiController_15", "rpac-rpacp-webapi", new Object[0]),JSONArray.toJSONString(failUser)));
				}
				// checkAccount returns ids as strings, and they are parsed back into Long.
				// Duplicate receivers resolve to duplicate ids.
				List<Long> userIds = new ArrayList<Long>(map.get("success").size());
				for(String e : map.get("success")) {
					userIds.add(Long.valueOf(e));
				}
				
				message.setUserIds(userIds);//消息的接收人用户id列表
				
			}
			
			//短信
			else if(MessageChannels.SMS.getNumber().equals(channelType)) {
				logger.info("推送短信");
				// The limit counts Java chars, so a 451-char content is rejected before any phone
				// is checked.
				if(messageContent.length()>450) {
					return CustomApiResult.fail("-2", ResManager.loadKDString("短信内容超过450","PushMessageApiController_4", "rpac-rpacp-webapi", new Object[0]));
				}
				
				message.setNotifyType(MessageChannels.SMS.getNumber());
				//推送接收人
				List<String> receivers = (List<String>)params.get(RECEIVERS);

				// A single bad number rejects the request. An empty list passes because the loop
				// never runs.
				if(!this.checkPhone(receivers)) {
					return CustomApiResult.fail("-2",ResManager.loadKDString("手机格式不正确","PushMessageApiController_5", "rpac-rpacp-webapi", new Object[0]));
				}
				
				// The channel takes the phone list through the message params under the key
				// "phone", not through user ids.
				Map<String,Object> phoneMap = new HashMap<String,Object>();
				phoneMap.put("phone", receivers);		
				message.setParams(phoneMap);
			}
			
			//邮件
			else if(MessageChannels.EMAIL.getNumber().equals(channelType)) {
				logger.info("推送邮件");
				message.setNotifyType(MessageChannels.EMAIL.getNumber());
				
				//推送接收人
				List<String> receivers = (List<String>)params.get(RECEIVERS);

				if(!this.checkEmail(receivers)) {
					return CustomApiResult.fail("-2",ResManager.loadKDString("邮箱格式不正确","PushMessageApiController_6", "rpac-rpacp-webapi", new Object[0]));
				}
				
				Map<String,Object> emailMap = new HashMap<String,Object>();
				
				emailMap.put(EMAIL, receivers);
				
				// Copy (emailCR) and blind-copy (emailSR) lists are optional. When present, each
				// is validated like the main list and stored in the params under its own parameter
				// name.
				if(params.get(EMAILCR)!=null) {
					List<String> emailCR = (List<String>)params.get(EMAILCR);
					if(!this.checkEmail(emailCR)) {
						return CustomApiResult.fail("-2",ResManager.loadKDString("邮箱格式不正确","PushMessageApiController_6", "rpac-rpacp-webapi", new Object[0]));
					}
					emailMap.put(EMAILCR, emailCR);
				}
				
				if(params.get(EMAILSR)!=null) {
					List<String> emailSR = (List<String>)params.get(EMAILSR);
					if(!this.checkEmail(emailSR)) {
						return CustomApiResult.fail("-2",ResManager.loadKDString("邮箱格式不正确","PushMessageApiController_6", "rpac-rpacp-webapi", new Object[0]));
					}
					emailMap.put(EMAILSR, emailSR);
				}
				
				// 存放附件
				if (params.get(FILE) != null) {
					logger.info("需要发送附件-----");
					// file maps each attachment name to its Base64 content. Both lists are filled
					// in the same iteration, so names and byte arrays stay aligned by index.
					Map<String, String> fileMap = (Map<String, String>)params.get(FILE);
		    		MessageAttachment aMessageAttachment = new MessageAttachment();
		    		List<byte[]> bytelist = new ArrayList<>();
		    		List<String> attachmentNames = new ArrayList<>();
		    		for(Map.Entry entry : fileMap.entrySet()) {
			    		byte[] bytes = Base64.decodeBase64(entry.getValue().toString());
			    		
			    		// The limit applies to decoded bytes: 5 * 1024 * 1024 = 5,242,880. Size is
			    		// checked before the suffix, and any failing entry returns at once,
			    		// discarding what was collected so far.
			    		if(bytes.length > 5 * 1024 * 1024) {//不能大于5M
			    			return CustomApiResult.fail("-2", ResManager.loadKDString("附件文件大于5M","PushMessageApiController_7", "rpac-rpacp-webapi", new Object[0]));
			    		}
			    		if(!this.checkFileSuffix(entry.getKey().toString())) {
			    			return CustomApiResult.fail("-2", ResManager.loadKDString("附件文件格式不正确","PushMessageApiController_8", "rpac-rpacp-webapi", new Object[0]));
			    		}
			    		bytelist.add(bytes);
			    		attachmentNames.add(entry.getKey().toString());
		    		}
					aMessageAttachment.setAttachmentNames(attachmentNames);
					aMessageAttachment.setAttachments(bytelist);
		    		message.setAttachment(aMessageAttachment);
		    	}
				// The email params are set even when no attachment was given, so the receiver
				// lists always reach the channel.
				message.setParams(emailMap);
			}
			
			// A null id is treated as a failed send with code "-1". A non-null id is returned
			// together with a hint on where to look for send failures.
			Long msgId = MessageCenterServiceHelper.sendMessage(message);
			
			if (msgId != null) {
				logger.info("消息推送到消息平台成功");
				Map<String, Object> responseMap = new HashMap<>();
				responseMap.put("msgId", msgId);
				responseMap.put("desc", ResManager.loadKDString("已提交通知请求，待系统发送。如未收到通知，请到苍穹系统【系统管理】->【消息平台】->【消息日志】查看发送失败原因。", "PushMessageApiController_9", "rpac-rpacp-webapi", new Object[0]));
				return CustomApiResult.success(responseMap);
			}else {
				logger.error("消息推送失败");
				return CustomApiResult.fail("-1", ResManager.loadKDString("推送失败", "PushMessageApiController_10", "rpac-rpacp-webapi", new Object[0]));
			}
			
		}catch (Exception e) {
			// Any exception thrown after the common checks, including a cast failure or a query
			// error, is logged with its stack trace and reported as code "-1".
			logger.error("消息推送异常：",e);
			return CustomApiResult.fail("-1", ResManager.loadKDString("推送异常","PushMessageApiController_11", "rpac-rpacp-webapi", new Object[0]));
		}
	}
    
    //校验邮箱格式是否正确
    private boolean checkEmail(List<String> email) {
    	// Stops at the first address that ValidationUtils rejects and returns false for the whole
    	// list.
    	for(int i=0;i<email.size();i++) {
    		if(!ValidationUtils.isEmail(email.get(i))) {
    			return false;
    		}
    	}
    	return true;
    }
    
    //校验手机格式是否正确
    private boolean checkPhone(List<String> phone) {
    	for(int i=0;i<phone.size();i++) {
    		if(!ValidationUtils.isPhone(phone.get(i))) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Resolves each receiver to a bos_user id. The result map always holds both keys: "fail" lists
     * the inputs that matched no user, and "success" holds the matched ids as strings.
     */
    private Map<String,List<String>> checkAccount(List<String> account) {
    	Map<String,List<String>> map = new HashMap<String,List<String>>();
    	List<String> failUser = new ArrayList<String>();
    	List<String> successUser = new ArrayList<String>();
    	ORM.create();
    	for(int i=0;i<account.size();i++) {
    		DynamicObject user;
    		//手机号
    		if(ValidationUtils.isPhone(account.get(i))) {
    			logger.info("校验电话号码是否存在系统-----："+account.get(i));
    			QFilter[] qFilters = new QFilter[1];
    			qFilters[0] = new QFilter("phone", "=", account.get(i));
    			user = QueryServiceHelper.queryOne(BOS_USER, "id", qFilters);
    		}
    		//账号
    		else {
    			logger.info("校验用户账号是否存在系统-----："+account.get(i));
    			QFilter[] qFilters = new QFilter[1];
    			qFilters[0] = new QFilter("username", "=", account.get(i));
    			user = QueryServiceHelper.queryOne(BOS_USER, "id", qFilters);
    		}
    		// queryOne returning null means no user matched. Otherwise only the id field is read,
    		// because the query selected only "id".
    		if(user == null) {
    			failUser.add(account.get(i));
    		}
    		else {
    			successUser.add(user.getString("id"));
    		}
    	}
    	map.put("fail", failUser);
    	map.put("success", successUser);
    	return map;
    }
    
	//校验文件后缀
	private boolean checkFileSuffix(String fileName) {
		logger.info("检查文件后缀-----："+fileName);
		// The suffix is the text after the last dot. For "report.final.xlsx" the split gives
		// ["report","final","xlsx"] and "xlsx" is checked, while a name with no dot is checked as
		// a whole, for example "zip".
		String[] split = fileName.split("\\.");
		String suffix = split[split.length - 1];
		if(!FILE_SUFFIXES.contains(suffix)) {
			return false;
		}
		return true;
	}
}
