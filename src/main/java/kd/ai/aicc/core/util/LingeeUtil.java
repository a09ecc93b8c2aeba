/*
 * Issues signed tokens for the Lingee model service and builds the endpoint addresses used to call
 * it. getLingeeToken reads the tenant's host configuration and signs an HS256 JWT for the current
 * tenant, account and user. It keeps the token in a shared distributed cache keyed on those three
 * values. removeCache drops that entry, and isLingeeUserConvertFinish calls it whenever a token
 * check against the user-info endpoint fails. Every setting is read through getSystemProperty,
 * which prefers a tenant-prefixed key, and the URL builders choose between the Lingee domain and a
 * caller-supplied model domain.
 */
package kd.ai.aicc.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.aicc.core.Utils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class LingeeUtil {

    /**
     * getLingeeToken and removeCache must build identical keys from this prefix, or removal misses
     * the cached token.
     */
    private static final String CACHE_KEY_PREFIX = "lingee_token_";
    private static Log logger = LogFactory.getLog(LingeeUtil.class);
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ai-aicc");

    /**
     * Null tenant, account and user ids become empty strings, so all three missing still give the
     * key lingee_token___ rather than failing. Throws KDBizException when the mcp_hostprop setting
     * is empty or its lingeeSecret entry is empty.
     */
    public static String getLingeeToken(RequestContext requestContext) throws Exception {
        String tenantId = requestContext.getTenantId() != null ? requestContext.getTenantId() : "";
        Map<String, String> lingeeMaasContent = getLingeeMaasContent();
        if (lingeeMaasContent == null) {
            throw new KDBizException("mc上没有配置灵基maas信息");
        }

        String lingeeTenantId = lingeeMaasContent.get("host_instance_id");
        String lingeeSecret = lingeeMaasContent.get("lingeeSecret");
        String accountId = requestContext.getAccountId() != null ? requestContext.getAccountId() : "";
        String userId = requestContext.getUserId() != null ? requestContext.getUserId() : "";

        logger.info("tenantId:{}, lingeeTenantId:{}, userId:{}, accountId:{}", tenantId, lingeeTenantId, userId, accountId);

        String cacheKey = CACHE_KEY_PREFIX + tenantId + "_" + accountId + "_" + userId;
        String cachedToken = (String) cache.get(cacheKey);

        // A cached token is returned only while the configured hour count is positive; with zero
        // or a negative value every call signs a new token and nothing is stored.
        if(getTokenCacheTime() > 0 && cachedToken != null && !cachedToken.isEmpty()){
            logger.info("hit cache");
            return cachedToken;
        }

        // JWT 默认时间（单位：秒）
        long iatSec = System.currentTimeMillis() / 1000;
        // The lifetime is the hour count times 3600 seconds, with one hour when caching is off.
        // Example: with the default 7 hours and iat 1700000000, exp is 1700025200. Each
        // getTokenCacheTime call reads the setting again.
        long expSec = iatSec + (getTokenCacheTime() > 0 ? getTokenCacheTime() : 1) * 3600; // 计算expSec = iatSec + value * 3600

        // Header
        Map<String, Object> mapHeader = new LinkedHashMap<>();
        mapHeader.put("alg", "HS256");
        mapHeader.put("typ", "JWT");

        // Payload
        Map<String, Object> mapPayload = new LinkedHashMap<>();
        mapPayload.put("tenantCode", lingeeTenantId);
        mapPayload.put("accountId", accountId);
        mapPayload.put("sub", userId);
        mapPayload.put("iat", iatSec);
        mapPayload.put("exp", expSec);

        // Rejected here with a specific message, because SecretKeySpec throws
        // IllegalArgumentException on an empty key during signing.
        if (StringUtils.isEmpty(lingeeSecret)) {
            throw new KDBizException("灵基签名密钥(lingeeSecret)未配置或为空，无法生成有效token");
        }

        String token = signJwtHS256(mapHeader, mapPayload, lingeeSecret);

        // Stored with the same hours times 3600 figure that set exp, so cache lifetime and token
        // lifetime match while the setting is unchanged.
        if (getTokenCacheTime() > 0) {
            cache.put(cacheKey, token, getTokenCacheTime() * 3600);
        }

        return token;
    }

    /**
     * 使用 HS256 算法签名生成 JWT
     */
    private static String signJwtHS256(Map<String, Object> header, Map<String, Object> payload, String secretKey) throws Exception {
        // 1. JSON 序列化 + Base64Url 编码
        String headerJson = JSON.toJSONString(header);
        String payloadJson = JSON.toJSONString(payload);

        // URL-safe Base64 without padding, the encoding compact JWTs use for all three segments.
        Base64.Encoder urlEncoder = Base64.getUrlEncoder().withoutPadding();
        String encodedHeader = urlEncoder.encodeToString(headerJson.getBytes(StandardCharsets.UTF_8));
        String encodedPayload = urlEncoder.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));

        // 2. 签名
        String signingInput = encodedHeader + "." + encodedPayload;

        // HMAC-SHA256 over the header.payload string, keyed with the secret's UTF-8 bytes.
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(keySpec);
        byte[] signatureBytes = mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8));
        // The signature is encoded the same way. The returned token is the usual
        // header.payload.signature string with the fixed tua2_ prefix placed before the header
        // segment.
        String encodedSignature = urlEncoder.encodeToString(signatureBytes);

        // 3. 拼接最终 JWT
        return "tua2_" + signingInput + "." + encodedSignature;
    }

    public static String getLingeeLLMUrl(){
        return String.format("%s/maas/proxy/v1/chat/completions", getLingdeeDomain());
    }

    public static String getLingeeEmbeddingUrl(){
        return String.format("%s/maas/proxy/v1/embeddings", getLingdeeDomain());
    }

    public static String getLingeeRerankUrl(){
        return String.format("%s/maas/proxy/v1/knowledge/service/rerank", getLingdeeDomain());
    }

    public static String getLingeeLLMUrl(boolean galaxyAndLingeeUserConvertFinish,String modelDomain){
        return galaxyAndLingeeUserConvertFinish
                ? getLingeeLLMUrl()
                : String.format("%s/proxy/v1/chat/completions", modelDomain);
    }

    public static String getLingeeEmbeddingUrl(boolean galaxyAndLingeeUserConvertFinish,String modelDomain){
        return galaxyAndLingeeUserConvertFinish
                ? getLingeeEmbeddingUrl()
                : String.format("%s/proxy/v1/embeddings", modelDomain);
    }

    public static String getLingeeRerankUrl(boolean galaxyAndLingeeUserConvertFinish,String modelDomain){
        return galaxyAndLingeeUserConvertFinish
                ? getLingeeRerankUrl()
                : String.format("%s/proxy/v1/knowledge/service/rerank", modelDomain);
    }

    public static String getLingdeeDomain(){
        String lingdeeDomain = getSystemProperty("lingee_sso_url");
        if(StringUtils.isEmpty(lingdeeDomain)){
            ResourceBundle bundle = ResourceBundle.getBundle("aicc_application");
            lingdeeDomain = bundle.getString("lingdee.default.url");
        }else{
            URI uri = URI.create(lingdeeDomain);
            lingdeeDomain = uri.getHost();
            if (uri.getPort() != -1) {
                lingdeeDomain += ":" + uri.getPort();
            }
            lingdeeDomain = uri.getScheme() + "://" + lingdeeDomain;
        }
        return lingdeeDomain;
    }

    /**
     * Because && short-circuits, the remote user check runs only when the product check passes.
     * When it does run, each call costs one HTTP request plus a token lookup.
     */
    public static boolean isGalaxyAndLingeeUserConvertFinish(){
        if (ProductUtil.isGalaxyProduct() && isLingeeUserConvertFinish()) {
            logger.info("galaxy lingeee maas mode");
            return true;
        }
        logger.info("galaxy commom mode");
        return false;
    }

    /**
     * Parses the JSON text of the mcp_hostprop setting into a map and returns null when the
     * setting is empty; callers treat null as missing configuration.
     */
    private static Map<String, String> getLingeeMaasContent(){
        String lingeeMaasContent = getSystemProperty("mcp_hostprop");
        if(StringUtils.isNotEmpty(lingeeMaasContent)){
            return (Map<String, String>) JSON.parseObject(lingeeMaasContent, Map.class);
        }
        return null;
    }

    /**
     * Success depends only on a JSON code of 0 in the body; the HTTP status is logged but not
     * checked. A failed check, or an error while executing or reading the request, drops the
     * cached token so the next call signs a fresh one. Every exception, including one from
     * getLingeeToken before the request, ends in a logged false, so a failed check and an
     * unreachable service look the same to callers.
     */
    private static boolean isLingeeUserConvertFinish() {
        try {
            String url = String.format("%s/console/api/open/auth/token/userinfo", getLingdeeDomain());
            String token = LingeeUtil.getLingeeToken(RequestContext.get());
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(URI.create(url));
            httpGet.addHeader("Authorization", String.format("Bearer %s", token));

            try (CloseableHttpResponse response = Utils.getClient().execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String resp = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                logger.info("isLingeeUserConvertFinish response code: {}, body: {}", statusCode, resp);

                JSONObject resultObj = JSON.parseObject(resp);
                boolean success = resultObj != null && resultObj.getIntValue("code") == 0;
                if (!success) {
                    removeCache();
                    logger.warn("isLingeeUserConvertFinish failed, cache cleared. statusCode: {}, code: {}",
                            statusCode, resultObj != null ? resultObj.getIntValue("code") : "null");
                }
                return success;
            } catch (Exception e) {
                removeCache();
                throw e;
            }
        } catch (Exception e) {
            logger.error("isLingeeUserConvertFinish request failed", e);
            return false;
        }
    }

    /**
     * Rebuilds the key exactly as getLingeeToken does from the current request context. Does
     * nothing when mcp_hostprop is missing, and logs and swallows every failure so it can be
     * called from error paths.
     */
    public static void removeCache() {
        try {
            RequestContext requestContext = RequestContext.get();
            String tenantId = requestContext.getTenantId() != null ? requestContext.getTenantId() : "";
            Map<String, String> lingeeMaasContent = getLingeeMaasContent();
            if (lingeeMaasContent == null) {
                logger.warn("removeCache skipped: mc上没有配置灵基maas信息");
                return;
            }
            String accountId = requestContext.getAccountId() != null ? requestContext.getAccountId() : "";
            String userId = requestContext.getUserId() != null ? requestContext.getUserId() : "";
            String cacheKey = CACHE_KEY_PREFIX + tenantId + "_" + accountId + "_" + userId;
            cache.remove(cacheKey);
            logger.info("lingee token cache removed: {}", cacheKey);
        } catch (Exception e) {
            logger.error("removeCache failed", e);
        }
    }

    /**
     * Tries the key with the tenant id as prefix first and falls back to the bare key when that
     * value is empty. Example: tenant t1 and key lingee_sso_url try t1_lingee_sso_url, then
     * lingee_sso_url. A null tenant id is formatted as the text null.
     */
    private static String getSystemProperty(String key){
        RequestContext requestContext = RequestContext.get();
        String tenantId = requestContext.getTenantId();
        String mcPropertyKey = String.format("%s_%s", tenantId, key);
        String value = ConfigurationUtil.getString(mcPropertyKey);
        if(StringUtils.isEmpty(value)){
            value = ConfigurationUtil.getString(key);
        }
        return value;
    }

    /**
     * Hours a token stays cached and valid, 7 when unset. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException, and zero or below switches caching off in
     * getLingeeToken.
     */
    private static int getTokenCacheTime(){
        String tokenCacheHour = getSystemProperty("aicc.auth.lingee.tokencachetime");
        if(StringUtils.isNotEmpty(tokenCacheHour)){
            return Integer.parseInt(tokenCacheHour);
        }
        return 7;
    }
}
