/*
 * Returns every organization in structure view 1 whose organization is enabled and whose structure
 * entry is not frozen. Each one is a map with id, name, number and parentid. It relies on the
 * inherited caller and signature checks and ignores its params.
 */
package kd.rpac.rpacp.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 描述：查询所有组织
 */
public class GetAllOrgs extends BasicWebApiForCosmicRPAOnlyPlugin {
    private static final Log logger = LogFactory.getLog(GetAllOrgs.class);

    @Override
    public ApiResult doCustomService(Map<String,Object> params) {
        logger.info("GetAllOrgs接口————————查询所有组织");
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter viewFilter = new QFilter("view", "=", 1);
        viewFilter=viewFilter.and(new QFilter("org.enable", "=", '1'));
        viewFilter=viewFilter.and(new QFilter("isfreeze", "=", false)); 
        QFilter[] filters=new QFilter[]{viewFilter};
        // Loads through the cache-backed helper and uses only the map's values, giving one result
        // entry per structure row.
        Map<Object, DynamicObject> strucObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.id,org.name,org.number,parent.id", filters);
        // When nothing matches, the empty list is still returned as a success.
        if (!CollectionUtils.isEmpty(strucObjMap))
        {
            for (DynamicObject strucObj : strucObjMap.values())
            {
                Map<String,Object> map=new HashMap<>();
                map.put("id",strucObj.get("org.id"));
                map.put("name",strucObj.get("org.name"));
                map.put("number",strucObj.get("org.number"));
                map.put("parentid",strucObj.get("parent.id"));
                list.add(map);
            }
        }
        return ApiResult.success(list);
    }
}
