/*
 * Top-level container for the framework information: four lists that are each created empty, so a
 * freshly built instance has no null lists. Each getter returns the stored list itself, and each
 * setter replaces it outright, null included.
 */
package kd.ebg.receipt.formplugin.pojo.bizinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 回单服务的框架信息：银行版本、银行、调度任务与全局参数配置
 */
public class ServiceInfo {
    private List<BankVersionInfo> bankVersions = new ArrayList<>(8);
    private List<BankInfo> banks = new ArrayList<>(8);
    /**
     * Sized for a single job bean; the capacity is only an initial hint and the list grows as
     * needed.
     */
    private List<EBJobBean> jobBeans = new ArrayList<>(1);
    private List<PropertyConfigInfo> propertyConfigs = new ArrayList<>(2);

    public List<BankVersionInfo> getBankVersions() {
        return bankVersions;
    }

    public void setBankVersions(List<BankVersionInfo> bankVersions) {
        this.bankVersions = bankVersions;
    }

    public List<BankInfo> getBanks() {
        return banks;
    }

    public void setBanks(List<BankInfo> banks) {
        this.banks = banks;
    }

    public List<EBJobBean> getJobBeans() {
        return jobBeans;
    }

    public void setJobBeans(List<EBJobBean> jobBeans) {
        this.jobBeans = jobBeans;
    }

    public List<PropertyConfigInfo> getPropertyConfigs() {
        return propertyConfigs;
    }

    public void setPropertyConfigs(List<PropertyConfigInfo> propertyConfigs) {
        this.propertyConfigs = propertyConfigs;
    }
}
