/*
 * Lists the two preset role ids of the RPA application. getAllRoleId returns them in declaration
 * order, admin first, in a new list on each call.
 */
package kd.rpac.rpacp.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：RPA应用预置角色
 */
public enum RoleEnum {
    RPA_ADMIN("rpacp_admin"),
    RPA_USER("rpacp_user");

    private final String roleId;

    RoleEnum(String roleId) {
        this.roleId = roleId;
    }

    public static List<String> getAllRoleId() {
        List<String> roleIds = new ArrayList<>();
        for (RoleEnum role : values()) {
            roleIds.add(role.roleId);
        }
        return roleIds;
    }
}
