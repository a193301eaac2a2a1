/*
 * Looks up platform users through the data services. queryUserIdByRoleId loads the user-role rows
 * of each given role and collects the distinct user ids. getUerInfo takes a list of such ids and
 * reads six fields of each user into a map. The first method's output is a list of the kind the
 * second takes.
 */
package kd.rpac.rpacp.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：用户查询
 */
public class UserHelper {

    /**
     * 查询拥有任一角色的用户id
     */
    public static List<Long> queryUserIdByRoleId(List<String> roleIds) {
        List<Long> userIds = new ArrayList<>();
        // One load per role, and the contains check drops ids already seen, so ids keep first-seen
        // order: roles A→[2,3] and B→[3,4] give [2,3,4].
        for (String roleId : roleIds) {
            for (DynamicObject userRole : BusinessDataServiceHelper.load("perm_userrole", "user", new QFilter[]{new QFilter("role", "=", roleId)})) {
                // Parsing the id through its string form gives a Long whatever numeric type the
                // row holds.
                Long userId = Long.valueOf(userRole.get("user.id").toString());
                if (!userIds.contains(userId)) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

    /**
     * 查询用户信息：id、工号、姓名、用户名、手机、邮箱
     */
    public static List<Map<String, Object>> getUerInfo(List<Long> userIds) {
        List<Map<String, Object>> userInfos = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name,username,phone,email", new QFilter[]{new QFilter("id", "=", userId)});
            // Ids with no bos_user row are skipped, so the result can be shorter than the input
            // and positions need not match ids.
            if (user != null) {
                Map<String, Object> userInfo = new HashMap<>();
                // These keys match the select list above, so each map has exactly these six
                // entries.
                for (String field : new String[]{"id", "number", "name", "username", "phone", "email"}) {
                    userInfo.put(field, user.get(field));
                }
                userInfos.add(userInfo);
            }
        }
        return userInfos;
    }
}
