/*
 * Lazily creates and caches one fixed pool of four daemon threads for each combination of name,
 * module and tenant.
 */
package kd.ebg.receipt.business.receipt.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 命名线程池：每个（用途, 模块, 租户）一个池。
 */
public final class EBThreadPools {

    private static final int POOL_SIZE = 4;

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private EBThreadPools() {
    }

    public static ExecutorService getThreadPool(String name, String module, String customId) {
        // Example: ("download", "receipt", "c1") gives the key download_receipt_c1 and threads
        // named ebg-download_receipt_c1-1, -2 and so on. Null parts become the text null.
        String key = String.format("%s_%s_%s", name, module, customId);
        // computeIfAbsent makes concurrent first calls for the same key share one pool.
        return POOLS.computeIfAbsent(key, k -> {
            AtomicInteger seq = new AtomicInteger();
            return Executors.newFixedThreadPool(POOL_SIZE, r -> {
                Thread thread = new Thread(r, "ebg-" + k + "-" + seq.incrementAndGet());
                // Daemon threads do not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            });
        });
    }
}
