// Stand-in for the host platform: a message for the message platform.
package kd.bos.workflow.engine.msg.info;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private String entityNumber;
    private String senderName;
    private String type;
    private String notifyType;
    private List<Long> userIds;
    private Map<String, Object> params;
    private MessageAttachment attachment;

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    /** Channel, receivers, title and attachment names, as the message platform logs them. */
    @Override
    public String toString() {
        return "channel=" + notifyType + " type=" + type + " userIds=" + userIds + " params=" + params
                + " title=" + messageTitle + " tag=" + messageTag + " from=" + senderName + "@" + entityNumber
                + " attachments=" + attachment + " content=" + messageContent;
    }
}
