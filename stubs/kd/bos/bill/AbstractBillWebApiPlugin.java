// Stand-in for the host platform: a plug-in web API that also answers the AI dialog platform.
package kd.bos.bill;

import kd.bos.bill.events.AICommandEvent;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {
    public void doAICommand(AICommandEvent e) {
    }
}
