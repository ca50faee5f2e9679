/*
 * Reads the framework-info resource once at construction and exposes it as a single-entry map
 * keyed by FRAMEWORK_INFO_KEY.
 */
package kd.ebg.receipt.mservice.boot.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import kd.ebg.egf.common.annotation.Component;

/**
 * 回单服务启动时加载的框架信息：资源 framework-info-receipt.json 中的 ServiceInfo（银行版本及其前置机配置项、全局业务参数、银行）
 */
@Component
public class FrameworkInfoConfiguration {
    private static final String FRAMEWORK_INFO_KEY = "eb_frameworkInfos_receipt";
    private static final String RESOURCE = "/framework-info-receipt.json";
    /**
     * Static and volatile so any thread can see that at least one instance finished loading.
     */
    private static volatile boolean finished;

    private final Map<String, String> frameworkInfoMap;

    public FrameworkInfoConfiguration() {
        try (InputStream in = FrameworkInfoConfiguration.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                // A missing resource fails construction instead of yielding an empty map.
                throw new IllegalStateException("Missing resource " + RESOURCE);
            }
            // The whole file is read as UTF-8 into an immutable map.
            frameworkInfoMap = Collections.singletonMap(FRAMEWORK_INFO_KEY,
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Reached only after a successful read, so an exception never sets it.
        finished = true;
    }

    public static boolean isFinished() {
        return finished;
    }

    public Map<String, String> getFrameworkInfoMap() {
        return frameworkInfoMap;
    }
}
