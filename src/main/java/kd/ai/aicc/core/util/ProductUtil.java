/*
 * Tells which product the library runs in.
 */
package kd.ai.aicc.core.util;

import kd.bos.util.ConfigurationUtil;

public class ProductUtil {

    /**
     * True when the setting aicc.product.galaxy is true.
     */
    public static boolean isGalaxyProduct() {
        return "true".equals(ConfigurationUtil.getString("aicc.product.galaxy"));
    }
}
