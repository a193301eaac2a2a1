/*
 * Checks a SHA256withRSA signature over the UTF-8 bytes of a string against a Base64 X.509 public
 * key. Any decoding or crypto failure is logged and reported as false instead of being thrown.
 */
package kd.rpac.rpacp.common.helpers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 描述：RSA签名校验
 */
public class RSAHelper {
    private static final Log logger = LogFactory.getLog(RSAHelper.class);

    /**
     * 用公钥（Base64编码的X.509文本）校验data的SHA256withRSA签名（Base64编码）
     */
    public static boolean verify(String data, String publicKey, String sign) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            Signature signature = Signature.getInstance("SHA256withRSA");
            // The MIME decoder skips line breaks and other non-Base64 characters, so key text
            // wrapped in lines as in PEM still decodes.
            signature.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(sign));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.error("RSA签名校验失败：", e);
            return false;
        }
    }
}
