/*
 * Returns information for the given user ids. When none are given, it covers all users holding any
 * role in RoleEnum.
 */
package kd.rpac.rpacp.webapi;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.rpac.rpacp.business.UserHelper;
import kd.rpac.rpacp.common.enums.RoleEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：根据用户ID查询用户信息
 */
public class GetUserInfo extends BasicWebApiForCosmicRPAOnlyPlugin{

    @Override
    public ApiResult doCustomService(Map<String,Object> params) {
        List<Map<String, Object>> response;
        if (params.get("userIds") == null || StringUtils.isEmpty(params.get("userIds").toString())) {
            List<Long> userids =UserHelper.queryUserIdByRoleId(RoleEnum.getAllRoleId());
            response=UserHelper.getUerInfo(userids);
        } else {
            // userIds is parsed as a JSON array of longs, for example "[101,102]".
            List<Long> ids = JSONArray.parseArray(params.get("userIds").toString(),Long.class);
            response=UserHelper.getUerInfo(ids);
        }
        return ApiResult.success(response);
    }
}
