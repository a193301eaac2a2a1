/*
 * Given an orgId, lists all its superior organizations in view "01", each as a map of id, name,
 * number and parentid. It runs after the inherited caller and signature checks.
 */
package kd.rpac.rpacp.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：查询所有上级组织
 */
public class GetAllSuperiorOrgs extends BasicWebApiForCosmicRPAOnlyPlugin{

    @Override
    public ApiResult doCustomService(Map<String,Object> params) {
        // A missing or empty orgId fails with a localized message. Otherwise the value must parse
        // as a long.
        if (params.get("orgId") == null || StringUtils.isEmpty(params.get("orgId").toString())) {
            return ApiResult.fail(ResManager.loadKDString("缺少参数orgId。", "GetAllSuperiorOrgs_0", "rpac-rpacp-webapi", new Object[0]));
        } else {
            // Results keep the order of the ids returned here, and the list is presized to their
            // count.
            List<Long> parentIds = OrgUnitServiceHelper.getAllSuperiorOrgs("01", Long.parseLong(params.get("orgId").toString()));
            List<Map<String,Object>> response=new ArrayList<Map<String,Object>>(parentIds.size());
            for (Long id : parentIds)
            {
                Map<String,Object> map=new HashMap<String,Object>();
               // Runs one structure query per superior id, restricted to view number "01" so each
               // id resolves to its entry in the same view passed above.
               DynamicObject orgStructure = BusinessDataServiceHelper.loadSingle("bos_org_structure", "org.id,org.name,org.number,parent.id", new QFilter[]{new QFilter("org", "=", id), new QFilter("view.number", "=", "01")});
               map.put("id",id);
               map.put("name",orgStructure.get("org.name"));
               map.put("number",orgStructure.get("org.number"));
               map.put("parentid",orgStructure.get("parent.id"));
               response.add(map);
			}
            return ApiResult.success(response);
        }
    }
}
