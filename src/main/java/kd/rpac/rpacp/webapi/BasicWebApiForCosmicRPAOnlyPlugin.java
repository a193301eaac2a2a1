/*
 * Base class for web API plugins that only the CosmicRPA app may call. The caller's third-party
 * app must have number "CosmicRPA". The request must also carry rpasigndata, timestamp and nonce
 * headers whose signature verifies with the public key from the rpacp_params record numbered "01".
 * Only then is the request data passed to doCustomService(Map), which subclasses implement. Used
 * nonces sit in one static map shared by all subclasses, so a nonce accepted by one endpoint is
 * refused by every other endpoint within the window.
 */
package kd.rpac.rpacp.webapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.rpac.rpacp.common.helpers.RSAHelper;

public class BasicWebApiForCosmicRPAOnlyPlugin implements IBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(BasicWebApiForCosmicRPAOnlyPlugin.class);
    /**
     * Five-minute window that serves two purposes. It limits how far the timestamp may differ from
     * server time in either direction, and it sets how long a used nonce is remembered.
     */
    private static final long SIGNATURE_VALID_MILLIS = 5 * 60 * 1000L;
    /**
     * Maps each accepted nonce to the timestamp it was signed with. Entries older than the window
     * are pruned on each freshness check.
     */
    private static final Map<String, Long> usedSignatureNonces = new ConcurrentHashMap<>();
    public String getVersion()
     {
         return "2.0";
     }
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        RequestContext context = RequestContext.get();
        Long sessionUserId = Long.valueOf(context.getUserId());
        boolean bCheckResult = false;
        String api3rdAppId = RequestContext.get().getApi3rdAppId();
        if (StringUtils.isNotNull(api3rdAppId) && StringUtils.isNotEmpty(api3rdAppId)) 
        {
            DynamicObject dObjApi3rdApp = BusinessDataServiceHelper.loadSingle(api3rdAppId, "openapi_3rdapps", "id,number,name");
            if (dObjApi3rdApp != null && dObjApi3rdApp.getString("number").equals("CosmicRPA")) 
            {
                bCheckResult = true;
            }
        }
 
        if (!bCheckResult)
        {
        	return ApiResult.fail(ResManager.loadKDString("该应用无当前RPA接口访问权限", "BasicWebApiForCosmicRPAOnlyPlugin_2", "rpac-rpacp-webapi", new Object[0]));
        }
        bCheckResult = false;
        Map<String, String> mapHeader = ctx.getRequestHeaders();
        if (mapHeader.containsKey("rpasigndata") && mapHeader.containsKey("timestamp")) 
        {
            String signatureNonce = "";
            if (mapHeader.containsKey("signaturenonce")) 
            {
                signatureNonce = mapHeader.get("signaturenonce");
            }
            // If both spellings of the nonce header are present, the camel-case one wins because
            // it is read last.
            if (mapHeader.containsKey("signatureNonce")) 
            {
                signatureNonce = mapHeader.get("signatureNonce");
            }
            if (StringUtils.isNotEmpty(signatureNonce)) 
            {
                DynamicObject[] rpacpParams = BusinessDataServiceHelper.load("rpacp_params", "isrpapublickey", new QFilter[] { new QFilter("billno", "=", "01") });
                if (rpacpParams.length == 0) 
                {
                	return ApiResult.fail(ResManager.loadKDString("RPA接口身份校验出错，请联系系统管理员。", "BasicWebApiForCosmicRPAOnlyPlugin_0", "rpac-rpacp-webapi", new Object[0]));
                }
                
                // The signature covers the timestamp text followed by the nonce. Because &&
                // short-circuits, a nonce is recorded only after its signature verifies.
                String rpaPublicKey = rpacpParams[0].getString("isrpapublickey");
                
                // 用公钥校验 timestamp + 随机串 的签名；时间戳须在有效期内，随机串只能用一次
                bCheckResult = RSAHelper.verify(mapHeader.get("timestamp") + signatureNonce, rpaPublicKey, mapHeader.get("rpasigndata"))
                        && isFreshSignature(mapHeader.get("timestamp"), signatureNonce);
            }
        }
        if (!bCheckResult) 
        {
        	return ApiResult.fail(ResManager.loadKDString("非法调用方，无RPA接口访问权限", "BasicWebApiForCosmicRPAOnlyPlugin_1", "rpac-rpacp-webapi", new Object[0]));
        }
 
        return doCustomService(ctx.getData());
    }

    private static boolean isFreshSignature(String timestamp, String signatureNonce)
    {
        long now = System.currentTimeMillis();
        long signedAt;
        try
        {
            signedAt = Long.parseLong(timestamp);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // The boundary is inclusive: with now = 1000000, a timestamp of 700000 passes and 699999
        // fails.
        if (Math.abs(now - signedAt) > SIGNATURE_VALID_MILLIS)
        {
            return false;
        }
        // Entries are dropped once their stored signing time is more than five minutes before now.
        usedSignatureNonces.values().removeIf(usedAt -> now - usedAt > SIGNATURE_VALID_MILLIS);
        // putIfAbsent returns null only for a nonce not already held. The first request with a
        // given nonce succeeds, and any repeat while it is still stored fails.
        return usedSignatureNonces.putIfAbsent(signatureNonce, signedAt) == null;
    }
}
