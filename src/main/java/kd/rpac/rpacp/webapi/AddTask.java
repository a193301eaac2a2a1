/*
 * Handles an AI conversation command that creates an RPA task. It reads processCode and robotId
 * from the command parameters and fetches the process's parameter list from the RpaService
 * business service. It fills in the values the command supplies, then calls addTask. The returned
 * task id, or a localized failure text, is set on the event as a text response.
 */
package kd.rpac.rpacp.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.ai.model.ResponseModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 描述：AI对话平台添加RPA任务接口类
 */
public class AddTask extends AbstractBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(AddTask.class);

    /**
     * AI对话平台调用rpa接口添加任务
     */
    @Override
    public void doAICommand(AICommandEvent e) {
        logger.info("AI对话平台——添加RPA任务");
        AICommand cmd = e.getCommand();
        Map<String, Object> commandParams = cmd.getParameter();
        String processCode = (String) commandParams.get("processCode");
        String robotId = (String) commandParams.get("robotId");
        logger.info("processCode:"+processCode);
        logger.info("robotId:"+robotId);
        // Each returned map is matched on its "Name" key and has its "Value" key overwritten
        // below. An empty string is passed as the second argument.
        List<Map<String, String>> processParams = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getProcessParms", new Object[]{processCode, ""});
        for (int i = 0; i < processParams.size(); i++) {
            // Any command parameter is copied when its key equals a process parameter's Name,
            // including processCode and robotId. For example, Name "amount" with command value 5
            // gets Value "5". Command keys that match no Name are ignored.
            for (Map.Entry<String, Object> entry : commandParams.entrySet()) {
                if (processParams.get(i).get("Name").equals(entry.getKey())) {
                    logger.info(entry.getKey() + ": " + entry.getValue().toString());
                    processParams.get(i).put("Value", entry.getValue().toString());
                }
            }
        }
        String taskId = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask", new Object[]{processCode, robotId, "", processParams});
        ApiResult ret = new ApiResult();
        String msg;
        // A null task id is the only failure signal. Any non-null id, even an empty one, is
        // reported as success and becomes the reply text.
        if (taskId != null) {
            ret.setSuccess(true);
            msg = taskId;
        } else {
            ret.setSuccess(false);
            msg = ResManager.loadKDString("失败", "AddTask_0", "rpac-rpacp-webapi", new Object[0]);
        }
        Object data = ResponseModel.createTextResponse(msg);
        ret.setData(data);
        e.setResult(ret);
    }
}
