// Stand-in for the Cosmic platform's request context; the ids come from the settings (kd.bos.context.RequestContext).
package kd.bos.context;

import kd.bos.config.Settings;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getTenantId() {
        return Settings.get("tenant.id");
    }

    public String getAccountId() {
        return Settings.get("account.id");
    }

    public long getCurrUserId() {
        return Long.parseLong(Settings.get("user.id", "0"));
    }
}
