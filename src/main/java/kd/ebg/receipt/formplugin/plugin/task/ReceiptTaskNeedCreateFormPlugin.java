/*
 * Form plugin listing the bank accounts of one bank version that have no receipt download task on
 * one date, and letting the user create those tasks by hand. When the form's data is created,
 * showData reads trans_date and bank_version_id from the show parameters and caches them. It then
 * fills entryentity with the accounts not yet covered and records each row's account id in the
 * page cache. The create_task_by_hand operation reads those cached values back for the selected
 * rows, builds and saves the tasks, and refreshes the grid.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.util.LocalDateUtils;

public class ReceiptTaskNeedCreateFormPlugin
  extends AbstractListPlugin
{
  /**
   * The same service loads the existing tasks and builds the new ones.
   */
  private DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
  private BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
  
  public void afterCreateNewData(EventObject e)
  {
    showData();
  }
  
  private void showData()
  {
    Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
    if (!CollectionUtils.isEmpty(paramMap))
    {
      // transDate must be in yyyy-MM-dd form for string2Date.
      String transDate = (String)paramMap.get("trans_date");
      String bankVersionID = (String)paramMap.get("bank_version_id");
      
      Date date = DateUtil.string2Date(transDate, "yyyy-MM-dd");
      
      // These values are cached because beforeDoOperation reads them back from the page cache, not
      // from the show parameters.
      getPageCache().put("trans_date", transDate);
      getPageCache().put("bank_version_id", bankVersionID);
      
      QFilter[] qFilters = new QFilter[2];
      // Accounts are limited to those whose group number equals the bank version id and that have
      // enable "1" and has_receipt '1'.
      qFilters[0] = QFilter.of("group.number=? and enable=? and has_receipt=?", new Object[] { bankVersionID, "1", '1' });
      
      // This collects the distinct accounts that already have a task for this bank version and
      // date.
      DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("receipt_download_task", "distinct(acc_no) as acc_no", new QFilter[] {
        
        QFilter.of("bank_version.number=? and trans_date=?", new Object[] { bankVersionID, date }) });
      if ((dynamicObjects != null) && (dynamicObjects.size() > 0))
      {
        List<Long> acntIds = new ArrayList(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
          acntIds.add(dynamicObject.getLong("acc_no"));
        }
        // Accounts that already have a task are excluded. For example, if tasks exist for accounts
        // 1 and 2, then of accounts 1, 2 and 3 only 3 is listed.
        qFilters[1] = new QFilter("id", "not in", acntIds);
      }
      DynamicObjectCollection acntDynamicObjectList = QueryServiceHelper.query("aqap_bank_acnt", "id, number, name, bank_login.number as bank_login_id, bank_login, group", qFilters);
      if ((acntDynamicObjectList != null) && (acntDynamicObjectList.size() > 0)) {
        for (int i = 0; i < acntDynamicObjectList.size(); i++)
        {
          // The grid shows the login and account number, while the account id is kept separately
          // in the page cache under rowIndex_ plus the row index.
          int row = getModel().createNewEntryRow("entryentity");
          DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", row);
          dynamicObject.set("bank_login", acntDynamicObjectList.get(i).getString("bank_login_id"));
          dynamicObject.set("acc_no", acntDynamicObjectList.get(i).getString("number"));
          dynamicObject.set("trans_date", date);
          
          getPageCache().put("rowIndex_" + row, acntDynamicObjectList.get(i).getString("id"));
        }
      }
    }
  }
  
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args)
  {
    super.beforeDoOperation(args);
    FormOperate formOperate = (FormOperate)args.getSource();
    if (StringUtils.equals("create_task_by_hand", formOperate.getOperateKey()))
    {
      // The cached date string is parsed back, and the same day is used as both start and end of
      // the range.
      LocalDate date = LocalDateUtils.date2LocalDate(
        DateUtil.string2Date(getPageCache().get("trans_date"), "yyyy-MM-dd"));
      String bankVersionID = getPageCache().get("bank_version_id");
      // The tenant id is passed on as the customer id.
      String customID = RequestContext.get().getTenantId();
      
      EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
      int[] rowIds = entryGrid.getSelectRows();
      if ((rowIds != null) && (rowIds.length > 0))
      {
        List<DynamicObject> newTaskList = new ArrayList(16);
        
        // Existing tasks for this bank version and day are loaded once for all accounts. A null
        // account is passed, and the result is given to the builder for each selected row.
        List<DownloadListTask> downloadListTasks = this.downloadTaskService.findByAccNoAndBankVersionIDAndTransDateBetween(null, bankVersionID, date, date);
        for (int i = 0; i < rowIds.length; i++)
        {
          // The selected grid row index is mapped back to the account id cached by showData.
          Long acntId = Long.parseLong(getPageCache().get("rowIndex_" + rowIds[i]));
          DynamicObject accObject = this.bankAcntRepository.findById(acntId);
          
          String accNo = accObject.getString("number");
          // The builder appends any new task objects to newTaskList.
          this.downloadTaskService.buildReceiptTaskDynamicObjects(downloadListTasks, accNo, newTaskList, bankVersionID, date, date, accObject, customID);
        }
        if (!CollectionUtils.isEmpty(newTaskList))
        {
          // All built tasks are saved in one batch, using the entity type of the first one.
          SaveServiceHelper.save(newTaskList.get(0).getDataEntityType(), newTaskList.toArray());
          
          // After the save, handleReceiptInfo is called for the same tenant, bank version and
          // date.
          ReceiptCommonAipUtil.handleReceiptInfo(customID, bankVersionID, null, date, true);
          getView().invokeOperation("refresh");
        }
        else
        {
          // An empty list means nothing was built, so the tip says the tasks already exist. The
          // grid is refreshed and the operation cancelled.
          getView().showTipNotification(
            ResManager.loadKDString("任务已经创建完毕，请勿重复操作。", 
            "ReceiptTaskNeedCreateFormPlugin_0", 
            "ebg-receipt-formplugin", 
            new Object[0]));
          getView().invokeOperation("refresh");
          args.setCancel(true);
        }
      }
      else
      {
        // With no row selected, the operation is cancelled with a tip.
        getView().showTipNotification(
          ResManager.loadKDString("请选择要执行的数据。", 
          "ReceiptTaskNeedCreateFormPlugin_1", 
          "ebg-receipt-formplugin", 
          new Object[0]));
        args.setCancel(true);
      }
    }
  }
}
