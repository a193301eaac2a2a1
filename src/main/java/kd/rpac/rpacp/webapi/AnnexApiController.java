/*
 * Exposes two POST endpoints under /basic. getPkId resolves a record's primary key from its code,
 * and getAnnexFileInfo lists download information for a record's attachments. getAnnexFileInfo
 * runs three stages in order: load the record, check the current user's permission unless they are
 * an administrator, then gather the files. Each stage returns its own failure code (-1, -3 or -4)
 * instead of continuing. Exceptions are caught and returned as failure results rather than thrown.
 */
package kd.rpac.rpacp.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

@ApiController(value = "rpac", desc = "附件下载控制类")
@ApiMapping("/basic")
public class AnnexApiController {

  private static final Log logger = LogFactory.getLog(AnnexApiController.class);

  /**
   * Initial capacity for each per-file result map, which holds four entries: url, size, filename
   * and key.
   */
  public static final int INITIALIZATION = 4;

    @ApiPostMapping("/getPkId")
    public CustomApiResult<Object> getPkId(@Valid @ApiParam(required = true, value = "单据标识") String entityNumber,
      @Valid @ApiParam(required = true, value = "单据编码") String number)  {

   try {
        Map<String, Object> resultInfo = new HashMap<String, Object>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		DataEntityPropertyCollection dataEntityProperties = mainEntityType.getProperties();
		// "billno" is used only when the entity has no "number" property but has "billno". In
		// every other case, including entities with neither, the query is on "number".
		String fieldName = "number";
		if(dataEntityProperties.containsKey("number"))
			fieldName = "number";
		else if (dataEntityProperties.containsKey("billno"))
			fieldName = "billno";

		// Any exception while loading the record or reading its primary key is reported as a
		// missing form or record. The outer handler catches failures that happen earlier, such as
		// looking up metadata for an unknown entity number.
		try{
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityNumber, new QFilter[] {
					new QFilter(fieldName, "=", number) });
			resultInfo.put("id", dynamicObject.getPkValue());
		    return CustomApiResult.success(resultInfo);
		}catch (Exception e) {
			logger.error("api——表单不存在/数据不存在：",e); 
			return CustomApiResult.fail("-1", ResManager.loadKDString("表单不存在/数据不存在", "AnnexApiController_3", "rpac-rpacp-webapi", new Object[0]));
		}


   }catch (Exception e) {
    logger.error("api——获取getPkId失败：",e);
	return CustomApiResult.fail("-1", ResManager.loadKDString("获取getPkId失败", "AnnexApiController_5", "rpac-rpacp-webapi", new Object[0]));
   }
 }


    @ApiPostMapping("/getAnnexFileInfo")
    public CustomApiResult<Object> getAnnexFileInfo(@Valid @ApiParam(required = true, value = "应用Id") String appId,
      @Valid @ApiParam(required = true, value = "单据标识") String entityNumber,
      @Valid @ApiParam(required = true, value = "单据内码id") String pkId)  {

		DynamicObject dynamicObject;
		try{
			dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
		}catch (Exception e) {
			logger.error("api——表单不存在/数据不存在：",e);
			return CustomApiResult.fail("-1", ResManager.loadKDString("表单不存在/数据不存在", "AnnexApiController_3", "rpac-rpacp-webapi", new Object[0]));
		}


		try {
			// Administrators skip the check. For other users, a false result returns code -3 with
			// a message naming the user, app and entity. Any exception thrown by the check returns
			// -4 with the exception's message.
			if(!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
				Boolean hasPerm=PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber, "47150e89000000ac");
				if(!hasPerm) {
					String sMessage = String.format(ResManager.loadKDString("用户%1$s没有应用【%2$s】的表单【%3$s】的查看权限", "AnnexApiController_20", "rpac-rpacp-webapi", new Object[0]),RequestContext.get().getUserName(),appId,entityNumber);
					return CustomApiResult.fail("-3", sMessage);
					}
				}
		} catch (Exception e) {
			logger.error("api——权限校验异常：",e);
			return CustomApiResult.fail("-4", e.getMessage());
			}

    try {
        List<Map<String, String>> resultInfo = new ArrayList<Map<String, String>>();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		DataEntityPropertyCollection dataEntityProperties = mainEntityType.getProperties();
		for (IDataEntityProperty property : dataEntityProperties) {
			// Attachment fields are recognised by an exact match on the property's runtime class
			// name, so only properties of that exact class are collected.
			if(property.getClass().getName().equals("kd.bos.entity.property.AttachmentProp")) {
				// Reloads the record by primary key with only this attachment property selected.
				// Each row's "fbasedataId" object then supplies the url, size and name.
				DynamicObject file = BusinessDataServiceHelper.loadSingle(entityNumber, property.getName(), new QFilter[] {
						new QFilter("id", "=", dynamicObject.getPkValue()) });
				DynamicObjectCollection attachmentRows = (DynamicObjectCollection) file.get(property.getName());
				for (DynamicObject field : attachmentRows) {
					Map<String, String> map = new HashMap<String, String>(INITIALIZATION);
					DynamicObject fbasedataId = field.getDynamicObject("fbasedataId");
					// UrlService turns field attachment urls into full urls, whereas panel
					// attachment urls below are returned as supplied.
					map.put("url", UrlService.getAttachmentFullUrl(fbasedataId.get("url").toString()));
					map.put("size", fbasedataId.get("size").toString());
					map.put("filename", fbasedataId.get("name").toString());
					map.put("key", property.getName());
					resultInfo.add(map);
					}
				}
			}

		// 附件面板的key
		List<String> attachKeyList = new ArrayList<>();
		// Only this map's keys are used. Each key is an attachment panel whose files are fetched
		// separately and tagged with that key, so field files and panel files end up in one flat
		// list.
		Map<String, String> attachmentMap = AttachmentServiceHelper.getAttachmentsForApi(entityNumber,pkId);
		Set<String> attachmentPanelKeys = attachmentMap.keySet();
		attachKeyList.addAll(attachmentPanelKeys);
		for (String attachmentKey : attachKeyList) {
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityNumber,pkId,attachmentKey);
			if (attachments != null && !attachments.isEmpty()) {
				for (Map<String, Object> attachment : attachments) {
					Map<String, String> map = new HashMap<String, String>(INITIALIZATION);
					map.put("url", attachment.get("url").toString());
					map.put("size", attachment.get("size").toString());
					map.put("filename", attachment.get("name").toString());
					map.put("key", attachmentKey);
					resultInfo.add(map);
					}
				}
			}
   
	    return CustomApiResult.success(resultInfo);


   }catch (Exception e) {
    logger.error("api——获取文件下载url异常：",e); 
	return CustomApiResult.fail("-1", ResManager.loadKDString("获取文件下载url异常", "AnnexApiController_4", "rpac-rpacp-webapi", new Object[0]));
   }
 }

}
