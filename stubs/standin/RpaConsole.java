// Stand-in for the RPA console, the server that commands the robots on other machines, registered as
// rpac/rpacp/RpaService. Its users, processes and robots come from the data file's "rpaconsole"
// section; its tasks are kept in memory and no robot runs them.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;

public class RpaConsole {
    private final JSONObject data;
    private final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();
    private final AtomicLong lastTaskId = new AtomicLong();

    public RpaConsole(JSONObject data) {
        this.data = data;
    }

    /** The processes the user may run, with that label when one is given. */
    public List<Map<String, Object>> getProcessList(String userId, String label) {
        if (!data.getJSONArray("users").contains(userId)) {
            throw new KDException("用户不存在: " + userId);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (JSONObject process : processes()) {
            if (process.getJSONArray("users").contains(userId) && (label == null || label.isEmpty() || label.equals(process.getString("label")))) {
                Map<String, Object> summary = new LinkedHashMap<>();
                for (String field : new String[]{"id", "code", "name", "version", "label"}) {
                    summary.put(field, process.get(field));
                }
                list.add(summary);
            }
        }
        return list;
    }

    public List<Map<String, Object>> getRobotList(String processId) {
        for (JSONObject process : processes()) {
            if (process.getString("id").equals(processId)) {
                return copy(process.getJSONArray("robots"));
            }
        }
        throw new KDException("流程不存在: " + processId);
    }

    /** Fresh copies of the parameter definitions (Name, Value) of that version, the newest when empty. */
    public List<Map<String, String>> getProcessParms(String code, String version) {
        JSONObject process = process(code, version);
        return process == null ? new ArrayList<>() : copy(process.getJSONArray("params"));
    }

    /** The new task's id, or null for an unknown process or robot. */
    public String addTask(String code, String robotId, String version, List<Map<String, String>> params) {
        JSONObject process = process(code, version);
        if (process == null || process.getJSONArray("robots").stream().noneMatch(robot -> ((Map<?, ?>) robot).get("id").equals(robotId))) {
            return null;
        }
        String taskId = String.valueOf(lastTaskId.incrementAndGet());
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("taskId", taskId);
        task.put("procCode", code);
        task.put("processVersion", process.getString("version"));
        task.put("robotId", robotId);
        task.put("params", params);
        task.put("status", "waiting");
        tasks.put(taskId, task);
        return taskId;
    }

    public Map<String, Object> getTaskInfo(String taskId) {
        return task(taskId);
    }

    /** The task's log path, relative to the client context path. */
    public String getTaskLogUrl(String taskId) {
        return "rpac/tasklog?taskId=" + task(taskId).get("taskId");
    }

    /** AES with the console's key, as Base64 text. */
    public String passwordEncrypt(String str) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(data.getString("aeskey")), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
    }

    private List<JSONObject> processes() {
        return data.getJSONArray("processes").toJavaList(JSONObject.class);
    }

    private JSONObject process(String code, String version) {
        return processes().stream()
                .filter(process -> process.getString("code").equals(code) && (version == null || version.isEmpty() || version.equals(process.getString("version"))))
                .max(Comparator.comparing(process -> process.getString("version"))).orElse(null);
    }

    private Map<String, Object> task(String taskId) {
        Map<String, Object> task = tasks.get(taskId);
        if (task == null) {
            throw new KDException("任务不存在: " + taskId);
        }
        return task;
    }

    private static <T> List<T> copy(List<Object> definitions) {
        return (List<T>) JSON.parseArray(JSON.toJSONString(definitions));
    }
}
