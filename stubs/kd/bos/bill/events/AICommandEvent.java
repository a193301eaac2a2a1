// Stand-in for the host platform: an AI dialog platform command and the plug-in's result.
package kd.bos.bill.events;

import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;

public class AICommandEvent {
    private final AICommand command;
    private ApiResult result;

    public AICommandEvent(AICommand command) {
        this.command = command;
    }

    public AICommand getCommand() {
        return command;
    }

    public ApiResult getResult() {
        return result;
    }

    public void setResult(ApiResult result) {
        this.result = result;
    }
}
