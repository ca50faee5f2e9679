// Replaces the EBG framework's EBContext (kd.ebg.egf.common.context): the per-thread context of a bank request
// (tenant, bank version, bank login, running params, charset).
package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

public class EBContext {

    private static final ThreadLocal<EBContext> CONTEXT = new ThreadLocal<>();

    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    private String charsetName;
    private Map<String, String> runningParams = new HashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public static void setContext(EBContext ctx) {
        CONTEXT.set(ctx);
    }

    public static EBContext getContext() {
        return CONTEXT.get();
    }

    public static void destroy() {
        CONTEXT.remove();
    }

    /**
     * Readies the context for a request to the bank login's channel: it must name a bank login; charset defaults
     * to UTF-8. The login's stored settings are read where they are used (EBConfigBuilder).
     */
    public static void initParameter() {
        EBContext ctx = getContext();
        if (ctx == null || ctx.bankLoginID == null || ctx.bankLoginID.isEmpty()) {
            throw new IllegalStateException("No bank login in the current EBContext.");
        }
        if (ctx.charsetName == null) {
            ctx.charsetName = "UTF-8";
        }
    }

    public String getCustomID() {
        return customID;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public Map<String, String> getRunningParams() {
        return runningParams;
    }

    public void setRunningParams(Map<String, String> runningParams) {
        this.runningParams = runningParams == null ? new HashMap<>() : new HashMap<>(runningParams);
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public static class Builder {

        private final EBContext ctx = new EBContext();

        public Builder customID(String customID) {
            ctx.customID = customID;
            return this;
        }

        public Builder bankVersionID(String bankVersionID) {
            ctx.bankVersionID = bankVersionID;
            return this;
        }

        public Builder bankLoginID(String bankLoginID) {
            ctx.bankLoginID = bankLoginID;
            return this;
        }

        public EBContext build() {
            return ctx;
        }
    }
}
