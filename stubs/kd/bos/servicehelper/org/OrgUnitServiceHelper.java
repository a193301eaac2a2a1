// Stand-in for the host platform's organisations: walks the parent links of bos_org_structure rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The superior organisations of orgId in the view with that number, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiorIds = new ArrayList<>();
        DynamicObject structure = structure(viewNumber, orgId);
        while (structure != null && structure.get("parent.id") != null) {
            long parentId = Long.parseLong(structure.getString("parent.id"));
            superiorIds.add(parentId);
            structure = structure(viewNumber, parentId);
        }
        return superiorIds;
    }

    private static DynamicObject structure(String viewNumber, long orgId) {
        return QueryServiceHelper.queryOne("bos_org_structure", "parent.id", new QFilter[]{
                new QFilter("view.number", "=", viewNumber).and(new QFilter("org", "=", orgId))});
    }
}
