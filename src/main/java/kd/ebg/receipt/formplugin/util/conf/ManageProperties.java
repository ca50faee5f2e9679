/*
 * Holds management-side settings as a container-managed component: identifiers, service and info
 * endpoints, URLs, auth credentials, the metrics key, log file paths, verification-code flags and
 * nested cluster settings. The instance comes from the Spring context through getInstance instead
 * of a constructor, so callers share that one instance. Fields keep the defaults shown until
 * something sets them.
 */
package kd.ebg.receipt.formplugin.util.conf;

import kd.ebg.egf.common.annotation.Component;
import kd.ebg.receipt.common.utils.SpringContextUtil;

@Component
public class ManageProperties {

    /**
     * Each call looks the bean up in the Spring context again. It does not cache it in a static
     * field.
     */
    public static ManageProperties getInstance() {
        return SpringContextUtil.getBean(ManageProperties.class);
    }

    /**
     * Both identifiers start at zero unless configured.
     */
    private long workerID = 0L;
    private long dataCenterID = 0L;
    private String serviceAddress;
    private int servicePort;
    private String infoAddress;
    private int infoPort;
    private String serviceURL;
    //管理服务的url
    private String manageURL;
    private String infoURL;
    private Boolean addUser;
    //健康检查
    private String healthURL;
    private String authUserName;
    private String authUserPassword;
    //指标
    private String metricsURL;
    /**
     * A default key, used unless configured otherwise.
     */
    private String monitorKey = "eb_application.metrics";

    private String customId;

    //是否ca客户
    private boolean ca;

    /**
     * The log paths are relative, so they resolve against the process working directory.
     */
    private String ebgLogPath = "./../../logs/ebg850.log";

    private String facadeLogPath = "./../facade/logs/facade.log";

    private String manageLogPath = "./logs/ebg850manage.log";

    /**
     * Both verification-code flags default to enabled.
     */
    private boolean verifyCodeCheck = true;

    private boolean verifyCodeRandom = true;

    /**
     * Stays null until assigned, so readers must handle a missing cluster section.
     */
    private Cluster cluster;

    /**
     * Plain holder for a cluster's host, port and resource. The port defaults to zero.
     */
    public static class Cluster {

        private String host;
        private int port;
        private String resource;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getResource() {
            return resource;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }
    }
}
