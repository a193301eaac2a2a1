/*
 * Calls each RPA web API the way the host calls it, through HostServer over the data file that
 * load reads once before all tests. call adds the access token, parses a lenient JSON body and
 * passes path, headers and CONTEXT_PATH to HostServer.call, then turns the answer into a
 * JSONObject. post reaches the open API controllers under /kapi/v2/rpac as zhangsan-rpa with no
 * signature. signed reaches plug-in APIs under PLUGIN_PATH with freshly signed headers. Message
 * tests read MessageCenterServiceHelper.SENT, where msgId minus one is the list index.
 */
package kd.rpac.rpacp.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import standin.HostServer;

/** Each job called as the host calls it, through the host stand-in and the shipped data. */
class WebApiTest {
    /**
     * Passed as the client context path, so the log and attachment URL assertions expect it as
     * their prefix.
     */
    private static final String CONTEXT_PATH = "http://localhost/";

    /**
     * BeforeAll runs load once before any test, so every test reads the same loaded data.
     */
    @BeforeAll
    static void load() throws Exception {
        HostServer.load(Path.of("stubs/data.json"));
    }

    private static JSONObject call(String token, String path, String body, Map<String, String> headers) throws Exception {
        // Copied because Map.of gives an immutable map; the access_token put afterwards replaces
        // any token already in the headers.
        Map<String, String> allHeaders = new HashMap<>(headers);
        allHeaders.put("access_token", token);
        // fastjson accepts bodies like {user:'x'} with single quotes and bare keys. Serialising
        // the result and parsing it again turns getters such as isStatus and getErrorCode into the
        // fields status, errorCode, message, data and success that the tests read.
        return JSON.parseObject(JSON.toJSONString(HostServer.call(path, allHeaders, JSON.parseObject(body), CONTEXT_PATH)));
    }

    private static JSONObject post(String path, String body) throws Exception {
        // Every open API call here runs as the zhangsan-rpa token.
        return call("zhangsan-rpa", "/kapi/v2/rpac" + path, body, Map.of());
    }

    /** Headers signed with the example key, whose public key the data file holds, each time with a new nonce. */
    private static Map<String, String> signature(long timestamp) throws Exception {
        // The signed text is the timestamp's decimal digits followed directly by the nonce, with
        // no separator: timestamp 2 and nonce n0nce sign "2n0nce".
        String nonce = UUID.randomUUID().toString();
        return Map.of("rpasigndata", sign(timestamp + nonce), "timestamp", String.valueOf(timestamp), "signaturenonce", nonce);
    }

    private static JSONObject signed(String token, String plugin, String body) throws Exception {
        // The current time keeps the signature fresh.
        return call(token, HostServer.PLUGIN_PATH + plugin, body, signature(System.currentTimeMillis()));
    }

    private static String sign(String data) throws Exception {
        // The regex removes the PEM armour lines and all whitespace so the plain decoder accepts
        // the body; PKCS8EncodedKeySpec needs a PKCS#8 private key.
        String pem = Files.readString(Path.of("stubs/rpa-example-key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signature = Signature.getInstance("SHA256withRSA");
        // Uses the same algorithm and UTF-8 encoding that RSAHelper.verify checks.
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static List<Object> column(JSONArray rows, String field) {
        // Takes one field from every row in row order and keeps null for rows without it, so a
        // whole column can be compared with List.of.
        return rows.stream().map(row -> ((JSONObject) row).get(field)).collect(Collectors.toList());
    }

    private static String addTask(String procCode, String robotId) throws Exception {
        // The data field is the new task id, which getTaskInfo and getTaskLogUrl take; it is null
        // when the task can't be added.
        return post("/basic/addTask", "{procCode:'" + procCode + "',robotId:'" + robotId + "',params:[{Name:'month',Value:'2026-11'}]}").getString("data");
    }

    @Test
    void processListOfUserByPhoneAndLabel() throws Exception {
        // The user is given by phone number, and procLabel narrows the list to one process.
        JSONObject result = post("/basic/getProcessList", "{user:'13800000002',procLabel:'hr'}");
        assertEquals(List.of("PAYROLL"), column(result.getJSONArray("data"), "code"));
    }

    @Test
    void processListOfUnknownUsers() throws Exception {
        // A user unknown to the platform is error -1, while wangwu, a platform user, gets success
        // with an empty list.
        JSONObject noPlatformUser = post("/basic/getProcessList", "{user:'nobody'}");
        assertEquals("-1", noPlatformUser.getString("errorCode"));
        assertEquals("用户不存在", noPlatformUser.getString("message"));
        JSONObject noConsoleUser = post("/basic/getProcessList", "{user:'wangwu'}");
        assertTrue(noConsoleUser.getBooleanValue("status"));
        assertTrue(noConsoleUser.getJSONArray("data").isEmpty());
    }

    @Test
    void robotList() throws Exception {
        assertEquals(List.of("r1", "r2"), column(post("/basic/getRobotList", "{processId:'p1'}").getJSONArray("data"), "id"));
    }

    @Test
    void addTaskThatTaskInfoFinds() throws Exception {
        String taskId = addTask("PAYROLL", "r2");
        JSONObject task = post("/basic/getTaskInfo", "{taskId:'" + taskId + "'}").getJSONObject("data");
        assertEquals("PAYROLL", task.getString("procCode"));
        assertEquals("2026-11", task.getJSONArray("params").getJSONObject(0).getString("Value"));
        // Asks for robot r1, which the process lacks, so data comes back null.
        assertNull(post("/basic/addTask", "{procCode:'PAYROLL',robotId:'r1'}").get("data"), "a robot the process lacks");
    }

    @Test
    void taskLogUrl() throws Exception {
        String url = post("/basic/getTaskLogUrl", "{taskId:'" + addTask("INVOICE", "r1") + "'}").getString("data");
        // The log URL is built on the context path handed to call.
        assertTrue(url.startsWith(CONTEXT_PATH + "rpac/tasklog"), url);
        assertEquals("-1", post("/basic/getTaskLogUrl", "{taskId:'none'}").getString("errorCode"));
    }

    @Test
    void processParams() throws Exception {
        JSONArray params = post("/basic/getProcessParams", "{procCode:'INVOICE',procVer:'1.0'}").getJSONArray("data");
        assertEquals(List.of("month", "company"), column(params, "Name"));
    }

    @Test
    void encryptStr() throws Exception {
        String encrypted = post("/basic/encryptStr", "{str:'secret'}").getString("data");
        // Checks only that the result is not empty and does not contain the plain text.
        assertFalse(encrypted.isEmpty() || encrypted.contains("secret"));
    }

    @Test
    void pkIdOfBill() throws Exception {
        assertEquals(5001, post("/basic/getPkId", "{entityNumber:'rpac_bill',number:'BX-0001'}").getJSONObject("data").getIntValue("id"));
        // A bill number that matches no row gives this message.
        assertEquals("表单不存在/数据不存在", post("/basic/getPkId", "{entityNumber:'rpac_bill',number:'BX-9'}").getString("message"));
    }

    @Test
    void annexFileInfo() throws Exception {
        JSONArray files = post("/basic/getAnnexFileInfo", "{appId:'rpac',entityNumber:'rpac_bill',pkId:'5001'}").getJSONArray("data");
        // Files from the attachment field come before those of the attachment panel, each URL
        // under CONTEXT_PATH plus attachment/.
        assertEquals(List.of("attachmentfield", "attachmentpanel"), column(files, "key"));
        assertEquals(List.of(CONTEXT_PATH + "attachment/invoice.pdf", CONTEXT_PATH + "attachment/contract.docx"), column(files, "url"));
    }

    @Test
    void annexFileInfoOfMissingBillOrWithoutViewPermission() throws Exception {
        assertEquals("表单不存在/数据不存在", post("/basic/getAnnexFileInfo", "{appId:'rpac',entityNumber:'rpac_bill',pkId:'9'}").getString("message"));
        // lisi-rpa lacks view permission on rpac_bill, which gives -3 and a message naming the
        // user's display name.
        JSONObject denied = call("lisi-rpa", "/kapi/v2/rpac/basic/getAnnexFileInfo", "{appId:'rpac',entityNumber:'rpac_bill',pkId:'5001'}", Map.of());
        assertEquals("-3", denied.getString("errorCode"));
        assertEquals("用户Li Si没有应用【rpac】的表单【rpac_bill】的查看权限", denied.getString("message"));
    }

    @Test
    void pushMessageOnEachChannel() throws Exception {
        String common = "title:'Done',content:'Task finished',tag:'rpa',";
        // Receivers mix a username and a phone number and resolve to user ids 3 and 2 in receiver
        // order.
        JSONObject mc = post("/push/message", "{params:{" + common + "channelType:'mc',type:'notice',receivers:['lisi','13800000002']}}");
        assertTrue(MessageCenterServiceHelper.SENT.get(mc.getJSONObject("data").getIntValue("msgId") - 1).toString().contains("userIds=[3, 2]"));
        JSONObject sms = post("/push/message", "{params:{" + common + "channelType:'sms',receivers:['13800000003']}}");
        assertTrue(sms.getBooleanValue("status"));
        // file maps a file name to Base64 content, and the SENT entry shows only the names.
        JSONObject email = post("/push/message", "{params:{" + common + "channelType:'email',receivers:['a@example.com'],emailCR:['b@example.com'],file:{'report.pdf':'"
                + Base64.getEncoder().encodeToString("report".getBytes()) + "'}}}");
        String sent = MessageCenterServiceHelper.SENT.get(email.getJSONObject("data").getIntValue("msgId") - 1).toString();
        assertTrue(sent.contains("channel=email") && sent.contains("b@example.com") && sent.contains("[report.pdf]"), sent);
    }

    @Test
    void pushMessageRejectsBadRequests() throws Exception {
        String common = "title:'Done',content:'Task finished',tag:'rpa',";
        // title is checked before the rest, and type is required only for the mc channel, since
        // sms and email succeed without it.
        assertEquals("缺少参数:title", post("/push/message", "{params:{content:'c',tag:'t',channelType:'mc',receivers:['lisi']}}").getString("message"));
        assertEquals("缺少参数:type", post("/push/message", "{params:{" + common + "channelType:'mc',receivers:['lisi']}}").getString("message"));
        // Only ghost and 13900000000 match no user; they are reported as a JSON array in input
        // order with -2, while lisi resolves.
        JSONObject unknown = post("/push/message", "{params:{" + common + "channelType:'mc',type:'notice',receivers:['lisi','ghost','13900000000']}}");
        assertEquals("-2", unknown.getString("errorCode"));
        assertEquals("以下账户在系统不存在：[\"ghost\",\"13900000000\"]", unknown.getString("message"));
        // 12345 fails isPhone, which wants 11 digits starting with 1.
        assertEquals("手机格式不正确", post("/push/message", "{params:{" + common + "channelType:'sms',receivers:['12345']}}").getString("message"));
        // 451 characters is one over the 450 limit.
        String longText = "x".repeat(451);
        assertEquals("短信内容超过450", post("/push/message", "{params:{title:'t',content:'" + longText + "',tag:'t',channelType:'sms',receivers:['13800000003']}}").getString("message"));
        // Addresses in emailSR are checked as well as the receivers.
        assertEquals("邮箱格式不正确", post("/push/message", "{params:{" + common + "channelType:'email',receivers:['a@example.com'],emailSR:['not-an-address']}}").getString("message"));
        // An attachment named run.exe is refused.
        assertEquals("附件文件格式不正确", post("/push/message", "{params:{" + common + "channelType:'email',receivers:['a@example.com'],file:{'run.exe':'AA=='}}}").getString("message"));
    }

    @Test
    void aiDialogAddsTaskWithCommandParameters() throws Exception {
        // The AI path answers with success and puts the task id in data.content. month comes from
        // the command, while HQ and pdf are filled in where the command gives nothing, and version
        // 1.1 is used.
        JSONObject result = call("zhangsan-rpa", HostServer.AI_PATH, "{processCode:'INVOICE',robotId:'r1',month:'2026-10'}", Map.of());
        assertTrue(result.getBooleanValue("success"));
        String taskId = result.getJSONObject("data").getString("content");
        JSONObject task = post("/basic/getTaskInfo", "{taskId:'" + taskId + "'}").getJSONObject("data");
        assertEquals("1.1", task.getString("processVersion"));
        assertEquals(List.of("2026-10", "HQ", "pdf"), column(task.getJSONArray("params"), "Value"));
        // Robot r9 is not found, so success is false and the content is the failure text.
        JSONObject failed = call("zhangsan-rpa", HostServer.AI_PATH, "{processCode:'INVOICE',robotId:'r9'}", Map.of());
        assertFalse(failed.getBooleanValue("success"));
        assertEquals("失败", failed.getJSONObject("data").getString("content"));
    }

    @Test
    void onlyTheSignedRpaAppMayCallPluginApis() throws Exception {
        // A valid signature from an app other than RPA gets the app-permission message.
        assertEquals("该应用无当前RPA接口访问权限", signed("zhangsan-other", "LoginAuth", "{}").getString("message"));
        // Without signature headers the caller is refused.
        assertEquals("非法调用方，无RPA接口访问权限", call("zhangsan-rpa", HostServer.PLUGIN_PATH + "LoginAuth", "{}", Map.of()).getString("message"));
        // The signature covers "1n0nce" but the header timestamp 2 makes the checked text
        // "2n0nce", so the signature does not match.
        JSONObject badSignature = call("zhangsan-rpa", HostServer.PLUGIN_PATH + "LoginAuth", "{}",
                Map.of("rpasigndata", sign("1n0nce"), "timestamp", "2", "signaturenonce", "n0nce"));
        assertEquals("非法调用方，无RPA接口访问权限", badSignature.getString("message"));
        Map<String, String> headers = signature(System.currentTimeMillis());
        assertTrue(call("zhangsan-rpa", HostServer.PLUGIN_PATH + "LoginAuth", "{}", headers).getBooleanValue("success"));
        // The same headers a second time carry a nonce already used, so the replay is refused.
        assertEquals("非法调用方，无RPA接口访问权限", call("zhangsan-rpa", HostServer.PLUGIN_PATH + "LoginAuth", "{}", headers).getString("message"), "replayed");
        // An hour-old timestamp is refused even though the signature over it is valid.
        JSONObject stale = call("zhangsan-rpa", HostServer.PLUGIN_PATH + "LoginAuth", "{}", signature(System.currentTimeMillis() - 3600_000));
        assertEquals("非法调用方，无RPA接口访问权限", stale.getString("message"), "signed an hour ago");
    }

    @Test
    void allEnabledOrgs() throws Exception {
        JSONArray orgs = signed("zhangsan-rpa", "GetAllOrgs", "{}").getJSONArray("data");
        // Orgs come back in id order; the third, 102, has parent 101.
        assertEquals(List.of(100, 101, 102), column(orgs, "id"));
        assertEquals(101, orgs.getJSONObject(2).getIntValue("parentid"));
    }

    @Test
    void superiorOrgsNearestFirst() throws Exception {
        JSONArray superiors = signed("zhangsan-rpa", "GetAllSuperiorOrgs", "{orgId:102}").getJSONArray("data");
        // Walking up from 102 gives 101 and then 100, nearest first.
        assertEquals(List.of(101, 100), column(superiors, "id"));
        assertEquals(100, superiors.getJSONObject(0).getIntValue("parentid"), "the parent in view 01, not in view 02");
        assertEquals("缺少参数orgId。", signed("zhangsan-rpa", "GetAllSuperiorOrgs", "{}").getString("message"));
    }

    @Test
    void userInfoByIdsOrOfRpaRoleUsers() throws Exception {
        // userIds is a string holding a JSON array; without it the answer lists the RPA role
        // users, ids 2 and 3.
        assertEquals(List.of("wangwu"), column(signed("zhangsan-rpa", "GetUserInfo", "{userIds:'[4]'}").getJSONArray("data"), "username"));
        assertEquals(List.of(2, 3), column(signed("zhangsan-rpa", "GetUserInfo", "{}").getJSONArray("data"), "id"));
    }

    @Test
    void signedInUserInfo() throws Exception {
        // LoginAuth answers with the signed-in user's own info, here lisi's.
        assertEquals("lisi@example.com", signed("lisi-rpa", "LoginAuth", "{}").getJSONObject("data").getString("email"));
    }

    @Test
    void serverSignsInAndAnswersJson() throws Exception {
        // Port 0 takes any free port; the finally block stops the server so the port is released
        // even when an assertion fails.
        HttpServer server = HostServer.start(0, Path.of("stubs/data.json"));
        try {
            URI uri = URI.create("http://localhost:" + server.getAddress().getPort() + "/kapi/v2/rpac/basic/getRobotList");
            HttpRequest.Builder request = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString("{\"processId\":\"p3\"}"));
            HttpClient client = HttpClient.newHttpClient();
            // copy() keeps the builder without the token header, so the second request goes
            // unauthenticated and gets 401.
            HttpResponse<String> answer = client.send(request.copy().header("access_token", "lisi-rpa").build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(List.of("r2"), column(JSON.parseObject(answer.body()).getJSONArray("data"), "id"));
            assertEquals(401, client.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        } finally {
            server.stop(0);
        }
    }
}
