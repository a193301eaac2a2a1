/*
 * Exposes REST endpoints under /basic, each of which forwards its arguments to an operation of the
 * RpaService business service of the rpacp app in the rpac cloud through
 * DispatchServiceHelper.invokeBizService, then wraps the returned value in a CustomApiResult.
 * Every endpoint logs before and after the call and turns a thrown exception into a fail result
 * with code -1 and a localized message. Only getProcessList first resolves the caller, mapping a
 * username or phone number to a bos_user id, and getTaskLogUrl makes relative log paths absolute.
 * The class holds nothing but constants, so its endpoints can be called in any order.
 */
package kd.rpac.rpacp.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

@ApiController(value = "rpac", desc = "rpacAPI控制类")
@ApiMapping("/basic")
public class RpacApiController {
	private static final Log logger = LogFactory.getLog(RpacApiController.class);
	/**
	 * Used as the resource project for every ResManager.loadKDString lookup in this class.
	 */
	private static final String SYSTEMTYPE = "rpac-rpacp-webapi";
	private static final String RPACP = "rpacp";
	private static final String RPASERVICE = "RpaService";
	
	@ApiPostMapping("/getProcessList")
	public CustomApiResult<Object> getProcessListService(@Valid @ApiParam(required =true, value="苍穹平台用户名/手机号")String user,
			@ApiParam("流程标签")String procLabel) {
		
		// The service receives the internal user id, not the account text, so an unknown account
		// fails here before any service call.
		String userId = queryUserIdByAccount(user);
		if (userId == null) {
			return CustomApiResult.fail("-1", ResManager.loadKDString("用户不存在", "RpacApiController_8", SYSTEMTYPE, new Object[0]));
		}
		
		List<Map<String,Object>> listResult; 
		try {
			logger.info("api——获取流程列表...");
			listResult = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("rpac", RPACP, RPASERVICE, "getProcessList", new Object[] {userId,procLabel});
			logger.info("api——获取流程成功!");
		} catch(KDException ex) {
			logger.error("api——获取流程失败：",ex);
			
			// A KDException whose message contains the same localized user-not-found text is
			// answered as success with an empty list, so such a caller sees no processes instead
			// of an error.
			if (ex.getMessage().contains(ResManager.loadKDString("用户不存在", "RpacApiController_8", SYSTEMTYPE, new Object[0]))) {
				List<Map<String,Object>> emptyList = new ArrayList<Map<String,Object>>();
				return CustomApiResult.success(emptyList);
			}
			// Any other KDException passes its own message through to the caller, unlike the fixed
			// message used in the catch below.
			return CustomApiResult.fail("-1", ex.getMessage());
			
		} catch (Exception ex) {
			logger.error("api——获取流程失败：",ex);
			return CustomApiResult.fail("-1", ResManager.loadKDString("获取流程失败!", "RpacApiController_1", SYSTEMTYPE, new Object[0]));
		}
		
		return CustomApiResult.success(listResult);
	}
	
	@ApiPostMapping("/getRobotList")
	public CustomApiResult<Object> getRobotListService(@Valid @ApiParam(required =true, value="流程id")String processId) {
		List<Map<String,Object>> result;
		try {
			logger.info("api——获取机器人列表...");
			// The processId is passed unchanged, and the result is cast to the list shape the
			// service returns.
			result = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("rpac", RPACP, RPASERVICE, "getRobotList", new Object[] {processId});
			logger.info("api——获取机器人列表成功!");
		} catch (Exception ex) {
			logger.error("api——获取机器人列表失败：",ex);
			return CustomApiResult.fail("-1", ResManager.loadKDString("获取机器人失败!", "RpacApiController_2", SYSTEMTYPE, new Object[0]));
		}
		return CustomApiResult.success(result);
	}
	
	@ApiPostMapping("/addTask")
	public CustomApiResult<Object> addTaskService(@Valid @ApiParam(required =true, value="流程编码")String procCode,
			@Valid @ApiParam(required =true, value="机器人id")String robotId,
			@ApiParam("流程版本号")String processVersion,
			@ApiParam("流程参数")List<Map<String, String>> params) {
		
		String taskId;
		try {
			logger.info("api——新增流程任务...");
			// processVersion and params are optional, so null may reach the service in those
			// positions; the returned task id is handed back as is.
			taskId = (String)DispatchServiceHelper.invokeBizService("rpac", RPACP, RPASERVICE, "addTask", new Object[] {procCode,robotId,processVersion,params});
			logger.info("api——新增流程任务成功!");
		} catch (Exception ex) {
			logger.error("api——新增流程任务失败：",ex);
			return CustomApiResult.fail("-1", ResManager.loadKDString("新增任务失败!", "RpacApiController_3", SYSTEMTYPE, new Object[0]));
		}
		return CustomApiResult.success(taskId);
	}
	
	@ApiPostMapping("/getTaskLogUrl")
	public CustomApiResult<Object> getTaskLogUrlService(@Valid @ApiParam(required =true, value="任务id")String taskId) {
		String logurl;
		try {
			logger.info("api——获取任务运行日志url...");
			logurl = (String)DispatchServiceHelper.invokeBizService("rpac", RPACP, RPASERVICE, "getTaskLogUrl", new Object[] {taskId});
			logger.info("api——获取任务运行日志url成功!");
			if (!logurl.startsWith("http")) {
				logurl = RequestContext.get().getClientFullContextPath() + logurl;
			}
		} catch ( Exception ex) {
			logger.error("api——获取任务运行日志url失败：",ex);
			return CustomApiResult.fail("-1", ResManager.loadKDString("获取任务运行日志url失败!", "RpacApiController_4", SYSTEMTYPE, new Object[0]));
		}
		return CustomApiResult.success(logurl);
	}
	
	@ApiPostMapping("/getTaskInfo")
	public CustomApiResult<Object> getTaskInfoService(@Valid @ApiParam(required =true, value="任务id")String taskId) {
		Map<String, Object> response;
		try {
			logger.info("api——获取任务信息...");
			response = (Map<String, Object>)DispatchServiceHelper.invokeBizService("rpac", RPACP, RPASERVICE, "getTaskInfo", new Object[] {taskId});
			logger.info("api——获取任务信息成功!");
		} catch (Exception ex) {
			logger.error("api——获取任务信息失败：",ex);
			return CustomApiResult.fail("-1", ResManager.loadKDString("获取任务信息失败!", "RpacApiController_5", SYSTEMTYPE, new Object[0]));
		}
		return CustomApiResult.success(  response);
	}
	
	@ApiPostMapping("/getProcessParams")
	public CustomApiResult<Object> getProcessParamsService(@Valid @ApiParam(required =true, value="流程编号")String procCode,
			@ApiParam("流程版本号")String procVer) {
		List<Map<String,String>> mapList;
		try {
			logger.info("api——获取流程参数...");
			// The operation name passed to the service must match its method name exactly,
			// spelling included.
			mapList = (List<Map<String,String>>)DispatchServiceHelper.invokeBizService("rpac", RPACP, RPASERVICE, "getProcessParms", new Object[] {procCode,procVer});
			logger.info("api——获取流程参数成功!");
		} catch (Exception ex) {
			logger.error("api——获取流程参数失败：",ex);
			return CustomApiResult.fail("-1", ResManager.loadKDString("获取流程参数失败!", "RpacApiController_6", SYSTEMTYPE, new Object[0]));
		}
		return CustomApiResult.success (mapList);
	}

	@ApiPostMapping("/encryptStr")
	public CustomApiResult<Object> encryptStrService(@Valid @ApiParam(required =true, value="待加密字符串")String str) {
		String encryptedStr;
		try {
			logger.info("api——字符串加密...");
			// Encryption happens entirely in the service's passwordEncrypt operation, and its
			// string is returned unchanged.
			encryptedStr = (String) DispatchServiceHelper.invokeBizService("rpac", RPACP, RPASERVICE, "passwordEncrypt", new Object[] {str});
			logger.info("api——字符串加密成功!");
		} catch (Exception ex) {
			logger.error("api——字符串加密：",ex);
			return CustomApiResult.fail("-1", ResManager.loadKDString("字符串加密失败!", "RpacApiController_7", SYSTEMTYPE, new Object[0]));
		}
		return CustomApiResult.success(encryptedStr);
	}
	
	/**
	 * Maps a login account to its bos_user id as a string, or returns null when no user matches.
	 */
	private String queryUserIdByAccount(String account) {
		ORM orm = ORM.create();
		logger.info("查询账户的userid：-----：" + account);
		QFilter[] qFilters;
		//判断用手机号还是用户名登录
		if (ValidationUtils.isPhone(account)) {
			qFilters = new QFilter[]{
					new QFilter("phone", "=", account)
			};
		}else {
			qFilters = new QFilter[]{
					new QFilter("username", "=",account)
			};
		}
		// Only the id field is loaded, and queryOne yields null when the filter matches no user.
		DynamicObject user = orm.queryOne("bos_user", "id", qFilters);
		if (user != null) {
			logger.info("账户的userid：-----：" + user.get("id").toString());
			// The id is turned into a string because the service takes the user id as a string
			// argument.
			return user.get("id").toString();
		}else {
			return null;
		}
	}

}
