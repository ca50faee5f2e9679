// Replaces the EBG framework's EBContext (kd.ebg.egf.common.context): the per-thread context of a bank request
// (tenant, bank version, bank login, the login's stored parameters, running params, charset).
package kd.ebg.egf.common.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EBContext {

    private static final ThreadLocal<EBContext> CONTEXT = new ThreadLocal<>();

    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    private String charsetName;
    private Map<String, String> runningParams = new HashMap<>();
    private Map<String, String> bankParameters = new HashMap<>();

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
     * Loads the stored configuration values of the context's bank login (aqap_bank_login_config rows
     * numbered with the login, of the context's tenant), keyed by config id; charset defaults to UTF-8.
     */
    public static void initParameter() {
        EBContext ctx = getContext();
        if (ctx == null || ctx.bankLoginID == null || ctx.bankLoginID.isEmpty()) {
            throw new IllegalStateException("No bank login in the current EBContext.");
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("number", "=", ctx.bankLoginID));
        if (ctx.customID != null && !ctx.customID.isEmpty()) {
            filters.add(new QFilter("custom_id", "=", ctx.customID));
        }
        Map<String, String> params = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("aqap_bank_login_config", "bank_config_id, bank_config_value",
                filters.toArray(new QFilter[0]))) {
            params.put(row.getString("bank_config_id"), row.getString("bank_config_value"));
        }
        ctx.bankParameters = params;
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

    /** The bank login's stored configuration values (after {@link #initParameter()}), by config id. */
    public Map<String, String> getBankParameters() {
        return bankParameters;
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
