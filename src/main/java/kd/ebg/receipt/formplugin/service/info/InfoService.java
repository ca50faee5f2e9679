/*
 * Serves bank, bank version, login and property configuration data to the form plugin from one
 * ServiceInfo object parsed from JSON. Every method that reads this data first reaches ensureInit,
 * directly or through getBankVersionInfo. ensureInit parses the framework info map again and
 * stores the result in a static AtomicReference shared by all instances. The reader then takes the
 * current value and either returns its lists or copies chosen fields into fastjson objects.
 * Lookups by bankVersionID throw EBBizException for an unknown id. Lookups by config id or key
 * return null, an empty list or the input value when nothing matches.
 */
package kd.ebg.receipt.formplugin.service.info;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ebg.egf.common.annotation.Autowired;
import kd.ebg.egf.common.annotation.Service;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.receipt.common.framework.properties.PropertyName;
import kd.ebg.receipt.common.utils.BeanFactory;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.formplugin.exception.EBBizException;
import kd.ebg.receipt.formplugin.pojo.bizinfo.BankInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.BankLoginInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.BankVersionInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.EBJobBean;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigItemInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.ServiceInfo;
import kd.ebg.receipt.formplugin.util.JsonUtil;
import kd.ebg.receipt.mservice.boot.configuration.FrameworkInfoConfiguration;

@Service
public class InfoService {

    private static final Log logger = LogFactory.getLog(InfoService.class);

    /**
     * Static, so every instance reads the same parsed info. Only init replaces it.
     */
    private static AtomicReference<ServiceInfo> serviceInfoAtomicReference = new AtomicReference<>();
    private static Long lastUpdateTime = 1L;
    private static final Long UPDATEPEROID = 6000L;    // 1秒 = 1000毫秒
    private static String banksInfo = "";

    /**
     * Injected list of BizInfoStore beans; the readers in this class load from
     * FrameworkInfoConfiguration and do not consult it.
     */
    @Autowired
    private List<BizInfoStore> infoGetters;

    public List<BizInfoStore> getInfoGetters() {
        return infoGetters;
    }

    public void setInfoGetters(List<BizInfoStore> infoGetters) {
        this.infoGetters = infoGetters;
    }

    /**
     * Locks on this instance, so two parses on the same bean never run at once. The JSON under key
     * eb_frameworkInfos_receipt is parsed again on every call.
     */
    private synchronized void init() {

        FrameworkInfoConfiguration infoConfiguration = BeanFactory.getBean(FrameworkInfoConfiguration.class);
        // Before startup is finished this throws a pre-check exception asking the user to retry
        // later, unless the test environment flag is set; in that case the map is read as it
        // stands.
        if (!FrameworkInfoConfiguration.isFinished() && !FileCommonUtils.isTestEnv()) {
            throw EBExceiptionUtil.preCheckException(ResManager.loadKDString("应用启动还未完成，请稍后再试。", "InfoService_2", "ebg-receipt-formplugin", new Object[0]));
        }
        Map<String, String> map = infoConfiguration.getFrameworkInfoMap();
        // With a null map the reference keeps its earlier value, which is null before any
        // successful load.
        if (map != null) {
            String result = map.get("eb_frameworkInfos_receipt");
            serviceInfoAtomicReference.set(JsonUtil.fromJson(result, ServiceInfo.class));
        }

    }

    // 每次访问都重新加载配置信息
    private void ensureInit() {
        init();
    }


    /**
     * Copies each version's id, name, description, version and both reconciliation flags into an
     * array under bankVersions. Logins and property config are left out.
     */
    public JSONObject getBankVersionInfo() {
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();

        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        result.put("bankVersions", array);
        serviceInfo.getBankVersions().forEach(version -> {
            JSONObject bankVersion = new JSONObject();
            bankVersion.put("bankVersionID", version.getBankVersionID());
            bankVersion.put("bankVersionName", version.getBankVersionName());
            bankVersion.put("bankVersionDescription", version.getBankVersionDescription());
            bankVersion.put("version", version.getVersion());
            bankVersion.put("isSupportReconciliation", version.isSupportReconciliation());
            bankVersion.put("isReconciliationOfAccNo", version.isReconciliationOfAccNo());

            array.add(bankVersion);
        });

        return result;
    }

    public List<BankInfo> getBankAll() {
        ensureInit();
        return serviceInfoAtomicReference.get().getBanks();
    }

    public List<EBJobBean> getAllJobBeans() {
        ensureInit();
        return serviceInfoAtomicReference.get().getJobBeans();
    }

    /**
     * Each bank's keywords are copied into a fresh JSONArray under bankNameKeyWords.
     */
    public JSONObject getBanksInfo() {
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();

        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        result.put("banks", array);
        serviceInfo.getBanks().forEach(bankInfo -> {
            JSONObject bank = new JSONObject();
            bank.put("bankShortName", bankInfo.getBankShortName());
            bank.put("bankName", bankInfo.getBankName());
            bank.put("bankDescription", bankInfo.getBankDescription());

            JSONArray keyWords = new JSONArray();
            bankInfo.getBankNameKeyWords().forEach(keyWords::add);
            bank.put("bankNameKeyWords", keyWords);
            array.add(bank);
        });
        return result;
    }

    /**
     * Keys are short names. A repeated short name keeps the last bank's full name. The expected
     * size of 8 only sizes the map and does not limit it.
     */
    public Map<String, String> getBankNamePairs() {
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();

        Map<String, String> bankNamePairs = Maps.newHashMapWithExpectedSize(8);
        serviceInfo.getBanks().forEach(bankInfo -> bankNamePairs.put(bankInfo.getBankShortName(), bankInfo.getBankName()));

        return bankNamePairs;
    }

    /**
     * Each login config object is added to the array as it is, not copied field by field like the
     * versions.
     */
    public JSONObject getLoginConfig(String bankVersionID) {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        result.put("loginConfigs", array);

        BankVersionInfo versionInfo = getBankVersionInfo(bankVersionID);
        versionInfo.getLogins().forEach(array::add);

        return result;
    }

    public PropertyConfigInfo getBankConfig(String bankVersionID) {

        BankVersionInfo versionInfo = getBankVersionInfo(bankVersionID);

        return versionInfo.getPropertyConfigInfo();
    }

    /**
     * Returns an empty string when the version has no property config; an unknown id still throws
     * from getBankVersionInfo.
     */
    public String getBusinessName(String bankVersionID) {
        PropertyConfigInfo propertyConfigInfo = this.getBankConfig(bankVersionID);

        if (propertyConfigInfo != null) {
            return propertyConfigInfo.getPropertyName();
        }

        return "";
    }

    /**
     * Takes the property name of the first bank version in the list. It throws
     * IndexOutOfBoundsException when the list is empty.
     */
    public String getBusinessName() {
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();
        return serviceInfo.getBankVersions().get(0).getPropertyConfigInfo().getPropertyName();
    }

    public List<BankVersionInfo> getBankVersionInfoList() {
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();
        return serviceInfo.getBankVersions();
    }


    /**
     * Keeps the items that are not account-number options. For example, items flagged accNo true,
     * false, false keep the last two. The filtered list is set on the object returned by
     * getBankConfig. The next call parses again through ensureInit when the map is present, so it
     * starts from the full item list.
     */
    public PropertyConfigInfo getBankBusinessConfig(String bankVersionID) {
        PropertyConfigInfo propertyConfigInfo = this.getBankConfig(bankVersionID);
        List<PropertyConfigItemInfo> configItemInfos = propertyConfigInfo.getConfigItems().stream().filter(configItemInfo -> !configItemInfo.isAccNo()).collect(Collectors.toList());
        propertyConfigInfo.setConfigItems(configItemInfos);
        return propertyConfigInfo;
    }

    /**
     * The opposite filter: only items with accNo true remain.
     */
    public PropertyConfigInfo getBankAcntConfig(String bankVersionID) {
        PropertyConfigInfo propertyConfigInfo = this.getBankConfig(bankVersionID);
        List<PropertyConfigItemInfo> configItemInfos = propertyConfigInfo.getConfigItems().stream().filter(configItemInfo -> configItemInfo.isAccNo()).collect(Collectors.toList());
        propertyConfigInfo.setConfigItems(configItemInfos);
        return propertyConfigInfo;
    }

    /**
     * Searches the top-level property configs, not the ones held by each version, for the id
     * "access"; returns null when there is none.
     */
    public PropertyConfigInfo getSystemConfig() {
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();
        List<PropertyConfigInfo> propertyConfigs = serviceInfo.getPropertyConfigs();

        for (PropertyConfigInfo info : propertyConfigs) {
            if ("access".equals(info.getPropertyConfigID())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Finds the top-level property config whose id equals the bank version id, collects its accNo
     * items and stops at the first match. With no match the result is an empty list, not null.
     */
    public List<PropertyConfigItemInfo> getBankAcntAddtionOpts(String bankVersionID) {
        List<PropertyConfigItemInfo> bankAcntAddtionOpts = new ArrayList<>(16);
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();
        List<PropertyConfigInfo> propertyConfigs = serviceInfo.getPropertyConfigs();
        for (PropertyConfigInfo propertyConfig : propertyConfigs) {
            if (!propertyConfig.getPropertyConfigID().equals(bankVersionID)) {
                continue;
            }

            List<PropertyConfigItemInfo> configItems = propertyConfig.getConfigItems();
            for (PropertyConfigItemInfo configItem : configItems) {
                if (configItem.isAccNo()) {
                    bankAcntAddtionOpts.add(configItem);
                }
            }
            break;
        }
        return bankAcntAddtionOpts;
    }

    /**
     * Needs both the id common_business and a property name equal to
     * PropertyName.COMMON_BUSINESS's name. Returns the first such config, or null.
     */
    public PropertyConfigInfo getCommonBusinessConfig() {
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();
        List<PropertyConfigInfo> propertyConfigs = serviceInfo.getPropertyConfigs();

        for (PropertyConfigInfo info : propertyConfigs) {
            if ("common_business".equals(info.getPropertyConfigID())
                    && Objects.equals(info.getPropertyName(), PropertyName.COMMON_BUSINESS.name())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the first version whose id equals the argument. A null argument matches no version
     * and throws like an unknown id.
     */
    public BankVersionInfo getBankVersionInfo(String bankVersionID) {
        ensureInit();
        ServiceInfo serviceInfo = serviceInfoAtomicReference.get();
        return serviceInfo.getBankVersions().stream().filter(v -> v.getBankVersionID().equals(bankVersionID))
                .findFirst().orElseThrow(() -> new EBBizException(
                        String.format(ResManager.loadKDString("不存在的 bankVersionID：%s",
                                "InfoService_1", "ebg-receipt-formplugin", new Object[0]), bankVersionID)
                ));
    }

    public List<BankLoginInfo> getBankLoginInfoList(String bankVersionID) {
        BankVersionInfo bankVersionInfo = this.getBankVersionInfo(bankVersionID);
        if (bankVersionInfo != null) {
            return bankVersionInfo.getLogins();
        }
        return null;
    }

    /**
     * Turns a stored login config value into its display name. Values are compared ignoring case,
     * and the matching index picks from sourceNames, or from the multilingual names when
     * sourceNames is empty. For example, sourceValues [A, B] with sourceNames [x, y] and value "b"
     * gives "y". The loop does not stop at a match, so among duplicate values the last one wins.
     * With no match or no config, value comes back unchanged.
     */
    public String getBankLoginConfigSourceName(String bankVersionID, String key, String value) {
        String sourceName = value;
        BankLoginInfo bankLoginConfig = this.getBankLoginConfig(bankVersionID, key);
        if (bankLoginConfig != null) {
            List<String> sourceValues = bankLoginConfig.getSourceValues();
            if (CollectionUtil.isNotEmpty(sourceValues)) {
                for (int i = 0; i < sourceValues.size(); i++) {
                    if (sourceValues.get(i).equalsIgnoreCase(value)) {
                        if (CollectionUtil.isEmpty(bankLoginConfig.getSourceNames())) {
                            sourceName = bankLoginConfig.getMlSourceNames().get(i).loadKDString();
                        } else {
                            sourceName = bankLoginConfig.getSourceNames().get(i);
                        }
                    }
                }
            }
        }
        return sourceName;
    }

    /**
     * Config ids are compared ignoring case; the first match wins, and the result is null when
     * none matches.
     */
    private BankLoginInfo getBankLoginConfig(String bankVersionID, String key) {
        List<BankLoginInfo> bankLoginConfigList = this.getBankLoginInfoList(bankVersionID);
        for (BankLoginInfo bankLoginConfig : bankLoginConfigList) {
            if (bankLoginConfig.getBankConfigId().equalsIgnoreCase(key)) {
                return bankLoginConfig;
            }
        }
        return null;
    }


}
