/*
 * Tests token signing, caching, settings lookup, URL building and the user-info check in
 * LingeeUtil. Settings are JVM system properties and the context is per thread. Before each test
 * the context is filled, a default hostprop is set and the cache is dropped, so no token carries
 * over between tests. After each test every key in SETTINGS and every context field is cleared
 * again.
 */
package kd.ai.aicc.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import lingee.LingeeUserInfoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LingeeUtilTest {
    /**
     * Every key a test may set; clear removes each one so no test sees another's settings.
     */
    private static final String[] SETTINGS = {"mcp_hostprop", "t1_mcp_hostprop", "lingee_sso_url",
            "aicc.auth.lingee.tokencachetime", "aicc.product.galaxy"};

    /**
     * The key may carry the tenant prefix, as in t1_mcp_hostprop.
     */
    private static void hostprop(String key, String hostInstanceId, String secret) {
        System.setProperty(key, "{\"host_instance_id\":\"" + hostInstanceId + "\",\"lingeeSecret\":\"" + secret + "\"}");
    }

    private static String token() throws Exception {
        return LingeeUtil.getLingeeToken(RequestContext.get());
    }

    /**
     * The whole token can be passed here because the "tua2_" prefix sits in part 0, so part 1 is
     * unaffected.
     */
    private static JSONObject payload(String token) {
        return JSON.parseObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    @Before
    public void fill() {
        RequestContext.get().setTenantId("t1");
        RequestContext.get().setAccountId("a1");
        RequestContext.get().setUserId("u1");
        hostprop("mcp_hostprop", "h1", "secret1");
        LingeeUtil.removeCache();
    }

    @After
    public void clear() {
        LingeeUtil.removeCache();
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        RequestContext.get().setTenantId(null);
        RequestContext.get().setAccountId(null);
        RequestContext.get().setUserId(null);
    }

    @Test
    public void tokenIsSignedForTheUserAndCached() throws Exception {
        System.setProperty("aicc.auth.lingee.tokencachetime", "2");
        String token = token();

        assertTrue(token.startsWith("tua2_"));
        // Removes the five-character prefix before splitting into header, payload and signature.
        String[] parts = token.substring(5).split("\\.");
        assertEquals(3, parts.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The HMAC is recomputed over header.payload with secret1 and must match the decoded
        // signature.
        byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(signature, Base64.getUrlDecoder().decode(parts[2]));
        JSONObject claims = payload(token);
        assertEquals("h1", claims.getString("tenantCode"));
        assertEquals("a1", claims.getString("accountId"));
        assertEquals("u1", claims.getString("sub"));
        // A cache time of 2 gives a lifetime of 2 × 3600 = 7200 seconds.
        assertEquals(7200, claims.getLongValue("exp") - claims.getLongValue("iat"));

        hostprop("mcp_hostprop", "h1", "secret2");
        // The secret has changed, but the cached token is still returned.
        assertEquals(token, token());
        LingeeUtil.removeCache();
        // After the cache is dropped the token is signed again with secret2, so it differs.
        assertNotEquals(token, token());
    }

    @Test
    public void zeroHoursCachesNothing() throws Exception {
        System.setProperty("aicc.auth.lingee.tokencachetime", "0");
        String token = token();
        JSONObject claims = payload(token);
        // A cache time of 0 still gives a one-hour token: exp − iat = 3600.
        assertEquals(3600, claims.getLongValue("exp") - claims.getLongValue("iat"));

        System.clearProperty("aicc.auth.lingee.tokencachetime");
        hostprop("mcp_hostprop", "h1", "secret2");
        // Nothing was cached, so the new secret gives a different token.
        assertNotEquals(token, token());
    }

    @Test
    public void tenantSettingWinsAndMissingSecretFails() throws Exception {
        // The tenant id is t1, so this tenant key beats the plain mcp_hostprop.
        hostprop("t1_mcp_hostprop", "h2", "secret1");
        assertEquals("h2", payload(token()).getString("tenantCode"));

        // Without this, the cached h2 token would be returned and nothing would throw.
        LingeeUtil.removeCache();
        System.clearProperty("t1_mcp_hostprop");
        hostprop("mcp_hostprop", "h1", "");
        // An empty secret and a missing hostprop both throw.
        assertThrows(KDBizException.class, LingeeUtilTest::token);
        System.clearProperty("mcp_hostprop");
        assertThrows(KDBizException.class, LingeeUtilTest::token);
    }

    @Test
    public void urlsUseTheSsoDomainOrTheDefault() {
        // lingee_sso_url is unset, so the default is used.
        assertEquals("http://localhost:8090", LingeeUtil.getLingdeeDomain());

        System.setProperty("lingee_sso_url", "https://host:8443/some/path");
        // The path is dropped; only the scheme, host and port are kept.
        assertEquals("https://host:8443", LingeeUtil.getLingdeeDomain());
        assertEquals("https://host:8443/maas/proxy/v1/chat/completions", LingeeUtil.getLingeeLLMUrl());
        assertEquals("https://host:8443/maas/proxy/v1/embeddings", LingeeUtil.getLingeeEmbeddingUrl(true, "http://m"));
        assertEquals("https://host:8443/maas/proxy/v1/knowledge/service/rerank", LingeeUtil.getLingeeRerankUrl());
        // With false, the base plus /proxy/v1/..., without /maas.
        assertEquals("http://m/proxy/v1/chat/completions", LingeeUtil.getLingeeLLMUrl(false, "http://m"));
        assertEquals("http://m/proxy/v1/embeddings", LingeeUtil.getLingeeEmbeddingUrl(false, "http://m"));
        assertEquals("http://m/proxy/v1/knowledge/service/rerank", LingeeUtil.getLingeeRerankUrl(false, "http://m"));
    }

    @Test
    public void modeCheckAsksTheUserInfoEndpoint() throws Exception {
        // Both servers run on free ports; only the first shares secret1.
        LingeeUserInfoServer same = new LingeeUserInfoServer(0, "secret1");
        LingeeUserInfoServer other = new LingeeUserInfoServer(0, "another");
        try {
            System.setProperty("lingee_sso_url", "http://localhost:" + same.getPort());
            // With the galaxy setting unset the answer is false, even against the matching server.
            assertFalse(LingeeUtil.isGalaxyAndLingeeUserConvertFinish());
            System.setProperty("aicc.product.galaxy", "true");
            // The galaxy setting is on and the server accepts the token signed with secret1.
            assertTrue(LingeeUtil.isGalaxyAndLingeeUserConvertFinish());

            String token = token();
            System.setProperty("lingee_sso_url", "http://localhost:" + other.getPort());
            // This server checks with another secret, rejects the token, and the answer is false.
            assertFalse(LingeeUtil.isGalaxyAndLingeeUserConvertFinish());
            hostprop("mcp_hostprop", "h1", "secret2");
            assertNotEquals(token, token());
        } finally {
            same.stop();
            other.stop();
        }
    }
}
