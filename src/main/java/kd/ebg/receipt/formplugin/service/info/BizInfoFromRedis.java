/*
 * Supplies the receipt framework info as a string read from the platform cache under a fixed key,
 * the same key InfoService reads from its configuration map.
 */
package kd.ebg.receipt.formplugin.service.info;

import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.cache.CosmicCache;

@Component
public class BizInfoFromRedis implements BizInfoStore {

    private final static String BANK_FRAMEWORK_INFO_KEY = "eb_frameworkInfos_receipt";

    @Override
    public String get() {
        return CosmicCache.get(BANK_FRAMEWORK_INFO_KEY);
    }
}
