/*
 * Drives a bill form that edits the receipt-type login settings of one bank version, whose fields
 * are not fixed in the form metadata but built at runtime from the configuration items that
 * InfoService returns. getEntityType and beforeBindData build collapsible panels of text, combo,
 * integer, password and upload fields and register matching non-persisted text properties, and
 * onGetControl hands out the runtime controls for those keys. The load and new-data handlers fill
 * values from stored config rows or item defaults, masking passwords through the page cache, while
 * propertyChanged and the show/hide helpers toggle fields by bank version and field values.
 * beforeDoOperation runs connection tests, validates the form and writes one config row per item
 * on save, and the click and upload handlers keep encrypted certificate content in the page cache
 * until that save.
 */
package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upload.UploadOption;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.meta.MetaDataConfigType;
import kd.ebg.egf.common.framework.service.BankLoginConfigService;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.receipt.business.receipt.utils.ReceiptDownloadConnectMonitorUtils;
import kd.ebg.receipt.common.constant.monitor.ReceiptPushWayEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.monitor.ReceiptConnectMonitorService;
import kd.ebg.receipt.common.model.repository.UserCertRepository;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.PrivateCertUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.constant.OperateLogType;
import kd.ebg.receipt.formplugin.pojo.bizinfo.BankLoginInfo;
import kd.ebg.receipt.formplugin.pojo.receipt.InterceptorResultInfo;
import kd.ebg.receipt.formplugin.repository.EbcBankLoginRepository;
import kd.ebg.receipt.formplugin.repository.EbcBankVersionRepository;
import kd.ebg.receipt.formplugin.service.info.InfoService;
import kd.ebg.receipt.formplugin.util.FieldType;
import kd.ebg.receipt.formplugin.util.FieldUtil;
import kd.ebg.receipt.formplugin.util.OperateLogUtils;
import kd.ebg.receipt.formplugin.util.StringUtil;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * The same instance is added as click and upload listener to every "btn_" upload button in
 * registerListener, so beforeClick and upload receive events from all of those buttons.
 */
public class ReceiptBankLoginFormPlugin extends AbstractBillPlugIn implements ClickListener, UploadListener {

    /**
     * Entity that holds one row per configuration item; the rows are keyed by the form's "number"
     * together with config_type "receipt".
     */
    private static final String ENTITY_KEY = "aqap_bank_login_config";
    /**
     * Key of the form container that the dynamically built flex panels are added to.
     */
    private static final String CONTAINER_KEY_CONTAINER = "conentpanel";
    /**
     * Key of the toolbar button hidden or shown together with REMOTE_BUTTON in every visibility
     * rule below.
     */
    private static final String TEST_CONNECT_BUTTON = "testconnect";
    /**
     * 测试连接的操作标识
     */
    private static final String TEST_CONNECT_OPERATION_KEY = "test_connect";

    /**
     * Operation key checked in beforeDoOperation to run JumpRemoteFilter before the remote
     * operation is allowed.
     */
    private static final String OPEN_REMOTE_KEY = "open_remote";
    private static final String REMOTE_BUTTON = "remote";

    /**
     * Service beans are looked up once per plugin instance when it is constructed, so each form
     * view gets its own references.
     */
    private InfoService infoService = SpringContextUtil.getBean(InfoService.class);
    private EbcBankLoginRepository ebcBankLoginRepository = SpringContextUtil.getBean(EbcBankLoginRepository.class);
    private EbcBankVersionRepository ebcBankVersionRepository = SpringContextUtil.getBean(EbcBankVersionRepository.class);
    private BankLoginConfigService bankLoginConfigService = BankLoginConfigService.getInstance();

    private UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
    private ReceiptConnectMonitorService receiptConnectMonitorService = SpringContextUtil.getBean(ReceiptConnectMonitorService.class);
    /**
     * Mask shown in place of a stored password; when a saved or tested value still equals this
     * mask, the real stored value is taken from the page cache instead.
     */
    private static final String cipher = "******";

    /**
     * Page cache key prefix per password item, e.g. item "ftp_password" uses key
     * "password_ftp_password"; an entry under it marks the item as a password and, after loading,
     * holds its stored value.
     */
    private static final String cacheKeyPre = "password_";

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptBankLoginFormPlugin.class);
    /**
     * Page cache key for the comma-joined list of upload button keys, computed once per view by
     * getAttachmentPanelKey.
     */
    private static final String ATTACHMENTPANELKEY = "attachmentPanelKey";
    /**
     * Page cache key for the "btnKey-name" list used to title the upload dialog.
     */
    private static final String UPLOAD_FILED_NAME_MAP_KEY = "upload_filed_name_map_key";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Runs on every property change first, so config-driven visibility is recomputed before
        // the key-specific rules below can override it.
        isShowOrHideByConfig(); // 根据配置控制字段展示或隐藏
        if (StringUtils.equals("receipt_achieve_way", fieldKey)) {
            this.setFieldShowOrHide();

        }
        if (StringUtils.equals("pushWay", fieldKey)) {
            this.setFieldShowOrHideWhithPush();
        }
        if (StringUtils.equals("receipt_push_channel", fieldKey)) {
            this.setFieldShowOrHideWhithPush();
        }
        if (StringUtils.equals("receipt_download_way", fieldKey)) {
            // The file receive path is shown only while the download way field holds the string
            // "false".
            this.setFieldShowOrHideByFieldKey(fieldKey, "false", new String[] {"filereceivepath"});
        }

        if (StringUtils.equals("ccipPushMode", fieldKey)) {
            // Unlike is_url_download below, here the value "true" shows the achieve-way panel and
            // any other value, including null, hides it.
            setFieldShowOrHideByFieldKey(fieldKey, "true", new String[] {"receipt_achieveway_config"});
            // Read again to toggle the two buttons, because setFieldShowOrHideByFieldKey only
            // handles the achieve-way panel here.
            String fieldValue = (String) getModel().getValue(fieldKey);
            if (Objects.equals(fieldValue,"false")) {
                this.getView().setVisible(false, new String[]{TEST_CONNECT_BUTTON});
                this.getView().setVisible(false, new String[]{REMOTE_BUTTON});
            } else {
                this.getView().setVisible(true, new String[] {TEST_CONNECT_BUTTON});
                this.getView().setVisible(true, new String[] {REMOTE_BUTTON});
            }

        }
        if (StringUtils.equals("is_active_push", fieldKey)) {
            setFieldShowOrHideByFieldKey(fieldKey, "true", new String[] {"receipt_user_no"});
        }

        if (StringUtils.equals("receipt_proxy_download_switch", fieldKey)) {
            setFieldShowOrHideByFieldKey(fieldKey, "true", new String[] {"receipt_proxy_file_port"});
        }

        if (StringUtils.equals("isSupportReconciliation", fieldKey)) {
            // The reconciliation path rule only applies to ICBC_OPA; for other versions the change
            // leaves the field alone.
            String bankVersion = getBankVersion();
            if (bankVersion.equals("ICBC_OPA")) {
                setFieldShowOrHideByFieldKey("isSupportReconciliation", "true", new String[]{"reconciliation_path"});
            }
        }

        if (StringUtils.equals("is_url_download", fieldKey)) {
            // Inverted rule: URL download "true" hides the achieve-way config and both connection
            // buttons, because there is no channel to test.
            setFieldShowOrHideByFieldKey("is_url_download", "false", new String[] {"receipt_achieveway_config"});
            String fieldValue = (String) getModel().getValue(fieldKey);
            if (Objects.equals(fieldValue,"true")) {
                this.getView().setVisible(false, new String[]{TEST_CONNECT_BUTTON});
                this.getView().setVisible(false, new String[]{REMOTE_BUTTON});
            } else {
                this.getView().setVisible(true, new String[] {TEST_CONNECT_BUTTON});
                this.getView().setVisible(true, new String[] {REMOTE_BUTTON});
            }

        }
    }

    /**
     * Switches between the front-proxy fields and the SFTP fields according to
     * receipt_achieve_way; any other value, including empty, leaves both groups as they are.
     */
    public void setFieldShowOrHide() {
        String receiptAchieveWay = "";
        try {
            // A failed read leaves the way as "", which matches neither branch, so nothing is
            // changed.
            receiptAchieveWay = (String) this.getModel().getValue("receipt_achieve_way");
        } catch (Exception e) {
            // 该异常忽略
        }
        // 按回单获取方式切换银行账号与SFTP相关字段
        if ("bank_login".equals(receiptAchieveWay)) {
            this.getView().setVisible(false, new String[]{"bank_ftp_ip", "btn_ftp_cert_path", "bank_ftp_port", "ftp_path",
                "ftp_user_name", "ftp_password", "ftp_cert_path"});
            this.getView().setVisible(true, new String[]{"front_proxy_ip", "front_proxy_port", "front_proxy_path"});
        } else if ("sftp".equals(receiptAchieveWay)) {
            this.getView().setVisible(true, new String[]{"bank_ftp_ip", "btn_ftp_cert_path", "bank_ftp_port", "ftp_path",
                "ftp_user_name", "ftp_password", "ftp_cert_path"});
            this.getView().setVisible(false, new String[]{"front_proxy_ip", "front_proxy_port", "front_proxy_path"});
        }
    }

    //通过配置的方式控制字段隐藏
    public void isShowOrHideByConfig() {

        // Each item that carries a ShowByFieldAndVal condition is shown only while the named field
        // equals the given value, ignoring case; all other items keep their current visibility.
        List<BankLoginInfo> bankLoginInfos = getBankLoginInfoList(getBankVersion());

        List<BankLoginInfo> newBankLoginInfos = bankLoginInfos.stream().filter(b -> b.getShowByFieldAndVal() != null).collect(Collectors.toList());

        if (newBankLoginInfos != null) {
            for (BankLoginInfo bankLoginInfo : newBankLoginInfos) {
                String val = "";
                try {
                    ShowByFieldAndVal showByFieldAndVal = bankLoginInfo.getShowByFieldAndVal();
                    val = (String) this.getModel().getValue(showByFieldAndVal.getFieldName());
                    String showVal = showByFieldAndVal.getFieldVal();
                    // The control key is the lower-cased config id, matching the keys that
                    // onGetControl resolves; e.g. condition field "pushWay" with value "api" shows
                    // the item when pushWay holds "API".
                    this.getView().setVisible(showVal.equalsIgnoreCase(val), new String[] {bankLoginInfo.getBankConfigId().toLowerCase(Locale.ENGLISH)});
                } catch (Throwable e) {

                }
            }
        }
    }

    /**
     * Shows the given keys when the field's value equals shownByValue exactly (case-sensitive, so
     * "True" does not match "true") and hides them otherwise, including when the value is null.
     */
    public void setFieldShowOrHideByFieldKey(String fieldKey, String shownByValue, String[] showFieldKeys) {
        try {
            String fieldValue = (String) this.getModel().getValue(fieldKey);
            if (Objects.equals(shownByValue, fieldValue)) {
                this.getView().setVisible(true, showFieldKeys);
            } else {
                this.getView().setVisible(false, showFieldKeys);
            }
        } catch (Throwable e) {
            // 忽略
        }
    }

    /**
     * Applies bank-version-specific visibility rules in sequence; later steps can override button
     * visibility set by earlier ones, so the order of these blocks decides the final state.
     */
    public void setFieldShowOrHideWhithPush() {
        String bankVersion = getBankVersion();
        String pushWay = "";
        try {
            pushWay = (String) this.getModel().getValue("pushWay");
        } catch (Exception e) {
            //忽略异常
        }
        // SPDB_DC API方式不显示测试联通按钮
        if (Objects.equals("SPDB_DC", bankVersion)) {
            // For SPDB_DC, the API push way shows the bisign/bisafe fields and hides the
            // achieve-way panel and both buttons; any other push way does the reverse.
            if (Objects.equals(pushWay, "API")) {
                this.getView().setVisible(true, new String[]{"bisignip", "bisignport", "bisafeip", "bisafefileport", "bisafetesttime"});
                this.getView().setVisible(false, new String[]{MetaDataConfigType.RECEIPT_ACHIEVEWAY_CONFIG.getName()});
                this.getView().setVisible(false, new String[]{TEST_CONNECT_BUTTON});
                this.getView().setVisible(false, new String[]{REMOTE_BUTTON});
            } else {
                this.getView().setVisible(false, new String[]{"bisignip", "bisignport", "bisafeip", "bisafefileport", "bisafetesttime"});
                this.getView().setVisible(true, new String[]{MetaDataConfigType.RECEIPT_ACHIEVEWAY_CONFIG.getName()});
                this.getView().setVisible(true, new String[]{TEST_CONNECT_BUTTON});
                this.getView().setVisible(true, new String[]{REMOTE_BUTTON});
            }
        }

        // Versions whose receipt items lack a receipt_achieve_way entry never get the test and
        // remote buttons, whatever the SPDB_DC block set.
        if (!showTestConnectButton(bankVersion)) {
            this.getView().setVisible(false, new String[]{TEST_CONNECT_BUTTON});
            this.getView().setVisible(false, new String[]{REMOTE_BUTTON});
        }
        // HFB_DC 推送渠道为JS时显示回单相关字段
        if (Objects.equals("HFB_DC", bankVersion)) {
            try {
                // For HFB_DC only the "JS" push channel shows the receipt endpoint, proxy and
                // signing fields.
                String pushChannel = (String) this.getModel().getValue("receipt_push_channel");
                if (Objects.equals("JS", pushChannel)) {
                    this.getView().setVisible(true, new String[]{"receipt_ip", "receipt_port", "receipt_proxy_ip", "receipt_proxy_port", "sign_cipher", "receipt_uri"});
                } else {
                    this.getView().setVisible(false, new String[]{"receipt_ip", "receipt_port", "receipt_proxy_ip", "receipt_proxy_port", "sign_cipher", "receipt_uri"});
                }
            } catch (Exception e) {
                // 忽略
            }
        }

        if (Objects.equals("BOC_NET", bankVersion)) {
            this.setFieldShowOrHideByFieldKey("is_active_push", "true", new String[] {"receipt_user_no"});
        }

        if (bankVersion.equals("ICBC_OPA")) {
            this.setFieldShowOrHideByFieldKey("isSupportReconciliation", "true", new String[]{"reconciliation_path"});
            this.setFieldShowOrHideByFieldKey("is_support_today_receipt", "true", new String[]{"receipt_channel_no"});
        }

        // Runs for every bank version and can re-show or re-hide the buttons set above; when
        // reading ccipPushMode fails, the buttons keep their state.
        this.setFieldShowOrHideByFieldKey("ccipPushMode", "true", new String[] {"receipt_achieveway_config", TEST_CONNECT_BUTTON, REMOTE_BUTTON});

        this.setFieldShowOrHideByFieldKey("receipt_proxy_download_switch", "true", new String[] {"receipt_proxy_file_port"});

        if (bankVersion.equals("TLYH_DC")) {
            // TLYH_DC applies the same inverted is_url_download rule as propertyChanged, so
            // opening and editing the form end in the same state.
            this.setFieldShowOrHideByFieldKey("is_url_download", "false", new String[] {"receipt_achieveway_config"});
            String fieldValue = (String) getModel().getValue("is_url_download");
            if (Objects.equals(fieldValue,"true")) {
                this.getView().setVisible(false, new String[]{TEST_CONNECT_BUTTON});
                this.getView().setVisible(false, new String[]{REMOTE_BUTTON});
            } else {
                this.getView().setVisible(true, new String[] {TEST_CONNECT_BUTTON});
                this.getView().setVisible(true, new String[] {REMOTE_BUTTON});
            }
        }
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        //动态增加不同截面的表单项目
        createDynamicPanel();
        // Set after the first build so that later createDynamicPanel calls, such as the one in
        // beforeBindData, do not add the panel metadata to the container a second time.
        getPageCache().put("hasAddToContainer", "true");
        //获取元数据引用，通过新增动态属性的方式提供代码灵活性。
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original entity type is cloned so the dynamic properties are registered on a
            // per-form copy; a clone failure is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("BankLoginFormPlugin", exp.getMessage()));
        }
        // Adds one text property per receipt item so the model can hold values for the runtime
        // fields before e.setNewEntityType swaps in the copy.
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }


    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    //新增加载数据
    @Override
    public void afterCreateNewData(EventObject e) {

        String bankVersion = getBankVersion();

        // Loads the bank group whose number equals the bank version, to name the new record and
        // set its group reference.
        DynamicObject data = BusinessDataServiceHelper
            .loadSingle("aqap_bank",
                "id, number, name",
                new QFilter[] {
                    new QFilter("number", "=", bankVersion)
                });
        // Reads the Chinese name through the localized "name.zh_CN" property; that text is used as
        // the prefix of the record name.
        String bankVersionName = (String) data.get("name.zh_CN");



        List<BankLoginInfo> bankLoginInfos = getBankLoginInfoList(getBankVersion());

        // Only items with a non-empty default value are prefilled; the rest stay unset.
        bankLoginInfos.stream().forEach(bankLoginInfo -> {
            if (StringUtils.isNotEmpty(bankLoginInfo.getBankConfigValue())) {
                this.getModel().getDataEntity().set(bankLoginInfo.getBankConfigId(), bankLoginInfo.getBankConfigValue());
            }
        });
        getModel().setValue("custom_id", RequestContext.get().getTenantId());
        // A maxVersionValue passed by the caller takes precedence; otherwise the service computes
        // it for this bank version and tenant.
        Integer maxVersionValue = (Integer) getView().getFormShowParameter().getCustomParam("maxVersionValue");
        if (maxVersionValue == null) {
            maxVersionValue = bankLoginConfigService.getMaxVersionValue(bankVersion, RequestContext.get().getTenantId());
        }
        // Builds number and name from the version and the counter; e.g. bank version "ICBC_OPA"
        // with counter 3 gives number "ICBC_OPA-3" and a name ending in "3".
        this.getModel().getDataEntity().set("number", bankVersion + "-" + maxVersionValue);
        this.getModel().getDataEntity().set("name", bankVersionName + maxVersionValue);
        this.getModel().getDataEntity().set("group", data);

        // The three visibility passes run after the values are set, because each one reads field
        // values from the model.
        this.setFieldShowOrHide();

        this.setFieldShowOrHideWhithPush();

        this.isShowOrHideByConfig();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The form's number is the bank login key under which config rows are stored; when it is
        // empty, no values are loaded and only visibility is refreshed.
        String bankLogin = (String) this.getModel().getValue("number");
        if (StringUtils.isNotEmpty(bankLogin)) {
            //1.全部字段有值直接赋回to数据实体。
            //2.部分字段或者全部字段没有值
            QFilter[] qFilters = new QFilter[] {
                new QFilter("number", "=", bankLogin),
                new QFilter("config_type", "=", "receipt")
            };
            DynamicObjectCollection datas = QueryServiceHelper
                .query("aqap_bank_login_config",
                    "id, bank_config_id, bank_config_value",
                    qFilters);
            if (datas.size() > 0) {
                // Collects the config ids already filled from stored rows so that item defaults
                // never overwrite them.
                Set<String> dbDataSet = new HashSet<>(1);
                datas.stream().forEach(data -> {
                    String configid = data.getString("bank_config_id");
                    String value = data.getString("bank_config_value");
                    String cacheKey = cacheKeyPre + configid;
                    // Only password items have a cache entry (created while the panels are built),
                    // so only their stored value is moved into the cache and replaced on screen by
                    // the mask.
                    if (getView().getPageCache().get(cacheKey) != null) {
                        getView().getPageCache().put(cacheKey, value);
                        value = cipher;
                    }
                    // A row whose config id is no longer a property of the entity fails here and
                    // is skipped; it is then not recorded in dbDataSet.
                    try {
                        this.getModel().getDataEntity().set(configid, value);
                        dbDataSet.add(configid);
                    } catch (Exception e1) {
                    }
                    // Defaults are applied again after each stored row to ids not yet loaded; an
                    // id whose row comes later first gets its default and is then overwritten by
                    // the stored value.
                    getBankLoginInfoList(getBankVersion()).stream().forEach(bankLoginInfo -> {
                        if (!dbDataSet.contains(bankLoginInfo.getBankConfigId()) && StringUtils.isNotEmpty(bankLoginInfo.getBankConfigValue())) {
                            this.getModel().getDataEntity().set(bankLoginInfo.getBankConfigId(), bankLoginInfo.getBankConfigValue());
                        }
                    });
                });
            } else {
                // With no stored rows at all, every item with a non-empty default is prefilled, as
                // in afterCreateNewData.
                List<BankLoginInfo> bankLoginInfos = getBankLoginInfoList(getBankVersion());
                bankLoginInfos.stream().forEach(bankLoginInfo -> {
                    if (StringUtils.isNotEmpty(bankLoginInfo.getBankConfigValue())) {
                        this.getModel().getDataEntity().set(bankLoginInfo.getBankConfigId(), bankLoginInfo.getBankConfigValue());
                    }
                });
            }
        }
        this.setFieldShowOrHide();

        this.setFieldShowOrHideWhithPush();

        this.isShowOrHideByConfig();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Its result is not used here; createDynamicPanel below calls getBankVersion again itself.
        getBankVersion();
        // Rebuilds the same panels as getEntityType; with hasAddToContainer already set, this only
        // returns the panel objects without adding their metadata again.
        List<FlexPanelAp> flexPanelApList = createDynamicPanel();
        //从表单缓存取fieldset的数据。挨个添加到容器中，从缓存取一个表单项目的集合。
        Container myFldPanel = (Container) this.getView().getControl(CONTAINER_KEY_CONTAINER);
        flexPanelApList.stream().forEach(fieldsetPanelAp -> {
            // The runtime items of each panel are appended to the container and the control index
            // is rebuilt after each panel so getControl can find the new keys.
            myFldPanel.getItems().addAll(((Container) fieldsetPanelAp.buildRuntimeControl()).getItems());
            this.getView().createControlIndex(myFldPanel.getItems());
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        super.onGetControl(e);
        List<BankLoginInfo> bankLoginInfos = getBankLoginInfoList(getBankVersion());
        bankLoginInfos.stream().forEach(bankLoginInfo -> {
            // Each item answers only for its lower-cased config id or for "btn_" plus that id;
            // every other key is left for other handlers.
            if (!StringUtils.equals(bankLoginInfo.getBankConfigId().toLowerCase(Locale.ENGLISH), e.getKey())
                && !StringUtils.equals("btn_" + bankLoginInfo.getBankConfigId().toLowerCase(Locale.ENGLISH), e.getKey())) {
                return;
            }

            // Upload items answer their "btn_" key with a Button whose operation key is "upload";
            // a plain key of an upload item falls through to a TextEdit.
            if ("upload".equals(bankLoginInfo.getInputType()) && e.getKey().startsWith("btn_")) {

                Button button = new Button();
                button.setKey("btn_" + bankLoginInfo.getBankConfigId());
                button.setOperationKey("upload");
                button.setView(this.getView());
                e.setControl(button);

            } else {
                //密码字段的标识为大写
                String key = bankLoginInfo.getBankConfigId();
                if (Objects.equals(bankLoginInfo.getInputType(), ConfigInputType.PASSWORD.getInputType())) {
                    // Password keys are upper-cased to match the field and property keys built in
                    // addFieldsetPanelApItems and registDynamicProps.
                    key = key.toUpperCase(Locale.ENGLISH);
                }
                TextEdit textEdit = new TextEdit();
                textEdit.setKey(key);
                textEdit.setView(this.getView());
                e.setControl(textEdit);
            }


        });
    }

    /**
     * Resolves the bank version: "" without a view; in ADDNEW status from the tree parent id (or,
     * when absent, from the "bankVersion" custom parameter); in any other status from the record's
     * primary key through the bank login repository.
     */
    public String getBankVersion() {
        if (this.getView() == null) {
            return "";
        }
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if ("ADDNEW".equals(baseShowParameter.getStatus().name())) {
            JSONObject jsonObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("tree_parent_id");
            if (jsonObject == null) {
                return (String) baseShowParameter.getCustomParam("bankVersion");
            }
            return this.getBankVersion(jsonObject);//id->bankVersion->number
        }
        Long bankLoginid = (Long) baseShowParameter.getPkId();
        return ebcBankLoginRepository.getBankVersionByBankLoginID(bankLoginid);
    }

    /**
     * The tree node's "value" is the group id, which the version repository maps to the bank
     * version number.
     */
    public String getBankVersion(JSONObject jsonObject) {
        String groupKey = jsonObject.getString("value");
        return ebcBankVersionRepository.getBankVersionByID(groupKey);
    }

    //根据配置项动态创建Panel页面。
    private List<FlexPanelAp> createDynamicPanel() {

        // The configuration items are fetched again on each call; nothing here caches them between
        // events.
        List<FlexPanelAp> result = new ArrayList<FlexPanelAp>(16);
        String hasAddToContainer = getPageCache().get("hasAddToContainer");
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");
        //根据银行版本ID查询相关配置：无缓存控制
        List<BankLoginInfo> bankLoginInfos = getBankLoginInfoList(getBankVersion());
        Map<String, List<BankLoginInfo>> map = Maps.newHashMapWithExpectedSize(8);
        bankLoginInfos.stream().forEach(bankLoginInfo -> {
            String type = bankLoginInfo.getType() == null ? "default" : bankLoginInfo.getType();
            List<BankLoginInfo> bankLoginInfoList = map.get(type);
            if (bankLoginInfoList == null) {
                bankLoginInfoList = new ArrayList<>(16);
                map.put(type, bankLoginInfoList);
            }
            bankLoginInfoList.add(bankLoginInfo);
        });
        FlexPanelAp flex;
        Container container = (Container) this.getView().getControl(CONTAINER_KEY_CONTAINER);
        for (Map.Entry<String, List<BankLoginInfo>> entry : map.entrySet()) {
            String type = entry.getKey();
            flex = this.createFlexPanelAp(type);
            this.addFieldsetPanelApItems(flex, map.get(type));
            // Only on the first build (no hasAddToContainer flag) is each panel's control metadata
            // added to the container.
            if (hasAddToContainer == null) {
                List<Map<String, Object>> array = new ArrayList<>(16);
                array.add(flex.createControl());
                container.addControls(array);
            }

            result.add(flex);
        }
        return result;
    }

    /**
     * Keeps only items whose type MetaDataConfigType maps to "receipt"; every build, load and save
     * path in this form goes through this filter.
     */
    List<BankLoginInfo> getBankLoginInfoList(String bankVersion) {
        //只保留回单类型的配置项
        return infoService.getBankLoginInfoList(bankVersion).stream().filter(
            c -> "receipt".equals(MetaDataConfigType.getTypeByName(c.getType()))
        ).collect(Collectors.toList());
    }

    /**
     * The "default" group is titled with the localized basic-configuration label; any other type
     * uses the description MetaDataConfigType gives for it.
     */
    public FlexPanelAp createFlexPanelAp(String type) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(type);
        flex.setCollapsible(true);
        flex.setName(new LocaleString("default".equals(type)
            ? ResManager.loadKDString("基础配置", "ReceiptBankLoginFormPlugin_0", "ebg-receipt-formplugin", new Object[0])
            : MetaDataConfigType.getDescByName(type)));
        flex.setGrow(1);
        flex.setShrink(0);

        Style style = new Style();
        Border border = new Border();
        // A 10px top border separates consecutive panels visually.
        border.setTop("10px #E2E7EF solid");
        style.setBorder(border);
        flex.setStyle(style);
        return flex;
    }

    /**
     * Maps each item's input type to a field: SELECT becomes a combo, INTEGER an integer field
     * bounded by the item's min and max, and everything else a text field limited to the item's
     * max length, with UPLOAD also getting a button.
     */
    public void addFieldsetPanelApItems(FlexPanelAp flex, List<BankLoginInfo> bankLoginInfos) {

        for (BankLoginInfo bankLoginInfo : bankLoginInfos) {
            String key = bankLoginInfo.getBankConfigId();
            boolean isPassword = false;
            // Name, description and option labels come from the multilingual values, with the
            // plain values passed as well.
            String name = FieldUtil.getName(bankLoginInfo.getMlBankConfigName(), bankLoginInfo.getBankConfigName());
            String desc =  FieldUtil.getDesc(bankLoginInfo.getMlDesc(), bankLoginInfo.getDesc());
            List<String> sourceNames = FieldUtil.getSourceNames(bankLoginInfo.getMlSourceNames(), bankLoginInfo.getSourceNames());
            if (ConfigInputType.SELECT.getInputType().equals(bankLoginInfo.getInputType())) {
                FieldAp fieldAp = FieldUtil.createComboField(name,
                    bankLoginInfo.getBankConfigId(), bankLoginInfo.isReadOnly(), !bankLoginInfo.isNullable(), desc,
                    bankLoginInfo.getSourceValues(), sourceNames);
                flex.getItems().add(fieldAp);
                continue;
            } else if (ConfigInputType.INTEGER.getInputType().equals(bankLoginInfo.getInputType())) {
                // 整数输入框
                FieldAp fieldAp = FieldUtil.createDynamicFieldBase(name, bankLoginInfo.getBankConfigId(),
                    !bankLoginInfo.isNullable(), bankLoginInfo.isReadOnly(), FieldType.INTEGER, desc);
                FieldUtil.setIntegerFieldApDataScope(fieldAp,bankLoginInfo.getMinValueNum(),bankLoginInfo.getMaxValueNum());
                flex.getItems().add(fieldAp);
                continue;
            } else if (ConfigInputType.PASSWORD.getInputType().equals(bankLoginInfo.getInputType())) {
                // Password items get a masked text field under the upper-cased key, and an empty
                // cache entry is created if none exists, which later marks the item as a password
                // in afterLoadData, packDynamicObject and the save loop.
                isPassword = true;
                String cacheKey = cacheKeyPre + bankLoginInfo.getBankConfigId();
                // An existing non-empty cache value (e.g. the stored value cached by
                // afterLoadData) is kept across rebuilds.
                if (StringUtils.isEmpty(getView().getPageCache().get(cacheKey))) {
                    getView().getPageCache().put(cacheKey, "");
                }
                //加密标识
                key = key.toUpperCase(Locale.ENGLISH);
            }
            FieldAp fieldAp = FieldUtil.createTextField(name, key, bankLoginInfo.isReadOnly(), !bankLoginInfo.isNullable(), desc, isPassword);
            FieldUtil.setFieldApMaxLength((TextField) fieldAp.getField(), bankLoginInfo.getMaxLength());
            flex.getItems().add(fieldAp);
            if (ConfigInputType.UPLOAD.getInputType().equals(bankLoginInfo.getInputType())) {
                // The upload button is built from the same key, since upload items are never
                // upper-cased.
                ButtonAp buttonAp = FieldUtil.createButtonAp(key);
                flex.getItems().add(buttonAp);
            }
        }
    }

    /**
     * Builds the model property for one item; dbIgnore keeps it out of the main entity's
     * persistence, because values are saved as separate config rows.
     */
    private TextProp buildTextPorp(String key, String name, boolean isPassword) {
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(name));
        if (isPassword) {
            textProp.setPassword(true);
        }
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    /**
     * Registers one text property per receipt item on the cloned entity type, using the same
     * upper-cased key rule for passwords as the field builder so fields and properties share keys.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        List<BankLoginInfo> bankLoginInfos = getBankLoginInfoList(getBankVersion());
        bankLoginInfos.stream().forEach(bankLoginInfo -> {
            String key = bankLoginInfo.getBankConfigId();
            boolean isPassword = false;
            if (Objects.equals(bankLoginInfo.getInputType(), ConfigInputType.PASSWORD.getInputType())) {
                key = key.toUpperCase(Locale.ENGLISH);
                isPassword = true;
            }
            TextProp textProp = buildTextPorp(key, bankLoginInfo.getBankConfigName(), isPassword);
            newMainType.registerSimpleProperty(textProp);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar listener is added only when a "tbmain" control exists on this form.
        Toolbar toolbar = (Toolbar) this.getView().getControl("tbmain");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }


        // Each upload button found by its "btn_" key gets both listeners; keys without a control
        // are skipped.
        List<String> attachmentPanelKeys = getAttachmentPanelKey();
        attachmentPanelKeys.stream().forEach(key -> {
            Button button = (Button) this.getView().getControl(key);
            if (button != null) {
                button.addClickListener(this);
                button.addUploadListener(this);
            }
        });
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The group number read from the data entity, not getBankVersion, supplies the bank
        // version used for tests and saving.
        FormOperate formOperate = (FormOperate) args.getSource();
        //获取字段
        IDataModel model = this.getModel();
        String bankLogin = (String) model.getValue("number");
        String bankVersion = (String) model.getDataEntity().get("group.number");
        if (StringUtils.equals(TEST_CONNECT_OPERATION_KEY, formOperate.getOperateKey())) {
            String pushWay = (String) model.getDataEntity().get("receipt_achieve_way");
            ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
            // The stored way text is mapped to its code by description before choosing between the
            // front-proxy and SFTP tests.
            String pushWayCode = ReceiptPushWayEnum.getEnumByDesc(pushWay).getCode();
            // 银行账号
            if (Objects.equals(pushWayCode, ReceiptPushWayEnum.BANK_LOGIN.getCode())) {
                try {
                    //线程变量设置，AES解密需要
                    EBContext ebContext = EBContext.builder()
                            .customID(RequestContext.get().getTenantId())
                            .bankLoginID(bankLogin)
                            .bankVersionID(bankVersion)
                            .build();
                    EBContext.setContext(ebContext);
                    String ip = (String) model.getDataEntity().get("front_proxy_ip");
                    String port = (String) model.getDataEntity().get("front_proxy_port");
                    // Passes the raw ip and port strings with no third argument; any exception is
                    // reported as a failed proxy connection with its message.
                    receiptDownloadConnectMonitorUtils.testFrontConnect(ip, port, null);
                    this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功。", "ReceiptBankLoginFormPlugin_1", "ebg-receipt-formplugin", new Object[0]));
                } catch (Exception e) {
                    this.getView().showErrorNotification(kd.ebg.egf.common.utils.string.StringUtils.norm(String.format(ResManager.loadKDString("测试连接失败，前置机代理连接失败，请检查IP端口是否填写正确或者网络连接是否通畅，失败原因：%s。", "ReceiptBankLoginFormPlugin_5",  "ebg-receipt-formplugin", new Object[0]), e.getMessage())));
                } finally {
                    EBContext.destroy();
                }
            }

            if (Objects.equals(pushWayCode, ReceiptPushWayEnum.SFTP.getCode())) {

                try {
                    String ip = (String) model.getDataEntity().get("bank_ftp_ip");
                    String port = (String) model.getDataEntity().get("bank_ftp_port");
                    String user = (String) model.getDataEntity().get("ftp_user_name");
                    String password = (String) model.getDataEntity().get("ftp_password");
                    // A masked password means the user left it unchanged, so the stored value
                    // cached at load time is used; a typed password is AES-encrypted first so both
                    // cases reach the next step in the same form.
                    if (cipher.equals(password)) {
                        password = getView().getPageCache().get(cacheKeyPre + "ftp_password");
                    } else {
                        password = AESUtil.encrypt(password);
                    }
                    String certPath = (String) model.getDataEntity().get("ftp_cert_path");
                    // The password is then converted with AESUtil.unencryptedDesEncrypt before
                    // being passed to the SFTP test.
                    password = AESUtil.unencryptedDesEncrypt(password, null);
                    String bankLoginId = bankLogin;
                    String privateFilePath = certPath;
                    // The private key file is named after the bank login, e.g. login "ICBC_OPA-3"
                    // gives "ICBC_OPA-3_private.ppk".
                    String fileName = bankLoginId + "_private.ppk";

                    StringBuilder filePath = new StringBuilder();
                    // Builds the path working-dir/receipt/account id/bank login/private/file name,
                    // checking the root through FileCommonUtils.
                    String storageRootPath = FileCommonUtils.checkPath(System.getProperty("user.dir"));
                    filePath.append(storageRootPath).append(File.separator).append("receipt");

                    filePath.append(File.separator).append(RequestContext.get().getAccountId());

                    filePath.append(File.separator).append(bankLoginId); //银行账号

                    filePath.append(File.separator).append("private");
                    String filePathPre = filePath.toString();
                    StringBuilder fullPrivateFilePathBuilder = new StringBuilder(filePathPre).append(File.separator).append(fileName);
                    String fullPrivateFilePath = fullPrivateFilePathBuilder.toString();
                    File decodeFile = FileCommonUtils.getFileByPath(fullPrivateFilePath);
                    // Any key file left from an earlier test is deleted before PrivateCertUtils is
                    // asked for the key path, and the deletion result is logged.
                    if (decodeFile.exists()) {
                        boolean isDelete = decodeFile.delete();
                        logger.info("文件-{}-是否删除：{}", decodeFile.getName(), isDelete);
                    }
                    certPath = PrivateCertUtils.getPrivatePath("ftp_cert_path", bankLoginId, privateFilePath, fileName);
                    // A non-numeric port makes parseInt throw, which lands in the catch and is
                    // shown as an SFTP connection failure.
                    receiptDownloadConnectMonitorUtils.testSftpConnect(ip, Integer.parseInt(port), user, password, certPath);
                    this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功。", "ReceiptBankLoginFormPlugin_1", "ebg-receipt-formplugin", new Object[0]));
                } catch (Exception e) {
                    this.getView().showErrorNotification(kd.ebg.egf.common.utils.string.StringUtils.norm(String.format(ResManager.loadKDString("测试连接失败，sftp连接失败，请检查IP、端口、用户名和密码是否填写正确或者网络连接是否通畅，失败原因：%s。", "ReceiptBankLoginFormPlugin_6",  "ebg-receipt-formplugin", new Object[0]), e.getMessage())));
                }
            }

        }

        String configType = "receipt";
        //保存银企联的基本配置
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            // Save writes one row per receipt item; this whole branch runs before the platform's
            // own save operation proceeds.
            List<BankLoginInfo> bankLoginInfos = getBankLoginInfoList(getBankVersion());
            String statusName = ((BaseShowParameter) this.getView().getFormShowParameter()).getStatus().name();
            //校验端口
            if (showTestConnectButton(bankVersion)) {
                String pushWay = (String) model.getDataEntity().get("receipt_achieve_way");
                String pushWayCode = ReceiptPushWayEnum.getEnumByDesc(pushWay).getCode();
                String port = "";
                if (Objects.equals(pushWayCode, ReceiptPushWayEnum.SFTP.getCode())) {
                    port = (String) model.getDataEntity().get("bank_ftp_port");
                }
                if (Objects.equals(pushWayCode, ReceiptPushWayEnum.BANK_LOGIN.getCode())) {
                    port = (String) model.getDataEntity().get("front_proxy_port");
                }
                // An empty port passes; a non-integer port cancels the save, e.g. "80a" or
                // "99999999999", which overflows int.
                if (EBGStringUtils.isNotEmpty(port) && !checkValueIsIntType(port)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("端口必须为整数。", "ReceiptBankLoginFormPlugin_7",  "ebg-receipt-formplugin", new Object[0])));
                    args.setCancel(true);
                    return;
                }
            }
            // For CMB_OPA the download URL and its proxy URL must be both set or both empty;
            // exactly one set cancels the save.
            if (Objects.equals("CMB_OPA", bankVersion)) {
                String downloadUrl = (String) model.getValue("download_url");
                String downloadProxyUrl = (String) model.getValue("download_proxy_url");
                if (EBGStringUtils.isNotEmpty(downloadUrl) && EBGStringUtils.isEmpty(downloadProxyUrl) || EBGStringUtils.isEmpty(downloadUrl) && EBGStringUtils.isNotEmpty(downloadProxyUrl)) {
                    String message = ResManager.loadKDString("【回单下载的域名】、【回单下载域名的代理服务】，需同时非空或同时为空，无必要时可以都不用配置。",
                        "ReceiptBankLoginFormPlugin_8",
                        "ebg-receipt-formplugin",
                        new Object[0]);
                    this.getView().showErrorNotification(message);
                    args.setCancel(true);
                    return;
                }
            }

            try {
                String fieldValue = (String) this.getModel().getValue("receipt_proxy_download_switch");
                // With proxy download switched on, the file port is required and must parse as an
                // int; either failure cancels the save.
                if (Objects.equals("true", fieldValue)) {
                    String filePort = (String) this.getModel().getValue("receipt_proxy_file_port");
                    if (EBGStringUtils.isEmpty(filePort)) {
                        String message = ResManager.loadKDString("通过前置机代理获取回单时，电子回单文件服务端口不能为空。"
                            + "请检查如下信息："
                            + "1、私有云用户可选择不通过前置机代理获取回单 "
                            + "2、如需通过前置机代理获取回单，请确认前置机服务器上是否部署远桥前置机代理程序 "
                            + "2、前置机代理程序是否启动电子回单文件服务端口 "
                            + "3、电子回单文件服务端口不能为空。",
                            "ReceiptBankLoginFormPlugin_9",
                            "ebg-receipt-formplugin",
                            new Object[0]);
                        this.getView().showErrorNotification(message);
                        args.setCancel(true);
                        return;
                    }
                    if (EBGStringUtils.isNotEmpty(filePort) && !checkValueIsIntType(filePort)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("端口必须为整数。", "ReceiptBankLoginFormPlugin_7",  "ebg-receipt-formplugin", new Object[0])));
                        args.setCancel(true);
                        return;
                    }
                }
            } catch (Throwable e) {
                // 忽略
            }
            String customID = RequestContext.get().getTenantId();
            List<String> operateLogList = new ArrayList<>(1);
            OperateLogUtils operateLogUtils = new OperateLogUtils();
            List<DynamicObject> dynamicObjectList = new ArrayList<>(1);
            // For each item, the row built from the raw model value is queued, the value is
            // resolved for the operation log, and upload items get their certificate record added
            // or updated.
            bankLoginInfos.stream().forEach(bankLoginInfo -> {
                String key = bankLoginInfo.getBankConfigId();
                String value = (String) model.getValue(key);
                dynamicObjectList.add(packDynamicObject(bankLoginInfo, bankLogin, bankVersion, value, customID, configType));
                // Same resolution as packDynamicObject, repeated here because the local value is
                // needed for the log: the masked value becomes the cached stored value, a typed
                // password is AES-encrypted.
                if (ConfigInputType.PASSWORD.getInputType().equals(bankLoginInfo.getInputType())
                    && this.getView().getPageCache().get(cacheKeyPre + bankLoginInfo.getBankConfigId()) != null) {
                    if (cipher.equals(value)) {
                        value = this.getView().getPageCache().get(cacheKeyPre + bankLoginInfo.getBankConfigId());
                    } else {
                        value = AESUtil.encrypt(value);
                    }
                }
                String name = FieldUtil.getName(
                    bankLoginInfo.getMlBankConfigName(),
                    bankLoginInfo.getBankConfigName());
                operateLogList.add(operateLogUtils.bankLoginOperateLog(name, bankLoginInfo.getBankConfigId(), value, bankVersion, bankLogin));
                // The certificate records are queried again for each item and keyed by config id.
                Map<String, DynamicObject> cerMap = getCerDataMap();
                if ("upload".equals(bankLoginInfo.getInputType())) {
                    // An existing certificate record is updated with whatever content the cache
                    // holds for this key (null when nothing was uploaded in this view); a new
                    // record is added only when content was uploaded.
                    if (cerMap.get(key) != null) {
                        updateCer(cerMap.get(key), bankLoginInfo, bankVersion, bankLogin, customID,
                            getPageCache().get(key + "content"), value);
                    } else {
                        if (getPageCache().get(key + "content") != null) {
                            addCer(bankLoginInfo, bankVersion, bankLogin, customID,
                                getPageCache().get(key + "content"), value);
                        }
                    }
                }
            });
            // In EDIT status all stored receipt rows of this login are deleted before the new rows
            // are saved, so the save replaces the whole set rather than merging.
            if ("EDIT".equals(statusName)) {
                delete(bankLogin, configType);
            }

            if (!dynamicObjectList.isEmpty()) {
                //序列化表单到数据库 落盘。
                batchSave(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
            }
            // After saving, a monitor record is inserted for this version and login, then the
            // collected operation logs are written with the SAVE type.
            receiptConnectMonitorService.insertMonitorRecordByBankVersionAndBankLogin(bankVersion, bankLogin);
            operateLogUtils.saveLogByList(operateLogList, this.getView().getEntityId(), OperateLogType.SAVE.getCnName());
        }
        if (StringUtils.equals(OPEN_REMOTE_KEY, formOperate.getOperateKey())) {
            // Opening the remote view is cancelled with the filter's message when the interceptor
            // reports failure.
            InterceptorResultInfo interceptor = JumpRemoteFilter.interceptor(this.getModel(), this.getView());
            if (!interceptor.isSuccess()) {
                this.getView().showErrorNotification(kd.ebg.egf.common.utils.string.StringUtils.norm(interceptor.getMessage()));
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);


    }

    /**
     * Returns true only for a non-empty string that Integer.parseInt accepts, e.g. "8080" is true
     * while "", "80a" and "2147483648" are false.
     */
    public boolean checkValueIsIntType(String value) {
        if (EBGStringUtils.isNotEmpty(value)) {
            try {
                int valueInt = Integer.parseInt(value);
                logger.info("vaule:{}", valueInt);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Certificate records are looked up by the form's number and the current tenant.
     */
    DynamicObject[] getCerDatas() {
        String bankLoginID = (String) this.getModel().getValue("number");
        String customID = RequestContext.get().getTenantId();
        return userCertRepository.getBankLoginCerDatas(bankLoginID, customID);
    }

    /**
     * Indexes the certificate records by bank_config_id; an empty or null result gives an empty
     * map, and for duplicate ids the last record wins.
     */
    Map<String, DynamicObject> getCerDataMap() {
        DynamicObject[] cerDatas = getCerDatas();
        Map<String, DynamicObject> map = Maps.newHashMapWithExpectedSize(8);
        if (cerDatas != null && cerDatas.length > 0) {
            for (DynamicObject cerData : cerDatas) {
                map.put((String) (cerData.get("bank_config_id")), cerData);
            }
        }
        return map;
    }

    //删除配置
    void delete(String bankLogin, String configType) {
        // Deletes only rows of this login with the given config type, leaving other types' rows in
        // the same entity untouched.
        QFilter[] qFilters = new QFilter[] {
            new QFilter("number", "=", bankLogin),
            new QFilter("config_type", "=", configType)
        };
        DeleteServiceHelper.delete(
            "aqap_bank_login_config",
            qFilters);
    }

    /**
     * The value argument is the encrypted file content from the page cache and fileName is the
     * field value, which upload set to the file's name.
     */
    OperationResult addCer(BankLoginInfo bankLoginInfo, String bankVersion, String bankLogin, String customID,
                           String value, String fileName) {
        return userCertRepository.addBankLoginCert(bankLoginInfo.getBankConfigId(),
            bankLoginInfo.getBankConfigName(), bankVersion, bankLogin, customID, value, fileName);
    }

    void updateCer(DynamicObject cerData, BankLoginInfo bankLoginInfo, String bankVersion, String bankLogin,
                   String customID, String value, String fileName) {
        userCertRepository.updateBankLoginCert(cerData, bankLoginInfo.getBankConfigId(), bankLoginInfo.getBankConfigName(),
            bankVersion, bankLogin, customID, value, fileName);
    }

    /**
     * Builds one unsaved config row; password handling matches the save loop, so a masked password
     * is stored as its cached value and a typed one encrypted.
     */
    DynamicObject packDynamicObject(BankLoginInfo bankLoginInfo, String bankLogin, String bankVersion, String value,
                                    String customID, String configType) {
        DynamicObject dataEntity = BusinessDataServiceHelper
            .newDynamicObject(ENTITY_KEY);
        dataEntity.set("number", bankLogin);
        dataEntity.set("bank_config_id", bankLoginInfo.getBankConfigId());
        String name = FieldUtil
            .getName(bankLoginInfo.getMlBankConfigName(), bankLoginInfo.getBankConfigName());
        dataEntity.set("name", name);
        dataEntity.set("bank_version_id", bankVersion);
        if (ConfigInputType.PASSWORD.getInputType().equals(bankLoginInfo.getInputType())
            && this.getView().getPageCache()
            .get(cacheKeyPre + bankLoginInfo.getBankConfigId()) != null) {
            if (cipher.equals(value)) {
                value = this.getView().getPageCache()
                    .get(cacheKeyPre + bankLoginInfo.getBankConfigId());
            } else {
                value = AESUtil.encrypt(value);
            }
        }
        // An empty value leaves bank_config_value unset rather than storing an empty string.
        if (kd.ebg.egf.common.utils.string.StringUtils.isNotEmpty(value)) {
            dataEntity.set("bank_config_value", value);
        }
        dataEntity.set("nullable", bankLoginInfo.isNullable());
        dataEntity.set("readonly", bankLoginInfo.isReadOnly());
        dataEntity.set("custom_id", customID);
        dataEntity.set("config_type", configType);
        return dataEntity;
    }

    //批量保存到数据库
    OperationResult batchSave(DynamicObject[] dataEntity) {
        return SaveServiceHelper
            .saveOperate(ENTITY_KEY, dataEntity,
                OperateOption.create());
    }

    //文件上传功能
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();

        List<String> attachmentPanelKeys = getAttachmentPanelKey();
        if (!CollectionUtils.isEmpty(attachmentPanelKeys)) {
            //判断控件ID
            for (String uploadKey : attachmentPanelKeys) {
                // Only clicks on registered upload button keys open the dialog; the button key
                // becomes the callback key that upload later receives.
                if (kd.bos.dataentity.utils.StringUtils.equals(source.getKey(), uploadKey)) {
                    UploadOption option = new UploadOption();
                    //设置是否多选
                    option.setMultiple(false);
                    // The dialog title is the item's configured name looked up by button key.
                    option.setTitle(getUploadNameMap(uploadKey));
                    option.setSuffix(".p12,.cer,.pem,.crt,.pfx,.p7b,.txt");
                    //设置上传文件限制大小
                    option.setLimitSize(2 * 1024 * 1024);
                    //设置上传个数
                    option.setLimitCount(1);
                    this.getView().showUpload(option, uploadKey);
                }
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {

        String customID = RequestContext.get().getTenantId();
        // Strips the "btn_" prefix to get the config id, e.g. callback "btn_cert_path" becomes
        // field "cert_path".
        String fieldKey = evt.getCallbackKey().replaceFirst("btn_", "");
        // Only the first uploaded entry is read, matching the single-file limit set in
        // beforeClick.
        LinkedHashMap linkedHashMap = (LinkedHashMap) evt.getUrls()[0];
        Object fileName = linkedHashMap.get("name");
        String url = linkedHashMap.get("url").toString();
        OutputStream bos = new ByteArrayOutputStream();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The uploaded file is downloaded in full into memory from the attachment file service.
        fileService.download(url, bos, "httpclient");
        byte[] byteArray = ((ByteArrayOutputStream) bos).toByteArray();
        try {
            // The bytes are encrypted with the tenant id and kept in the page cache under config
            // id plus "content" until save, while the field shows the file name; an encryption
            // failure only shows a notification and changes neither.
            String fileContent = DesUtil.encryptProxyCert(byteArray, customID);
            getPageCache().put(fieldKey + "content", fileContent);
            this.getModel().setValue(fieldKey, fileName);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("上传证书异常。",
                "ReceiptBankLoginFormPlugin_4",
                "ebg-receipt-formplugin",
                new Object[0]));
        }
    }

    List<String> getAttachmentPanelKey() {

        // The key list is computed once per view; e.g. upload items "a" and "b" are cached as
        // "btn_a,btn_b" and later returned by splitting on commas.
        if (getPageCache().get(ATTACHMENTPANELKEY) != null) {
            String keys = getPageCache().get(ATTACHMENTPANELKEY);
            return StringUtil.isNil(keys) ? new ArrayList<>(16) : Arrays.asList(keys.split(","));
        }

        List<String> result = new ArrayList<>(16);
        List<BankLoginInfo> infos = getBankLoginInfoList(getBankVersion());
        String attachmentKeys = "";
        if (!CollectionUtils.isEmpty(infos)) {
            List<BankLoginInfo> fileUploadConfigItemInfoList = infos.stream()
                .filter(info -> "upload".equals(info.getInputType())).collect(
                    Collectors.toList());
            if (!CollectionUtils.isEmpty(fileUploadConfigItemInfoList)) {

                for (BankLoginInfo bankLoginInfo : fileUploadConfigItemInfoList) {
                    attachmentKeys += "btn_" + bankLoginInfo.getBankConfigId() + ",";
                    result.add("btn_" + bankLoginInfo.getBankConfigId());
                }
                // Drops the trailing comma; this only runs when at least one upload item exists,
                // so the string is never empty here.
                attachmentKeys = attachmentKeys.substring(0, attachmentKeys.length() - 1);
            }

        }

        // Also caches an empty string when there are no upload items, so the config lookup runs
        // only on the first call of a view.
        getPageCache().put(ATTACHMENTPANELKEY, attachmentKeys);
        return result;

    }

    /**
     * Caches entries in the form "btn_id-name" joined by commas, then resolves the requested
     * button key against that list.
     */
    String getUploadNameMap(String key) {

        if (getPageCache().get(UPLOAD_FILED_NAME_MAP_KEY) != null) {
            String keys = getPageCache().get(UPLOAD_FILED_NAME_MAP_KEY);
            return getUploadName(keys, key);
        }

        List<BankLoginInfo> infos = getBankLoginInfoList(getBankVersion());
        StringBuilder uploadNames = new StringBuilder();
        if (!CollectionUtils.isEmpty(infos)) {
            List<BankLoginInfo> fileUploadConfigItemInfoList = infos.stream()
                .filter(info -> "upload".equals(info.getInputType())).collect(
                    Collectors.toList());
            if (!CollectionUtils.isEmpty(fileUploadConfigItemInfoList)) {

                for (BankLoginInfo bankLoginInfo : fileUploadConfigItemInfoList) {
                    uploadNames.append("btn_").append(bankLoginInfo.getBankConfigId()).append("-").append(bankLoginInfo.getBankConfigName()).append(",");
                }
                // 去掉末尾的逗号
                uploadNames = uploadNames.deleteCharAt(uploadNames.length() - 1);
            }

        }

        getPageCache().put(UPLOAD_FILED_NAME_MAP_KEY, uploadNames.toString());

        return getUploadName(uploadNames.toString(), key);
    }

    String getUploadName(String names, String key) {

        if (StringUtil.isNil(names)) return "";
        for (String s : names.split(",")) {
            // The text between the first and second dash is the name, e.g. "btn_cert-Client cert"
            // gives "Client cert"; an unknown key returns "".
            String[] parts = s.split("-");
            if (parts[0].equals(key)) {
                return parts[1];
            }

        }

        return "";
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Switches off the unsaved-changes check and marks the model unchanged, so closing the
        // form never prompts to save.
        e.setCheckDataChange(false);
        this.getModel().setDataChanged(false);
    }

    /**
     * The connection test and port check apply only to versions whose receipt items include a
     * receipt_achieve_way entry; the list is fetched on each call.
     */
    public boolean showTestConnectButton(String bankVersion) {
        List<BankLoginInfo> bankLoginInfos = getBankLoginInfoList(bankVersion);
        for (BankLoginInfo bankLoginInfo : bankLoginInfos) {
            if (Objects.equals(bankLoginInfo.getBankConfigId(), "receipt_achieve_way")) {
                return true;
            }
        }
        return false;
    }
}
