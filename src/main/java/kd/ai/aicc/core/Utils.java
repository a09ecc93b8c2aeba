/*
 * Shared helpers of the library.
 */
package kd.ai.aicc.core;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class Utils {
    private static final CloseableHttpClient client = HttpClients.createDefault();

    /**
     * One client for the whole process; callers close only their responses.
     */
    public static CloseableHttpClient getClient() {
        return client;
    }
}
