// Stand-in for the host platform: the files of a message.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageAttachment {
    private List<String> attachmentNames;
    private List<byte[]> attachments;

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }

    @Override
    public String toString() {
        return attachmentNames.toString();
    }
}
