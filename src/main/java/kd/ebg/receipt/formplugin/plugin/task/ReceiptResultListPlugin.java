/*
 * List plugin for receipt download detail rows. It handles two list operations and presets filters
 * when the list is opened from a statistics page. For reupload, it resets failed uploads so they
 * run again. For edit_receipt_no, it checks that exactly one row qualifies and then opens a modal
 * edit page. setFilter and filterContainerInit share the page-cache flag isInitFilter.
 * filterContainerInit sets filter-column defaults only while the flag is empty, and setFilter sets
 * the flag after its first pass, so the preset values apply once per page.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;

public class ReceiptResultListPlugin
  extends EbgCommonFilterContainerPlugin
{
  /**
   * Each selected row is reloaded through this repository by primary key, so the status checks
   * below use the stored values rather than the list columns.
   */
  private DownloadListDetailRepository downloadListDetailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);
  
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args)
  {
    super.beforeDoOperation(args);
    FormOperate formOperate = (FormOperate)args.getSource();
    // A null or empty selection falls through with no action, and the operation goes ahead.
    if (StringUtils.equals("reupload", formOperate.getOperateKey())) {
      ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
      if ((listSelectedRowCollection != null) && (listSelectedRowCollection.size() > 0))
      {
        List<DynamicObject> needResetUploadTaskList = new ArrayList(16);
        listSelectedRowCollection.forEach(selectedRow -> {
          Long fid = (Long)selectedRow.getPrimaryKeyValue();
          DynamicObject dynamicObject = this.downloadListDetailRepository.selectById(fid);
          // Rows that are not found, or whose stored upload_flag is anything other than
          // UPLOAD_FAIL, are skipped silently.
          if ((dynamicObject != null) && (UploadStatusEnum.UPLOAD_FAIL.getId() == dynamicObject.getInt("upload_flag")))
          {
            // The upload state is reset: status goes to UN_UPLOAD, the redo counter to 0, the
            // error message is cleared and upload_time is set to -1.
            dynamicObject.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
            dynamicObject.set("upload_redo", 0);
            dynamicObject.set("upload_exp_msg", "");
            dynamicObject.set("upload_time", -1);
            needResetUploadTaskList.add(dynamicObject);
          }
        });
        // If none of the selected rows had failed, the operation is cancelled with a tip. For
        // example, if three rows are selected and two failed, those two are saved and the third is
        // left unchanged.
        if (CollectionUtils.isEmpty(needResetUploadTaskList))
        {
          getView().showTipNotification(
            ResManager.loadKDString("未选中上传失败的任务，请重新选择。", 
            "ReceiptResultListPlugin_1", 
            "ebg-receipt-formplugin", 
            new Object[0]));
          
          args.setCancel(true);
          return;
        }
        // All reset rows are saved in one batch and the list is refreshed. The operation itself is
        // not cancelled.
        SaveServiceHelper.save(needResetUploadTaskList
          .toArray(new DynamicObject[needResetUploadTaskList.size()]));
        getView().invokeOperation("refresh");
      }
    }
    if (StringUtils.equals("edit_receipt_no", formOperate.getOperateKey()))
    {
      ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
      if ((listSelectedRowCollection != null) && (listSelectedRowCollection.size() > 0)) {
        // More than one selected row is rejected before any row is loaded.
        if (listSelectedRowCollection.size() > 1)
        {
          
          getView().showTipNotification(
            ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录。", 
            "ReceiptResultListPlugin_2", 
            "ebg-receipt-formplugin", 
            new Object[0]));
          
          args.setCancel(true);
          return;
        }
        List<DynamicObject> needResetUploadTaskList = new ArrayList(16);
        for (ListSelectedRow selectedRow : listSelectedRowCollection)
        {
          Long fid = (Long)selectedRow.getPrimaryKeyValue();
          DynamicObject dynamicObject = this.downloadListDetailRepository.selectById(fid);
          if (dynamicObject != null)
          {
            // A row qualifies only if it uploaded successfully and its match failed.
            if ((MatchStatusEnum.FAIL.getId() == dynamicObject.getInt("match_flag")) && 
              (UploadStatusEnum.UPLOAD_SUCCESS.getId() == dynamicObject.getInt("upload_flag")))
            {
              needResetUploadTaskList.add(dynamicObject);
            }
            // A row that matched, or that did not upload successfully, cancels the operation at
            // once. A row that uploaded successfully with a match status other than FAIL or
            // SUCCESS passes both checks without being added, so it ends at the empty-list tip
            // below.
            if ((MatchStatusEnum.SUCCESS.getId() == dynamicObject.getInt("match_flag")) || 
              (UploadStatusEnum.UPLOAD_SUCCESS.getId() != dynamicObject.getInt("upload_flag")))
            {

              getView().showTipNotification(
                ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录。", 
                "ReceiptResultListPlugin_2", 
                "ebg-receipt-formplugin", 
                new Object[0]));
              
              args.setCancel(true);
              return;
            }
          }
        }
        // This is reached when the selected row is not found or has one of those other match
        // statuses.
        if (needResetUploadTaskList.size() == 0)
        {
          getView().showTipNotification(
            ResManager.loadKDString("未选中上传成功并且匹配失败的记录，请重新选择。", 
            "ReceiptResultListPlugin_3", 
            "ebg-receipt-formplugin", 
            new Object[0]));
          
          args.setCancel(true);
          return;
        }
        if (needResetUploadTaskList.size() > 1)
        {
          getView().showTipNotification(
            ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录。", 
            "ReceiptResultListPlugin_2", 
            "ebg-receipt-formplugin", 
            new Object[0]));
          
          args.setCancel(true);
          return;
        }
        if (!CollectionUtils.isEmpty(needResetUploadTaskList))
        {
          // The single qualifying row supplies its id and its current detail_no to the edit page.
          DynamicObject dynamicObject = needResetUploadTaskList.get(0);
          String receiptNo = dynamicObject.getString("detail_no");
          Long fid = dynamicObject.getLong("id");
          showEditMatchNoPage(fid, receiptNo);
        }
      }
    }
  }
  
  /**
   * Opens the receipt_match_update form as a modal in edit mode. The record id and the current
   * receipt number are passed as the custom params recordId and old_receipt_no. When the form
   * closes, control returns to this plugin under the action id "test".
   */
  public void showEditMatchNoPage(Long fid, String receiptNo)
  {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setCustomParam("recordId", fid);
    showParameter.setCustomParam("old_receipt_no", receiptNo);
    showParameter.setFormId("receipt_match_update");
    StyleCss style = new StyleCss();
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.getOpenStyle().setInlineStyleCss(style);
    showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
    showParameter.setStatus(OperationStatus.EDIT);
    getView().showForm(showParameter);
  }
  
  /**
   * Runs only when the list was opened with fromId receipt_stats_by_ac_day. Because of the
   * page-cache flag, the account and date filters are added just on the first call, and later
   * filter changes by the user are not narrowed by them.
   */
  @Override
  public void setFilter(SetFilterEvent e)
  {
    super.setFilter(e);
    ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
    String fromId = (String)listShowParameter.getCustomParam("fromId");
    if (Objects.equals(fromId, "receipt_stats_by_ac_day"))
    {
      String transDateStr = (String)listShowParameter.getCustomParam("transDateStr");
      Long accNoId = (Long)listShowParameter.getCustomParam("accNoId");
      String isInitFilter = getPageCache().get("isInitFilter");
      if (StringUtils.isEmpty(isInitFilter))
      {
        if (accNoId != null) {
          e.getQFilters().add(new QFilter("acc_no.id", "=", accNoId));
        }
        if (StringUtils.isNotEmpty(transDateStr)) {
          // The date acts as a lower bound: rows on that day and every later day are kept, not
          // just that day.
          e.getQFilters().add(
            new QFilter("trans_date", ">=", 
            DateUtil.string2Date(transDateStr, "yyyy-MM-dd")));
        }
        // The flag is set even when neither param was present. It also stops filterContainerInit
        // from applying its defaults again.
        getPageCache().put("isInitFilter", "true");
      }
    }
  }
  
  @Override
  public void filterContainerInit(FilterContainerInitArgs args)
  {
    String isInitFilter = getPageCache().get("isInitFilter");
    // Defaults are applied only before setFilter has set the flag, and only when fromId is one of
    // the two statistics pages.
    if (StringUtils.isEmpty(isInitFilter))
    {
      BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
      FormShowParameter formShowParameter = getView().getFormShowParameter();
      Map<String, Object> paramMap = formShowParameter.getCustomParams();
      if ((!CollectionUtils.isEmpty(paramMap)) && (
        (java.util.Objects.equals("receipt_defect_sta_by_mon", (String)paramMap.get("fromId"))) | 
        (java.util.Objects.equals("receipt_stats_by_ac_day", (String)paramMap.get("fromId")))))
      {
        Long accNoId = (Long)paramMap.get("accNoId");
        // These stay empty strings when there is no account id or the account is not found. The
        // empty values are still cached, but the isNotEmpty checks below skip those defaults.
        String bankVersionId = "";
        String bankLoginId = "";
        if (accNoId != null)
        {
          // The account's group id is used as the bank version default and its bank_login id as
          // the login default.
          DynamicObject dynamicObject = bankAcntRepository.findById(accNoId);
          if (dynamicObject != null)
          {
            bankVersionId = dynamicObject.getString("group.id");
            bankLoginId = dynamicObject.getString("bank_login.id");
          }
        }
        getView().getPageCache().put("selectedBankId", bankVersionId);
        getView().getPageCache().put("selectedBankLoginId", bankLoginId);
        if (accNoId != null) {
          getView().getPageCache().put("selectedAcntId", accNoId.toString());
        }
        // Each common filter column is matched by field name, and only the four fields below get
        // defaults.
        Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (filterColumns.hasNext())
        {
          FilterColumn filterColumn = (FilterColumn)filterColumns.next();
          CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
          String fieldName = commonFilterColumn.getFieldName();
          String transDateStr = (String)paramMap.get("transDateStr");
          if ((fieldName.equals("trans_date")) && 
            (paramMap.get("transDateStr") != null))
          {
            // The same date is added twice as both start and end of the range, which makes the
            // default a single-day range.
            List<Object> transDateRange = new ArrayList(16);
            transDateRange.add(transDateStr);
            transDateRange.add(transDateStr);
            commonFilterColumn.setDefaultValues(transDateRange);
          }
          if ((fieldName.equals("bank_version.name")) && 
            (StringUtils.isNotEmpty(bankVersionId))) {
            commonFilterColumn.setDefaultValue(bankVersionId);
          }
          if ((fieldName.equals("bank_login.number")) && 
            (StringUtils.isNotEmpty(bankLoginId))) {
            commonFilterColumn.setDefaultValue(bankLoginId);
          }
          if ((fieldName.equals("acc_no.number")) && 
            (accNoId != null)) {
            commonFilterColumn.setDefaultValue(accNoId.toString());
          }
        }
      }
    }
    // The superclass is called last, so it sees the defaults set above.
    super.filterContainerInit(args);
  }
}
