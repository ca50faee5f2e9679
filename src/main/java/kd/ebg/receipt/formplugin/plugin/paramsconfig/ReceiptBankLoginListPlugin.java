/*
 * Controls the bank-login list page. setFilter narrows the rows to enabled records of config type
 * "0" for the current tenant whose bank version is one that InfoService returns. beforeDoOperation
 * cancels "new" while the tree's "all" node has focus. For "delete", it checks each selected bank
 * login for linked bank accounts. It stops at the first login that has linked accounts; otherwise
 * it deletes that row's record by number straight away. Logins before a blocked row are already
 * deleted when the operation is cancelled.
 */
package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgAddBankListPlugin;
import kd.ebg.receipt.formplugin.pojo.bizinfo.BankVersionInfo;
import kd.ebg.receipt.formplugin.repository.EbcBankAcntRepository;
import kd.ebg.receipt.formplugin.service.info.InfoService;

public class ReceiptBankLoginListPlugin extends EbgAddBankListPlugin implements BeforeF7SelectListener {

    /**
     * Entity name used in the direct deletes below.
     */
    private static final String ENTITY_KEY = "receipt_bank_login";

    /**
     * Both beans are fetched from the Spring context when the plugin instance is created.
     */
    private EbcBankAcntRepository ebcBankAcntRepository = SpringContextUtil.getBean(EbcBankAcntRepository.class);
    private InfoService infoService = SpringContextUtil.getBean(InfoService.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Collects the IDs of the bank versions that InfoService returns; the "in" filter below
        // keeps only bank logins grouped under one of them.
        List<BankVersionInfo> bankVersionList = infoService.getBankVersionInfoList();
        List<String> bankVersionIDList = new ArrayList<String>(16);
        for (BankVersionInfo bankVersionInfo : bankVersionList) {
            bankVersionIDList.add(bankVersionInfo.getBankVersionID());
        }
        // These filters are added to the ones the parent setFilter has already put on the event.
        event.getQFilters().add(new QFilter("config_type", "=", "0"));
        event.getQFilters().add(new QFilter("group.number", "in", bankVersionIDList));
        event.getQFilters().add(new QFilter("custom_id", "=", RequestContext.get().getTenantId()));
        event.getQFilters().add(new QFilter("enable", "=", "1"));
        event.getQFilters().add(new QFilter("config_type", "=", "0"));

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // The focused tree node's text is compared with the localized "all" label, so a new record
        // is only allowed under a specific bank node.
        if (StringUtils.equals("new", formOperate.getOperateKey())) {
            TreeView treeView = (TreeView) this.getView().getControl("treeview");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            String text = (String) focusNode.get("text");
            if (ResManager.loadKDString("全部", "ReceiptBankLoginListPlugin_0", "ebg-receipt-formplugin", new Object[0]).equals(text)) {
                this.getView().showTipNotification(ResManager.loadKDString("请在左侧选择对应的银行节点。", "ReceiptBankLoginListPlugin_1", "ebg-receipt-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

        } else if (StringUtils.equals("delete", formOperate.getOperateKey())) {

            //前置机删除之前先查询对应的银行账号，先删除银行账号
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                // Each selected row is checked and deleted in turn, not all checked first.
                for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                    String bankLogin = listSelectedRow.getNumber();
                    // A bank login that still has bank accounts ends the loop with a tip and
                    // cancels the operation.
                    if (ebcBankAcntRepository.exitsAcntByBankLogin(bankLogin)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("删除前置机%s失败，请先删除关联的银行账号。", "ReceiptBankLoginListPlugin_4", "ebg-receipt-formplugin", new Object[0]), bankLogin));
                        args.setCancel(true);
                        return;
                    }
                    // Deletes the record matching this row's number immediately, inside the loop.
                    DeleteServiceHelper.delete(ENTITY_KEY, new QFilter("number", "=", bankLogin).toArray());
                }
            }
        }
    }

}
