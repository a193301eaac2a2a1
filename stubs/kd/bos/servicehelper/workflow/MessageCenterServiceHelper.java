// Stand-in for the host platform's message platform: records and logs each message, sends nothing.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final Log logger = LogFactory.getLog(MessageCenterServiceHelper.class);
    /** The messages sent; a message's id is its place in this list plus one. */
    public static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        logger.info("message " + SENT.size() + ": " + message);
        return (long) SENT.size();
    }
}
