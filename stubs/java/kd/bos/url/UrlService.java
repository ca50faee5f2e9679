// Stand-in for the Cosmic platform's URL service; the domain URL comes from the settings (kd.bos.url.UrlService).
package kd.bos.url;

import kd.bos.config.Settings;

public class UrlService {
    public static String getDomainContextUrl() {
        return Settings.get("domain.url", "");
    }
}
