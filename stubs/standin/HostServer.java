// Stand-in for the host platform's part of the program: an HTTP server on localhost that signs each
// request in, creates the controller or plug-in and calls it as the platform does, and answers its
// result as JSON. It loads the data file and registers the RPA console stand-in.
// Usage: HostServer [port, 8080] [data file, stubs/data.json]
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.WebApiContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.rpac.rpacp.webapi.AddTask;
import kd.rpac.rpacp.webapi.AnnexApiController;
import kd.rpac.rpacp.webapi.GetAllOrgs;
import kd.rpac.rpacp.webapi.GetAllSuperiorOrgs;
import kd.rpac.rpacp.webapi.GetUserInfo;
import kd.rpac.rpacp.webapi.LoginAuth;
import kd.rpac.rpacp.webapi.PushMessageApiController;
import kd.rpac.rpacp.webapi.RpacApiController;

public final class HostServer {
    public static final String PLUGIN_PATH = "/kapi/v2/rpac/webapi/";
    public static final String AI_PATH = "/kapi/v2/rpac/ai/AddTask";
    private static final Map<String, Method> CONTROLLER_METHODS = new HashMap<>();
    private static final Map<String, Supplier<IBillWebApiPlugin>> PLUGINS = Map.of(
            "GetAllOrgs", GetAllOrgs::new, "GetAllSuperiorOrgs", GetAllSuperiorOrgs::new,
            "GetUserInfo", GetUserInfo::new, "LoginAuth", LoginAuth::new);

    static {
        for (Class<?> controller : List.of(RpacApiController.class, AnnexApiController.class, PushMessageApiController.class)) {
            for (Method method : controller.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null) {
                    CONTROLLER_METHODS.put("/kapi/v2/" + controller.getAnnotation(ApiController.class).value()
                            + controller.getAnnotation(ApiMapping.class).value() + post.value(), method);
                }
            }
        }
    }

    private HostServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println("Serving on http://localhost:" + start(port, Path.of(args.length > 1 ? args[1] : "stubs/data.json")).getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        load(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange);
            }
        });
        server.start();
        return server;
    }

    public static void load(Path dataFile) throws IOException {
        DataStore.load(dataFile);
        DispatchServiceHelper.register("rpac", "rpacp", "RpaService", new RpaConsole(DataStore.section("rpaconsole")));
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        int status = 200;
        Object result;
        try {
            result = "POST".equals(exchange.getRequestMethod()) ? call(exchange.getRequestURI().getPath(), headers, body.isBlank() ? new JSONObject() : JSON.parseObject(body), host) : null;
            if (result == null) {
                status = 404;
                result = Map.of("message", "No POST route " + exchange.getRequestURI().getPath());
            }
        } catch (SecurityException e) {
            status = 401;
            result = Map.of("message", e.getMessage());
        } catch (Exception e) {
            status = 500;
            result = Map.of("message", String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e));
        }
        byte[] json = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, json.length);
        exchange.getResponseBody().write(json);
    }

    /**
     * Signs the request in by its access_token header (the data file's host_token rows name a user and
     * a third-party app; an unknown token throws SecurityException), then calls the route. Null for an
     * unknown route.
     */
    public static Object call(String path, Map<String, String> headers, JSONObject body, String clientContextPath) throws Exception {
        DynamicObject token = QueryServiceHelper.queryOne("host_token", "user,app", new QFilter[]{new QFilter("token", "=", headers.get("access_token"))});
        if (token == null) {
            throw new SecurityException("Sign in first: the access_token header is missing or unknown");
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle(token.get("user.id"), "bos_user");
        RequestContext.set(new RequestContext(Long.parseLong(user.getString("id")), user.getString("name"), token.getString("app.id"), clientContextPath));
        try {
            Method method = CONTROLLER_METHODS.get(path);
            if (method != null) {
                Parameter[] parameters = method.getParameters();
                Object[] args = new Object[parameters.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = body.getObject(parameters[i].getName(), parameters[i].getParameterizedType());
                }
                return method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), args);
            }
            if (path.startsWith(PLUGIN_PATH) && PLUGINS.containsKey(path.substring(PLUGIN_PATH.length()))) {
                return PLUGINS.get(path.substring(PLUGIN_PATH.length())).get().doCustomService(new WebApiContext(headers, body));
            }
            if (path.equals(AI_PATH)) {
                AICommandEvent event = new AICommandEvent(new AICommand(body));
                new AddTask().doAICommand(event);
                return event.getResult();
            }
            return null;
        } finally {
            RequestContext.set(null);
        }
    }
}
