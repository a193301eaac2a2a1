/*
 * Returns information about the user making the request, taken from the request context, once the
 * inherited checks pass.
 */
package kd.rpac.rpacp.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.rpac.rpacp.business.UserHelper;

public class LoginAuth extends BasicWebApiForCosmicRPAOnlyPlugin {

    @Override
    public ApiResult doCustomService(Map<String,Object> params) {

        Long userId=Long.valueOf(RequestContext.get().getUserId());
        List<Long> userIds=new ArrayList<Long>();
        userIds.add(userId);
        List<Map<String, Object>> response=UserHelper.getUerInfo(userIds);
        // Only the first entry is returned. An empty result fails with a localized "query failed"
        // message.
        if(response.size()>0){
            return ApiResult.success(response.get(0));
        }else{
            return ApiResult.fail(ResManager.loadKDString("查询失败", "LoginAuth_0", "rpac-rpacp-webapi", new Object[0]));
        }
    }
}
