// Stand-in for the host platform's permissions: admin users are bos_user rows with isadmin true;
// grants are perm_userperm rows.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{
                new QFilter("id", "=", userId).and(new QFilter("isadmin", "=", true))}) != null;
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.queryOne("perm_userperm", "id", new QFilter[]{
                new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                        .and(new QFilter("entity", "=", entityNum)).and(new QFilter("permitem", "=", permItemId))}) != null;
    }
}
