// Stand-in for the host platform: a plug-in web API; the host calls doCustomService(WebApiContext).
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(WebApiContext ctx) {
        return doCustomService(ctx.getData());
    }

    default ApiResult doCustomService(Map<String, Object> params) {
        throw new UnsupportedOperationException(getClass().getName());
    }
}
