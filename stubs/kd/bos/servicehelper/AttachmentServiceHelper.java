// Stand-in for the host platform's attachment panels: the bos_attachment rows of the data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    /** Each attachment panel of the bill that holds files, with the name of one of its files. */
    public static Map<String, String> getAttachmentsForApi(String formId, Object pkId) {
        Map<String, String> panels = new LinkedHashMap<>();
        for (DynamicObject file : files(formId, pkId, null)) {
            panels.put(file.getString("panel"), file.getString("name"));
        }
        return panels;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject file : files(formId, pkId, attachKey)) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", file.get("name"));
            attachment.put("size", file.get("size"));
            attachment.put("url", UrlService.getAttachmentFullUrl(file.getString("url")));
            attachments.add(attachment);
        }
        return attachments;
    }

    private static DynamicObject[] files(String formId, Object pkId, String panel) {
        QFilter filter = new QFilter("entity", "=", formId).and(new QFilter("pkid", "=", pkId));
        if (panel != null) {
            filter.and(new QFilter("panel", "=", panel));
        }
        return BusinessDataServiceHelper.load("bos_attachment", null, new QFilter[]{filter});
    }
}
