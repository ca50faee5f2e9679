/*
 * Builds a receipt business-parameter form at runtime from the common business config that
 * InfoService returns. Each value is stored as one row in aqap_object_properties, scoped by config
 * id, object name "receipt" and tenant. getEntityType registers one text property per item and
 * lays out grouped fieldset panels. beforeBindData attaches the panel controls and loads stored
 * rows or item defaults into the model, and onGetControl supplies controls for those dynamic keys.
 * Password values show a mask while the real value waits in the page cache, and uploaded files are
 * encrypted into the page cache. Saving through bar_save_true needs beforeDoOperation to set
 * is_save first; baritemap tests open-platform credentials by requesting two tokens.
 */
package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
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

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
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
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upload.UploadOption;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.constant.CertType;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfig;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfigType;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.AttachServiceUtil;
import kd.ebg.receipt.common.model.repository.UserCertRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.constant.OperateLogType;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigItemInfo;
import kd.ebg.receipt.formplugin.service.info.InfoService;
import kd.ebg.receipt.formplugin.util.FieldType;
import kd.ebg.receipt.formplugin.util.FieldUtil;
import kd.ebg.receipt.formplugin.util.OperateLogUtils;
import kd.ebg.receipt.formplugin.util.StringUtil;
import kd.ebg.receipt.formplugin.util.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ReceiptBusinessConfigFormPlugin extends AbstractBillPlugIn implements ClickListener , UploadListener {
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptBusinessConfigFormPlugin.class);

    /**
     * Entity holding one row per saved config value, with attr_key, attr_value, object_id,
     * object_name and custom_id columns. beforeBindData queries it, delete removes a row and save
     * inserts one.
     */
    private static final String ENTITY_KEY_OBJECT_PROPERTIES = "aqap_object_properties";
    /**
     * Key of the content panel. createDynamicPanel adds the fieldset panel metadata to it, and
     * beforeBindData merges the panels' runtime controls into its items.
     */
    private static final String  CONTAINER_KEY_CONTAINER = "conentpanel";
    private InfoService infoService = SpringContextUtil.getBean(InfoService.class);

    /**
     * Mask put into the model for a password field that already has a stored value. On save or
     * connection test, a field still equal to this mask is replaced by the real value cached under
     * cacheKeyPre plus the item key, so the mask itself is not written.
     */
    private static final String specialCode = "******";

    /**
     * Prefix of page-cache keys for password items. addFieldsetPanelApItems seeds an empty entry
     * for each one. beforeBindData masks a stored value only when that entry exists, and first
     * overwrites the entry with the real value.
     */
    private static final String cacheKeyPre = "password_";

    private static final String uploadTelnetKey = "upload_telnet";

    /**
     * Localized caption loaded once, when the class initializes, through the static helper below.
     */
    private static final String uploadTelnetName = getUploadTelnetName();

    private static String getUploadTelnetName() {
        return ResManager.loadKDString("测试连接","ReceiptBusinessConfigFormPlugin_0", "ebg-receipt-formplugin");
    }

    /**
     * Field key of the open-API switch. Only the value "false" shows the open-platform connection
     * fields and the baritemap test item; any other value, null included, hides them.
     */
    private static final String isUseOpenApi = "isUseOpenApi";

    /**
     * Repository for uploaded certificate files. In this form it is always used with bank login id
     * "business_eves" and the current tenant.
     */
    private UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);

    /**
     * Page-cache key holding the comma-joined btn_ keys of upload items. getAttachmentPanelKey
     * therefore reads the config items only once per page.
     */
    private static final String ATTACHMENTPANELKEY = "attachmentPanelKey";

    /**
     * Page-cache key holding comma-joined "btn_key-name" pairs. getUploadName parses them to title
     * the upload dialog.
     */
    private static final String UPLOAD_FILED_NAME_MAP_KEY = "upload_filed_name_map_key";


    /**
     * Reacts to three switch fields. The open-API and alert-way fields rerun the full visibility
     * pass. is_open_eves_key shows the connection and certificate fields, including the two btn_
     * buttons, only while its value is "on".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(isUseOpenApi, fieldKey)) {
            setFieldShowOrHide();
        }
        if (StringUtils.equals("receiptAlert", fieldKey)) {
            setFieldShowOrHide();
        }
        if (StringUtils.equals("is_open_eves_key", fieldKey)){
            setFieldShowOrHideByFieldKey(fieldKey,"on",new String[]{"receipt_ip","receipt_port","receipt_uri","private_cert","public_pk","sig_cer_no","btn_private_cert","btn_public_pk","des_code","src_code", "receive_code"});
        }
    }

    /**
     * Applies visibility from the current model values, and also fills receipt_file_upload_way
     * when it is empty. Reads sit in try blocks because a dynamic property may be missing. A
     * failed read keeps the preset value: "true" for open API, which hides the fields, and
     * "mobile" for the alert way.
     */
    public void setFieldShowOrHide() {
        this.getView().setVisible(true, new String[]{"cosmic_api_url", "cosmic_user_name", "cosmic_app_id", "cosmic_app_securet", "cosmic_account_id"});
        String isUseOpenApiValue = "true";
        try {
            isUseOpenApiValue = (String) this.getModel().getDataEntity().get(isUseOpenApi);
        } catch (Exception e) {

        }
        // Only the exact string "false" shows the open-platform fields and the baritemap item.
        // null, "true" or any other value hides all six keys.
        if (Objects.equals(isUseOpenApiValue, "false")) {
            this.getView().setVisible(true, new String[]{"cosmic_api_url", "cosmic_user_name", "cosmic_app_id", "cosmic_app_securet", "cosmic_account_id", "baritemap"});
        } else {
            this.getView().setVisible(false, new String[]{"cosmic_api_url", "cosmic_user_name", "cosmic_app_id", "cosmic_app_securet", "cosmic_account_id", "baritemap"});
        }
        String alertWay="mobile";
        try {
            alertWay = (String) this.getModel().getDataEntity().get("receiptAlert");
        } catch (Exception e) {

        }
        // Exactly "mobile" shows the mobile field and hides the email field; every other value,
        // null included, shows email instead. Keys are lowercased to match the lowercase control
        // keys that onGetControl compares against.
        if (Objects.equals(alertWay,"mobile")){
            this.getView().setVisible(true, new String[]{"receiptMobile".toLowerCase(Locale.ENGLISH)});
            this.getView().setVisible(false, new String[]{"receiptEmail".toLowerCase(Locale.ENGLISH)});
        }else{
            this.getView().setVisible(false, new String[]{"receiptMobile".toLowerCase(Locale.ENGLISH)});
            this.getView().setVisible(true, new String[]{"receiptEmail".toLowerCase(Locale.ENGLISH)});
        }

        // 回单附件上传方式,未填时设置默认值
        List<String> defaultValues = FieldUtil.getDefaultValue(BusinessPropertyConfig.receiptFileUploadWay.getMlDefaultValues(), null);
        if (StringUtils.isEmpty((String) this.getModel().getDataEntity().get("receipt_file_upload_way"))) {
            this.getModel().getDataEntity().set("receipt_file_upload_way", defaultValues.get(0));
        }

    }

    /**
     * Shows showFieldKeys when the model value of fieldKey equals shownByValue and hides them
     * otherwise, so a null value hides them. Any exception, such as a missing property or a
     * non-string value in the cast, leaves visibility as it was.
     */
    public void setFieldShowOrHideByFieldKey(String fieldKey,String shownByValue,String[] showFieldKeys ) {
        try {
            String fieldValue = (String) this.getModel().getValue(fieldKey);
            if (Objects.equals(shownByValue,fieldValue)){
                this.getView().setVisible(true, showFieldKeys);
            }else{
                this.getView().setVisible(false, showFieldKeys);
            }
        } catch (Exception e) {

        }
    }




        /**
         * 自定义控件元数据加载
         */
        @Override
        public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
            super.loadCustomControlMetas(e);
        }

        /**
         *  复制实体类型并注册动态属性
         */
        @Override
        public void getEntityType(GetEntityTypeEventArgs e) {
            // With false, createDynamicPanel adds panel metadata to the container only while
            // hasAddToContainer is absent. Setting the flag right after stops later calls from
            // adding the panels a second time.
            createDynamicPanel(false);
            getPageCache().put("hasAddToContainer","true");
            // The original entity type is cloned so the dynamic properties are registered on the
            // copy rather than on the original. A failed clone is rethrown as a KDException.
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException exp) {
                throw new KDException(exp, new ErrorCode("BusinessPropertyConfigPlugin", exp.getMessage()));
            }
            registDynamicProps(newMainType);
            e.setNewEntityType(newMainType);
        }

        /**
         *  创建数据对象
         */
        @Override
        public void createNewData(BizDataEventArgs e) {
            super.createNewData(e);
        }

        /**
         * 绑定数据前，创建动态面板并回填配置值
         */
        @Override
        public void beforeBindData(EventObject e) {
            super.beforeBindData(e);
            // With true, the panel list is rebuilt even though hasAddToContainer is set. Because
            // the flag is non-null, the controls are not added to the container again.
            List<FieldsetPanelAp> FieldsetPanelApList = createDynamicPanel(true);
            Container myFldPanel = (Container) this.getView().getControl(CONTAINER_KEY_CONTAINER);
            FieldsetPanelApList.stream().forEach(fieldsetPanelAp -> {
                // Each panel's runtime child controls are merged into the content panel.
                // createControlIndex then registers them with the view so their keys can be
                // resolved.
                myFldPanel.getItems().addAll(((Container)fieldsetPanelAp.buildRuntimeControl()).getItems());
            });
            this.getView().createControlIndex(myFldPanel.getItems());
            PropertyConfigInfo propertyConfigInfo = infoService.getCommonBusinessConfig();
            if (propertyConfigInfo != null) {

                // Rows are matched on the common config id, object name "receipt" and the current
                // tenant. These are the same three columns that save writes and delete filters on.
                String customID = RequestContext.get().getTenantId();
                QFilter[] filters = new QFilter[3];
                filters[0] = new QFilter("object_id", "=", propertyConfigInfo.getPropertyConfigID());
                filters[1] = new QFilter("object_name", "=", "receipt");
                filters[2] = new QFilter("custom_id", "=", customID);
                DynamicObjectCollection datas =QueryServiceHelper.query(ENTITY_KEY_OBJECT_PROPERTIES, "attr_key, attr_value", filters); //  查询出单据
                //存在配置,反扫描到属性面板
                if (!CollectionUtils.isEmpty(datas)) {
                    // Keys that receive a stored value are recorded here and removed from
                    // configItemInfoListMap, so the loop after handles only items with no usable
                    // row. Collectors.toMap throws IllegalStateException if two items share a key.
                    Set<String> dbDataSet = new HashSet<>(1);
                    List<PropertyConfigItemInfo> configItemInfoList = getConfigItems();
                    Map<String, PropertyConfigItemInfo> configItemInfoListMap = configItemInfoList.stream().collect(Collectors.toMap(PropertyConfigItemInfo::getKey, propertyConfig -> propertyConfig));
                    datas.stream().forEach(data -> {
                        String configid = data.getString("attr_key");
                        String value = data.getString("attr_value");
                        String cacheKey = cacheKeyPre + configid;
                        // Only password items have a seeded cache entry. For them the real value
                        // moves into the cache and the model receives the mask; other items get
                        // the raw stored value.
                        if (this.getView().getPageCache().get(cacheKey) != null){
                            this.getView().getPageCache().put(cacheKey, value);
                            value = specialCode;
                        }
                        try {
                            this.getModel().getDataEntity().set(configid,value);
                            dbDataSet.add(configid);
                            configItemInfoListMap.remove(configid);
                        }catch (Exception exception) {
                            // 字段可能已不存在，忽略赋值
                        }
                    });


                    // Items left without a stored row get a default. Upload, download and alert
                    // parameter types take their first default when one exists.
                    // receipt_file_upload_way takes its first multilingual default. Any other item
                    // takes its first default when its list is not empty.
                    for (Map.Entry<String, PropertyConfigItemInfo> entry : configItemInfoListMap.entrySet()) {
                        PropertyConfigItemInfo propertyConfigItemInfo = entry.getValue();
                        if (!CollectionUtils.isEmpty(propertyConfigItemInfo.getDefaultValues()) && Objects.equals(propertyConfigItemInfo.getType(), BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())) {
                            this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),propertyConfigItemInfo.getDefaultValues().get(0));
                        } else if (!CollectionUtils.isEmpty(propertyConfigItemInfo.getDefaultValues()) && Objects.equals(propertyConfigItemInfo.getType(), BusinessPropertyConfigType.RECEIPT_DOWNLOAD_PARAM.getName())) {
                            this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),propertyConfigItemInfo.getDefaultValues().get(0));
                        } else if (!CollectionUtils.isEmpty(propertyConfigItemInfo.getDefaultValues()) && Objects.equals(propertyConfigItemInfo.getType(), BusinessPropertyConfigType.RECEIPT_ALERT_PARAM.getName())) {
                            this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),propertyConfigItemInfo.getDefaultValues().get(0));
                        } else if (Objects.equals(propertyConfigItemInfo.getKey(), "receipt_file_upload_way")) {
                            // 回单附件上传方式,设置默认值
                            List<String> defaultValues = FieldUtil.getDefaultValue(propertyConfigItemInfo.getMlDefaultValues(), null);
                            this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),defaultValues.get(0));
                        } else if (!dbDataSet.contains(propertyConfigItemInfo.getKey()) && !propertyConfigItemInfo.getDefaultValues().isEmpty()) {
                            this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(), propertyConfigItemInfo.getDefaultValues().get(0));
                        }
                    }

                } else {
                    // No stored rows exist at all, so every item with a non-empty default list
                    // starts at its first default value.
                    List<PropertyConfigItemInfo> configItemInfos = getConfigItems();
                    configItemInfos.stream().forEach(propertyConfigItemInfo -> {
                        if (!CollectionUtils.isEmpty(propertyConfigItemInfo.getDefaultValues())) {
                            this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),propertyConfigItemInfo.getDefaultValues().get(0));
                        }
                    });
                }
            }
            // Visibility runs after the values are loaded, so the switches read the stored or
            // default state rather than empty fields.
            setFieldShowOrHide();
            setFieldShowOrHideByFieldKey("is_open_eves_key","on",new String[]{"receipt_ip","receipt_port","receipt_uri","private_cert","public_pk","sig_cer_no","btn_private_cert","btn_public_pk","des_code","src_code", "receive_code"});
        }

        /**
         * 获取控件
         */
        @Override
        public void onGetControl(OnGetControlArgs e) {
            super.onGetControl(e);
            // Supplies controls for dynamic keys. e.getKey() is compared with the lowercase item
            // key and with btn_ plus that key. An upload item asked for its btn_ key gets a Button
            // with operation key "upload". Every other match gets a TextEdit, which uses the
            // uppercase key for password items to match the property registered in
            // registDynamicProps.
            List<PropertyConfigItemInfo> configItemInfos = getConfigItems();
            configItemInfos.stream().forEach(propertyConfigItemInfo -> {
                if (StringUtils.equals(propertyConfigItemInfo.getKey().toLowerCase(Locale.ENGLISH), e.getKey())||StringUtils.equals("btn_"+propertyConfigItemInfo.getKey().toLowerCase(Locale.ENGLISH), e.getKey())){
                    TextEdit textEdit = new TextEdit();
                    String key = propertyConfigItemInfo.getKey();
                    if (Objects.equals(propertyConfigItemInfo.getInputType(), ConfigInputType.PASSWORD.getInputType())) {
                        key = key.toUpperCase(Locale.ENGLISH);
                    }
                    if ("upload".equals(propertyConfigItemInfo.getInputType())&&e.getKey().startsWith("btn_")){
                        Button button = new Button();
                        button.setKey("btn_"+propertyConfigItemInfo.getKey());
                        button.setOperationKey("upload");
                        button.setView(getView());
                        e.setControl(button);
                        // This return only ends the current lambda call; the stream goes on with
                        // the next item.
                        return;
                    }
                    textEdit.setKey(key);
                    textEdit.setView(getView());
                    e.setControl(textEdit);
                }
            });

        }


        /**
         *获得动态属性集合
         */
        public List<PropertyConfigItemInfo> getConfigItems() {
            // Returns only items whose type maps to "receipt" through
            // BusinessPropertyConfigType.getTypeByName, or null when no common config exists.
            // Nearly every handler calls it, and each call asks InfoService again.
            PropertyConfigInfo propertyConfigInfo = infoService.getCommonBusinessConfig();
            logger.info("回单全局配置项：{}", JSONObject.toJSONString(propertyConfigInfo.getConfigItems().toArray()));
            if (propertyConfigInfo != null) {
                return propertyConfigInfo.getConfigItems().stream().filter(c -> "receipt".equals(BusinessPropertyConfigType.getTypeByName(c.getType()))).collect(Collectors.toList());
            }
            return null;
        }

        /**
         * 实体对象用来存储静态属性和动态属性，这里创建动态panel显示属性
         */
        private List<FieldsetPanelAp> createDynamicPanel(boolean isNeedResult) {
            // Groups items by type, with a null type becoming "default", and builds one
            // collapsible fieldset per group. Because the grouping uses a HashMap, panel order
            // follows hash order, not config order. It returns an empty list only when
            // isNeedResult is false and the page flag is already set.
            List<FieldsetPanelAp> result = new ArrayList<>(16);
            String hasAddToContainer = getPageCache().get("hasAddToContainer");
            if (hasAddToContainer != null && (!isNeedResult)) {
                logger.info("面板已经创建了----->{}-{}",hasAddToContainer,isNeedResult);
                return result;
            }
            List<PropertyConfigItemInfo> configItemInfos = getConfigItems();
            Map<String, List<PropertyConfigItemInfo>> map = Maps.newHashMapWithExpectedSize(8);
            configItemInfos.stream().forEach(propertyConfigItemInfo -> {
                //判断type
                String type = propertyConfigItemInfo.getType() == null ? "default" : propertyConfigItemInfo.getType();
                //获取item
                List<PropertyConfigItemInfo> propertyConfigItemInfos = map.get(type);
                if (propertyConfigItemInfos == null) {
                    propertyConfigItemInfos = new ArrayList<>(16);
                    map.put(type, propertyConfigItemInfos);
                }
                propertyConfigItemInfos.add(propertyConfigItemInfo);
            });

            Container container = this.getView().getControl(CONTAINER_KEY_CONTAINER);
            logger.info("创建面板开始----->{}",container.toString());
            for (Map.Entry entry : map.entrySet()) {
                String type = (String) entry.getKey();
                FieldsetPanelAp flex = createFieldsetPanelAp(type);
                addFieldsetPanelApItems(flex, map.get(type));
                //创建底下的字段
                if (hasAddToContainer == null) {
                    List<Map<String, Object>> array = new ArrayList<>(16);
                    array.add(flex.createControl());
                    logger.info("创建面板字段----->{}",array.toArray());
                    container.addControls(array);
                }
                result.add(flex);
            }
            return result;
        }

        /**
         * 添加
         */
        public void addFieldsetPanelApItems(FieldsetPanelAp flex, List<PropertyConfigItemInfo> propertyConfigItemInfos) {
            // Picks a field per item. Items with source names or a select input type get a combo
            // box. Otherwise an integer item gets an integer field bounded by its min and max, a
            // textarea item gets a textarea capped by getMaxValueNum, and anything else gets a
            // text field. Password text fields use the uppercase key, and upload items also get a
            // button from FieldUtil.createButtonAp.
            propertyConfigItemInfos.stream().forEach(p -> {
                String name = FieldUtil.getName(p.getMlName(), p.getName());
                String desc = FieldUtil.getDesc(p.getMlDesc(), p.getDesc());
                List<String> sourceNames = FieldUtil.getSourceNames(p.getMlSourceNames(), p.getSourceNames());
                FieldAp fieldAp = null;

                if (CollectionUtils.isEmpty(sourceNames) && !ConfigInputType.SELECT.getInputType().equals(p.getInputType())) {
                    if (ConfigInputType.INTEGER.getInputType().equals(p.getInputType())) {
                        fieldAp = FieldUtil.createDynamicFieldBase(name, p.getKey(),p.isMustInput(), p.isReadonly(), FieldType.INTEGER, desc);
                        FieldUtil.setIntegerFieldApDataScope(fieldAp, p.getMinValueNum(), p.getMaxValueNum());
                    } else if (FieldType.TEXTAREA.getName().equals(p.getInputType())) {
                        fieldAp = FieldUtil.createTextareaField(name, p.getKey(), p.isMustInput(), p.isReadonly(), p.getMaxValueNum(), desc);
                    } else {
                        boolean isPassword = ConfigInputType.PASSWORD.getInputType().equals(p.getInputType());
                        String key = p.getKey();
                        if (isPassword) {
                            key = key.toUpperCase(Locale.ENGLISH);
                        }
                        fieldAp = FieldUtil.createTextField(name, key, p.isReadonly(), p.isMustInput(), desc,
                                isPassword);
                        if (isPassword) {
                            // The cache key uses the original item key, which equals attr_key in
                            // the stored rows, so beforeBindData and save find this entry.
                            String cacheKey = cacheKeyPre + p.getKey();
                            // Seeded only when absent, so a real value already cached is kept if
                            // the panels are rebuilt.
                            if (this.getView().getPageCache().get(cacheKey) == null){
                                this.getView().getPageCache().put(cacheKey, "");
                            }
                        }
                    }

                } else {
                    fieldAp = FieldUtil.createComboField(name, p.getKey(), p.isReadonly(), p.isMustInput(), desc,
                            p.getSourceValues(), sourceNames);
                }
                flex.getItems().add(fieldAp);

                if (ConfigInputType.UPLOAD.getInputType().equals(p.getInputType())) {
                    ButtonAp buttonAp = FieldUtil.createButtonAp(p.getKey());
                    flex.getItems().add(buttonAp);
                }
            });
        }
        /**
         * 创建面板
         */
        public FieldsetPanelAp createFieldsetPanelAp(String type) {
            // 编辑域的Panel
            FieldsetPanelAp flex = new FieldsetPanelAp();
            // The panel key is the type name. The "default" group gets the localized
            // basic-parameters caption; other groups get the description from
            // BusinessPropertyConfigType.getDescByName.
            flex.setKey(type);
            flex.setCollapsible(true);
            flex.setName(new LocaleString("default".equals(type)?ResManager.loadKDString("基础参数","ReceiptBusinessConfigFormPlugin_1", "ebg-receipt-formplugin"): BusinessPropertyConfigType.getDescByName(type)));

            // Grows to fill the space without shrinking. A 10px top border separates stacked
            // panels.
            flex.setGrow(1);
            flex.setShrink(0);
            Style style = new Style();
            Border border = new Border();
            border.setTop("10px #E2E7EF solid");
            style.setBorder(border);
            flex.setStyle(style);
            return flex;
        }

        /**
         * 向实体中添加属性
         */
        private void registDynamicProps(MainEntityType newMainType) {
            // Registers one text property on the cloned entity type for each receipt item,
            // whatever its input type. That is why the (String) casts elsewhere read every value,
            // integers and combos included, as text. Password keys are uppercased and flagged as
            // password.
            List<PropertyConfigItemInfo> configItemInfos= getConfigItems();
            configItemInfos.stream().forEach(propertyConfigItemInfo -> {
                String key = propertyConfigItemInfo.getKey();
                boolean isPassword = false;
                if (Objects.equals(propertyConfigItemInfo.getInputType(), ConfigInputType.PASSWORD.getInputType())) {
                    key = key.toUpperCase(Locale.ENGLISH);
                    isPassword = true;
                }
                TextProp textProp = buildTextPorp(key, propertyConfigItemInfo.getName(), isPassword);
                newMainType.registerSimpleProperty(textProp);
            });
        }

        /**
         *TextProp setDbIgnore属性
         */
        private TextProp buildTextPorp(String key, String name, boolean isPassword) {
            TextProp textProp = new TextProp();
            textProp.setName(key);
            textProp.setDisplayName(new LocaleString(name));
            if (isPassword) {
                textProp.setPassword(isPassword);
            }
            // Keeps the property out of the bill's own storage. Values persist only through the
            // aqap_object_properties rows that save writes.
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            return textProp;
        }


        @Override
        public void registerListener(EventObject e) {
            // Listens to tbmain item clicks for save and the connection test. Each upload button
            // gets both click and upload listeners, so beforeClick can open the upload dialog and
            // upload can receive the file.
            super.registerListener(e);
            // 注册工具栏单击事件
            Toolbar toolbar = this.getView().getControl("tbmain");
            if (toolbar != null) {
                // ItemClickListener-->单击事件监听器
                toolbar.addItemClickListener(this);
            }
            // 注册本地上传按钮事件
            List<String> attachmentPanelKeys = getAttachmentPanelKey();
            attachmentPanelKeys.stream().forEach(key -> {
                Button uploadButton = this.getView().getControl(key);
                if (uploadButton != null) {
                    uploadButton.addClickListener(this);
                    uploadButton.addUploadListener(this);
                }
            });
        }
        /**
         * An empty string is cached when there are no upload items, so later calls return an empty
         * list without reading the config again. Example: upload items private_cert and public_pk
         * cache "btn_private_cert,btn_public_pk" and return both keys.
         */
        List<String> getAttachmentPanelKey() {
            //先从缓存里面拿，第一次拿到值，后面都取缓存，缓存过期再取值
            if (this.getPageCache().get(ATTACHMENTPANELKEY) != null) {
                String keys = this.getPageCache().get(ATTACHMENTPANELKEY);
                return StringUtil.isNil(keys)? new ArrayList<>(16):Arrays.asList(keys.split(","));
            }
            List<String> result = new ArrayList<>(16);
            List<PropertyConfigItemInfo> infos = getConfigItems();
            String joinedKeys = "";
            if (!CollectionUtils.isEmpty(infos)) {
                List<PropertyConfigItemInfo> fileUploadConfigItemInfoList =infos.stream().filter(p -> "upload".equals(p.getInputType())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(fileUploadConfigItemInfoList)) {
                    for (PropertyConfigItemInfo p : fileUploadConfigItemInfoList) {
                        joinedKeys+= "btn_" + p.getKey() + ",";
                        result.add("btn_" + p.getKey());
                    }
                    // Drops the trailing comma left by the loop; this runs only when at least one
                    // key was appended.
                    joinedKeys = joinedKeys.substring(0, joinedKeys.length() - 1);
                }
            }
            this.getPageCache().put(ATTACHMENTPANELKEY, joinedKeys);
            return result;
        }
        /**
         *在表单插件中有两个点击事件 click和beforeClick,这个是触发前的事件
         */
        @Override
        public void beforeClick(BeforeClickEvent evt) {
            super.beforeClick(evt);
            // When the clicked control is one of the upload buttons, opens a single-file dialog
            // titled with the item name. The dialog is limited to 2 * 1024 * 1024 = 2097152 bytes
            // and to certificate, key and text suffixes. The button key is passed as the callback
            // key that upload later receives.
            Control source = (Control) evt.getSource();
            List<String> attachmentPanelKeys = getAttachmentPanelKey();
            if (!CollectionUtils.isEmpty(attachmentPanelKeys)) {
                for (String uploadKey : attachmentPanelKeys) {
                    if (StringUtils.equals(source.getKey(), uploadKey)) {
                        UploadOption option = new UploadOption();
                        option.setMultiple(false);
                        option.setTitle(getUploadNameMap(uploadKey));
                        option.setSuffix(".p12,.cer,.pem,.crt,.pfx,.p7b,.txt,.key");
                        option.setLimitSize(2 * 1024*1024);
                        option.setLimitCount(1);
                        this.getView().showUpload(option, uploadKey);
                    }
                }
            }
        }


        /**
         * Opens aqap_cert_parse as a modal form, passing fieldKey both as a custom parameter and
         * as the close-callback id. With isUpload false, the form opens in view status with the
         * bank-login certificate type.
         */
        void showUploadPage(String pageCaption,String fieldKey,boolean isUpload){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("aqap_cert_parse");
            //style是针对弹出框的样式
            StyleCss style = new StyleCss();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (!isUpload){
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("type", CertType.BANKLOGIN_CER.getType());
            }
            showParameter.getOpenStyle().setInlineStyleCss(style);
            showParameter.setCaption(pageCaption);
            showParameter.setCustomParam("fieldKey", fieldKey);
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            this.getView().showForm(showParameter);
        }

        @Override
        public void upload(UploadEvent evt) {
            // Strips the btn_ prefix from the callback key to get the item key. The first uploaded
            // file is downloaded into memory from the attachment service, and its bytes are
            // encrypted with DesUtil.encryptProxyCert for the tenant. The ciphertext goes to the
            // page cache under item key plus "content", and the file name goes to the model, for
            // the save branch of itemClick.
            String customID = RequestContext.get().getTenantId();
            String fieldKey = evt.getCallbackKey().replaceFirst("btn_","");
            // Only the first URL is read; the upload option already limits the dialog to one file.
            LinkedHashMap linkedHashMap = (LinkedHashMap)evt.getUrls()[0];
            Object fileName = linkedHashMap.get("name");
            String url = linkedHashMap.get("url").toString();
            OutputStream bos = new ByteArrayOutputStream();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            fileService.download(url, bos, "httpclient");
            byte[] byteArray = ((ByteArrayOutputStream)bos).toByteArray();
            // If encryption throws, neither the cache nor the model is changed and an error
            // notification is shown.
            try {
                String fileContent = DesUtil.encryptProxyCert(byteArray,customID);
                this.getPageCache().put(fieldKey+"content", fileContent);
                this.getModel().setValue(fieldKey,fileName);
            }catch (Exception ex){
                this.getView().showErrorNotification(ResManager.loadKDString("上传证书异常。","ReceiptBankLoginFormPlugin_4", "ebg-receipt-formplugin"));
            }

        }

        /**
         * Reads or builds the cached key-name pairs, then looks up key. Example: items
         * private_cert named Private and public_pk named Public give
         * "btn_private_cert-Private,btn_public_pk-Public".
         */
        String getUploadNameMap(String key){
            //先从缓存里面拿，第一次拿到值，后面都取缓存，缓存过期再取值
            if (this.getPageCache().get(UPLOAD_FILED_NAME_MAP_KEY) != null) {
                String keys = this.getPageCache().get(UPLOAD_FILED_NAME_MAP_KEY);
                return getUploadName(keys,key);
            }
            List<PropertyConfigItemInfo> infos = getConfigItems();
            StringBuilder keyNamePairs = new StringBuilder();
            if (!CollectionUtils.isEmpty(infos)) {
                List<PropertyConfigItemInfo> fileUploadConfigItemInfoList =infos.stream().filter(p -> "upload".equals(p.getInputType())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(fileUploadConfigItemInfoList)) {
                    for (PropertyConfigItemInfo p : fileUploadConfigItemInfoList) {
                        keyNamePairs.append("btn_").append(p.getKey()).append("-").append(p.getName()).append(",");
                    }
                    // Removes the trailing comma. This is skipped when there are no upload items,
                    // so an empty string is cached.
                    keyNamePairs = keyNamePairs.deleteCharAt(keyNamePairs.length() - 1);
                }
            }
            this.getPageCache().put(UPLOAD_FILED_NAME_MAP_KEY, keyNamePairs.toString());
            return getUploadName(keyNamePairs.toString(),key);
        }

        /**
         * Splits on commas, then each pair on "-", and returns the name of the first pair whose
         * key equals key. It returns "" when nothing matches or the pair string is empty. A name
         * containing a dash is cut at the first dash, so "btn_a-Cert-A" yields "Cert".
         */
        String getUploadName(String keyNamePairs,String key){
            if (StringUtil.isNil(keyNamePairs)){
                return "";
            }
            String[] pairs = keyNamePairs.split(",");
            for (String pair : pairs) {
                String[] keyAndName = pair.split("-");
                if (keyAndName[0].equals(key)) {
                    return keyAndName[1];
                }
            }
            return "";
        }

        @Override
        public void itemClick(ItemClickEvent evt) {
            super.itemClick(evt);
            // Saves only when the item key is bar_save_true and beforeDoOperation has put is_save
            // into the model context; otherwise this branch does nothing.
            if (StringUtils.equals("bar_save_true", evt.getItemKey()) && this.getModel().getContextVariable("is_save") != null) {
                IDataModel model = this.getModel();
                PropertyConfigInfo propertyConfigInfo = infoService.getCommonBusinessConfig();
                String objectName = "receipt";
                List<PropertyConfigItemInfo> configItems = this.getConfigItems();
                String customID = RequestContext.get().getTenantId();
                // Read as a string because every dynamic property is a TextProp. An empty value
                // stops the save before any row is touched.
                String createTaskPeriod =(String) model.getValue("create_task_period");
                if (StringUtils.isEmpty(createTaskPeriod)){
                    this.getView().showTipNotification(ResManager.loadKDString("自动创建回单任务天数不能为空。","ReceiptBusinessConfigFormPlugin_2", "ebg-receipt-formplugin"));
                    return;
                }
                String alertWay="mobile";
                try {
                    alertWay = (String) this.getModel().getDataEntity().get("receiptAlert");
                } catch (Exception e) {

                }
                // Validates only the active alert channel. Semicolon-separated entries are checked
                // in order, and the first invalid one is reported by its 1-based position: for
                // "a;b" with b invalid, position 2 is shown. An empty field passes.
                if (Objects.equals(alertWay,"mobile")) {
                    // 下面是验证手机号的代码
                    String mobileStr = (String)model.getValue("receiptMobile".toLowerCase(Locale.ENGLISH));
                    if (StringUtils.isNotEmpty(mobileStr)){
                        String[] mobiles = mobileStr.split("\\;");
                        for (int i = 0; i < mobiles.length; i++) {
                            if (!StringUtil.isChinaPhoneLegal(mobiles[i])) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s个手机号不正确，请录入正确的手机号。", "ReceiptBusinessConfigFormPlugin_3", "ebg-receipt-formplugin"), i + 1));
                                return;
                            }
                        }
                    }
                } else {
                    // 下面是验证邮箱地址的代码
                    String emailStr = (String)model.getValue("receiptEmail".toLowerCase(Locale.ENGLISH));
                    if (StringUtils.isNotEmpty(emailStr)){
                        String[] emails = emailStr.split("\\;");
                        for (int i = 0; i < emails.length; i++) {
                            if (!StringUtil.isEmail(emails[i])) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s个邮箱地址不正确，请录入正确的邮箱地址。", "ReceiptBusinessConfigFormPlugin_4", "ebg-receipt-formplugin"), i + 1));
                                return;
                            }
                        }
                    }
                }
                try {
                    // Accepts 1 to 90 inclusive. A non-number such as "abc" throws
                    // NumberFormatException and shows the same tip, so 0, 91 and "abc" are all
                    // refused.
                    int createTaskPeriodInt=Integer.parseInt(createTaskPeriod);
                    if (createTaskPeriodInt <1 || createTaskPeriodInt>90){
                        this.getView().showTipNotification(ResManager.loadKDString("自动创建回单任务天数必须填写大于0并且小于等于90的正整数。","ReceiptBusinessConfigFormPlugin_5", "ebg-receipt-formplugin"));
                        return;
                    }
                }catch (Exception e){
                    this.getView().showTipNotification(ResManager.loadKDString("自动创建回单任务天数必须填写大于0并且小于等于90的正整数。","ReceiptBusinessConfigFormPlugin_5", "ebg-receipt-formplugin"));
                    return;
                }
                List<String> operateLogList = new ArrayList<>(1);
                OperateLogUtils operateLogUtils = new OperateLogUtils();
                // For each item: log its value, delete the old row, insert the new row, then store
                // the certificate for upload items.
                configItems.stream().forEach(configItemInfo -> {
                    String fileValue = (String)model.getValue(configItemInfo.getKey());
                    //特殊处理
                    if (ConfigInputType.PASSWORD.getInputType().equals(configItemInfo.getInputType()) && this.getView().getPageCache().get(cacheKeyPre + configItemInfo.getKey()) != null && Objects.equals(specialCode, fileValue)) {
                        fileValue = this.getView().getPageCache().get(cacheKeyPre + configItemInfo.getKey());
                    }
                    String name = FieldUtil.getName(configItemInfo.getMlName(), configItemInfo.getName());
                    operateLogList.add(operateLogUtils.receiptBusinessConfigOperateLog(name,configItemInfo.getKey(), fileValue));
                    // Deleting before inserting keeps one row per item, config id and tenant. save
                    // resolves the mask itself, so the raw model value is passed on.
                    this.delete(propertyConfigInfo.getPropertyConfigID(), objectName, configItemInfo.getKey());
                    String value = (String)model.getValue(configItemInfo.getKey());
                    this.save(configItemInfo,propertyConfigInfo.getPropertyConfigID(), objectName, value,customID);
                    // Certificate rows of the business_eves login are fetched for every item and
                    // indexed by bank_config_id, then looked up by the item key.
                    Map<String, DynamicObject> cerMap = getCerDataMap();
                    String key = configItemInfo.getKey();
                    // An upload item updates its existing certificate with the cached ciphertext
                    // and model file name. With no certificate row, one is added only if a file
                    // was uploaded on this page; with neither, nothing is stored.
                    if("upload".equals(configItemInfo.getInputType())) {
                        if (cerMap.get(configItemInfo.getKey()) != null) {
                            this.updateCer(cerMap.get(key),configItemInfo,"business_eves","business_eves",customID
                                    ,getPageCache().get(key+"content"),value);
                        } else if (getPageCache().get(key+"content") != null){
                            this.addCer(configItemInfo,"business_eves","business_eves",customID,
                                    getPageCache().get(key+"content"),value);
                        }
                    }
                });
                // All log entries are written in one call after every item has been processed.
                operateLogUtils.saveLogByList(operateLogList, this.getView().getEntityId(), OperateLogType.SAVE.getCnName());
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","ReceiptBusinessConfigFormPlugin_6", "ebg-receipt-formplugin"));
            }
            // Connection test. It reads the four open-platform fields and gives a tip for the
            // first empty one. It then requests an app token and exchanges it for an access token.
            // Success is shown only when both calls return a non-empty token; any exception is
            // shown with its message.
            if (StringUtils.equals("baritemap", evt.getItemKey())){
                String uploadUrl = "";
                String appId = "";
                String appSecuretKey = "";
                String userName = "";
                try {
                    uploadUrl = (String)getModel().getValue("cosmic_api_url");
                    appId = (String)getModel().getValue("cosmic_app_id");
                    appSecuretKey = (String)getModel().getValue("cosmic_app_securet");
                    userName = (String)getModel().getValue("cosmic_user_name");
                } catch (Exception ex) {
                    logger.error("测试上传连接获得ip或端口报错",ex);
                }

                if (StringUtil.isNullOrEmpty(uploadUrl)){
                    this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，未配置苍穹开放平台api地址。","ReceiptBusinessConfigFormPlugin_7", "ebg-receipt-formplugin"));
                    return;
                }
                if (StringUtil.isNullOrEmpty(appId)){

                    this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，未配置苍穹开放平台appId。","ReceiptBusinessConfigFormPlugin_8", "ebg-receipt-formplugin"));
                    return;
                }
                if (StringUtil.isNullOrEmpty(appSecuretKey)){
                    this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，未配置苍穹开放平台系统密码。","ReceiptBusinessConfigFormPlugin_9", "ebg-receipt-formplugin"));
                    return;
                }
                if (StringUtil.isNullOrEmpty(userName)){
                    this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，未配置苍穹开放平台登录用户名。","ReceiptBusinessConfigFormPlugin_10", "ebg-receipt-formplugin"));
                    return;
                }
                String customNo = RequestContext.get().getTenantId();
                // Sets EBContext to the current tenant before the token requests.
                EBContext.setContext(EBContext.builder().customID(customNo).build());
                // A masked secret is replaced by the real value cached for cosmic_app_securet,
                // where beforeBindData placed it for this password item.
                if(Objects.equals(appSecuretKey,specialCode)){
                    appSecuretKey = this.getView().getPageCache().get(cacheKeyPre + "cosmic_app_securet");
                }
                String appToken = "";
                try {
                    appToken = getAppToken(customNo, appId, appSecuretKey);
                } catch (Exception e) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("测试连接失败，错误信息：%s。","ReceiptBusinessConfigFormPlugin_11", "ebg-receipt-formplugin"),e.getMessage()));
                    return;
                }
                try {
                    if (StringUtil.isNullOrEmpty(appToken)) {
                        this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，获取appToken失败。","ReceiptBusinessConfigFormPlugin_12", "ebg-receipt-formplugin"));
                        return;
                    }
                    getAccessToken(customNo, appToken, userName);
                } catch (Exception e) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("测试连接失败，错误信息：%s。","ReceiptBusinessConfigFormPlugin_11", "ebg-receipt-formplugin"),e.getMessage()));
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功。","ReceiptBusinessConfigFormPlugin_13", "ebg-receipt-formplugin"));
            }
        }
        /**
         * Indexes the tenant's business_eves certificate rows by bank_config_id. A null or empty
         * array gives an empty map, and a duplicate id keeps the last row.
         */
        Map<String, DynamicObject> getCerDataMap(){
            DynamicObject[] cerDatas = getCerDatas();
            Map<String, DynamicObject> map = Maps.newHashMapWithExpectedSize(8);
            if (cerDatas != null && cerDatas.length > 0){
                for (DynamicObject cerData : cerDatas) {
                    map.put((String)cerData.get("bank_config_id"), cerData);
                }
            }
            return map;
        }
        DynamicObject[] getCerDatas(){
            String bankLoginID = "business_eves";
            String customID = RequestContext.get().getTenantId();
            return userCertRepository.getBankLoginCerDatas(bankLoginID,customID);
        }
        /**
         * Hands item key and name, bank version, bank login, tenant, encrypted content and file
         * name to the repository and returns its operation result.
         */
        OperationResult addCer(PropertyConfigItemInfo configItemInfo,String bankVersion,String bankLogin,String customID,String value,String fileName){
            return  userCertRepository.addBankLoginCert(configItemInfo.getKey(),configItemInfo.getName(),bankVersion,bankLogin,customID,
                    value,fileName);

        }
        void updateCer(DynamicObject cerData,PropertyConfigItemInfo configItemInfo,String bankVersion,String bankLogin,String customID,String value,String fileName){
         userCertRepository.updateBankLoginCert(cerData,configItemInfo.getKey(),configItemInfo.getName(),bankVersion,bankLogin,customID,
                  value,fileName);
        }

        /**
         * 获取AccessToken
         */
        private String getAccessToken(String customNo,String appToken,String userName) {
            // Posts user, apptoken and accountId as UTF-8 JSON to the access-token URL. accountId
            // comes from AttachServiceUtil.getCosmicAccountId, falling back to the request's
            // account id when that is null. The access_token from the response's data object is
            // returned. A missing data object, a missing or empty token, or any network or parse
            // error is rethrown as a ReceiptException carrying the message.
            try{
                //1.创建httpclient实例
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    //2.创建请求方法实例, 并指定请求URL, 使用post请求,接口参数总放到body(entity)里,资源访问尽量用get
                    HttpPost httpPost = new HttpPost(AttachServiceUtil.getAccessTokenUrlCangqiong());
                    //3.准备请求体
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user", userName);
                    jsonObject.put("apptoken", appToken);
                    String accountId = AttachServiceUtil.getCosmicAccountId();
                    if (Objects.nonNull(accountId)) {
                        jsonObject.put("accountId", accountId);
                    } else {
                        jsonObject.put("accountId", RequestContext.get().getAccountId());
                    }

                    StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                    entity.setContentEncoding("utf-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);

                    //4.执行请求, 得到响应报文
                    logger.info("发送请求获取AccessToken："+httpPost.getURI());
                    HttpResponse response = httpClient.execute(httpPost);
                    //5.提取报文响应实体,转换成字符串
                    String result = EntityUtils.toString(response.getEntity());
                    JSONObject responseJson = JSONObject.parseObject(result);
                    JSONObject data = (JSONObject)responseJson.get("data");
                    if (data == null){
                        throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文:%s。","ReceiptBusinessConfigFormPlugin_14", "ebg-receipt-formplugin"),result));
                    }
                    // A missing access_token makes toString throw. The outer catch wraps that
                    // failure like the others.
                    String accessToken = data.get("access_token").toString();
                    if (StringUtils.isEmpty(accessToken)){
                        throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文:%s。","ReceiptBusinessConfigFormPlugin_14", "ebg-receipt-formplugin"),result));
                    }
                    return accessToken;
                }
            }catch (Exception e){
                throw new ReceiptException(String.format(ResManager.loadKDString("获取AccessToken-苍穹返回错误：%s。","ReceiptBusinessConfigFormPlugin_15", "ebg-receipt-formplugin"),e.getMessage()),e);
            }
        }


        /**
         * 获取appToken
         */
        private String getAppToken(String customNo,String appID,String appSecuret) {
            // Same request flow as getAccessToken, but posts appId, appSecuret and accountId to
            // the app-token URL and returns data.app_token. Every failure surfaces as a
            // ReceiptException that itemClick turns into a tip.
            try {
                //1.创建httpclient实例
                try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                    //2.创建请求方法实例, 并指定请求URL, 使用post请求,接口参数总放到body(entity)里,资源访问尽量用get
                    HttpPost httpPost = new HttpPost(AttachServiceUtil.getAppTokenUrlCangqiong());
                    //3.准备请求体
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("appId", appID);
                    jsonObject.put("appSecuret", appSecuret);
                    String accountId = AttachServiceUtil.getCosmicAccountId();
                    if (Objects.nonNull(accountId)) {
                        jsonObject.put("accountId", accountId);
                    } else {
                        jsonObject.put("accountId", RequestContext.get().getAccountId());
                    }
                    StringEntity entity = new StringEntity(jsonObject.toString());
                    entity.setContentEncoding("utf-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);

                    //4.执行请求, 得到响应报文
                    HttpResponse response = httpClient.execute(httpPost);
                    //5.提取报文响应实体,转换成字符串
                    String result = EntityUtils.toString(response.getEntity());
                    JSONObject responseJson = JSONObject.parseObject(result);
                    JSONObject data = (JSONObject)responseJson.get("data");
                    if (data == null){
                        throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文:%s。","ReceiptBusinessConfigFormPlugin_14", "ebg-receipt-formplugin"),result));
                    }
                    String appToken = data.get("app_token").toString();
                    if (StringUtils.isEmpty(appToken)){
                        throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文:%s。","ReceiptBusinessConfigFormPlugin_14", "ebg-receipt-formplugin"),result));
                    }
                    return appToken;
                }
            }catch (Exception e){
                throw new ReceiptException(String.format(ResManager.loadKDString("获取AppToken-苍穹返回错误：%s。","ReceiptBusinessConfigFormPlugin_16", "ebg-receipt-formplugin"),e.getMessage()),e);
            }
        }

        /**
         * Removes the row for one attribute key under config id, object name and current tenant,
         * so save can insert a fresh one without duplicates.
         */
        void delete(String objectId,String objectName,String attr_key)
        {
            QFilter[] qFilters = new QFilter[4];
            qFilters[0] = new QFilter("object_id", "=", objectId);
            qFilters[1] = new QFilter("object_name", "=", objectName);
            qFilters[2] = new QFilter("attr_key", "=", attr_key);
            qFilters[3] = new QFilter("custom_id", "=", RequestContext.get().getTenantId());
            DeleteServiceHelper.delete(ENTITY_KEY_OBJECT_PROPERTIES, qFilters);
        }

        OperationResult save(PropertyConfigItemInfo configItemInfo,String objectId,String objectName,String value,String customID)
        {
            // Builds a new row for the item and saves it through the save operation. A password
            // value still equal to the mask is first swapped for the cached real value when a
            // cache entry exists.
            DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(ENTITY_KEY_OBJECT_PROPERTIES);
            //特殊处理
            if (ConfigInputType.PASSWORD.getInputType().equals(configItemInfo.getInputType()) && this.getView().getPageCache().get(cacheKeyPre + configItemInfo.getKey()) != null && Objects.equals(specialCode, value)) {
                value = this.getView().getPageCache().get(cacheKeyPre + configItemInfo.getKey());
            }

            dataEntity.set("attr_key", configItemInfo.getKey());
            dataEntity.set("attr_value", value);
            dataEntity.set("object_id", objectId);
            dataEntity.set("object_name", objectName);
            dataEntity.set("custom_id", customID);
            OperationResult result =  SaveServiceHelper.saveOperate(ENTITY_KEY_OBJECT_PROPERTIES, new DynamicObject[]{dataEntity}, OperateOption.create());
            // Saving isPrintReceiptLogger also deletes the cache entry named isPrintReceiptLogger-
            // plus the current account id.
            if (Objects.equals(configItemInfo.getKey(), "isPrintReceiptLogger")) {
                String cacheName = String.format("isPrintReceiptLogger-%s", RequestContext.get().getAccountId());
                CosmicCache.delete(cacheName);
            }
            return  result;
        }


    @Override
    public void beforeClosed(BeforeClosedEvent e){
        // Turns off the unsaved-changes check and clears the dirty flag, so closing never prompts.
        // Values are kept only through the itemClick save.
        e.setCheckDataChange(false);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs the base handling, then marks bar_save_true operations. itemClick saves only when
        // this is_save context variable is present.
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("bar_save_true",formOperate.getOperateKey())) {
            //标记保存操作，供itemClick判断
            this.getModel().putContextVariable("is_save", Boolean.TRUE);
        }
    }

}
