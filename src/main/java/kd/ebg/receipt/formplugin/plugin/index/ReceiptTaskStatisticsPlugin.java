/*
 * Shows five task totals for a single transaction date as label text: running, finished and failed
 * download tasks, total tasks, and receipt accounts. The date is restored from the parent view's
 * page cache or defaults to one day before now. Each change to the date is cached and triggers a
 * reload. Loading runs two aggregate queries with shared filters and stores the results in
 * instance fields, which showData then copies into labels, so loadData must run before the labels
 * are set.
 */
package kd.ebg.receipt.formplugin.plugin.index;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;

import org.apache.commons.lang3.StringUtils;

public class ReceiptTaskStatisticsPlugin extends AbstractFormPlugin {

    private BankVersionService bankVersionService = BankVersionService.getInstance();

    /**
     * These counters start at zero and keep their last loaded values between refreshes. They are
     * only overwritten when a query returns a row.
     */
    private int runing_task_num = 0;
    private int success_task_num = 0;
    private int fail_task_num = 0;
    private int task_num_count = 0;
    private int receipt_acnt_count = 0;

    @Override
    public void afterCreateNewData(EventObject e) {
        fillDefaultValue();
        showData();
    }

    private void fillDefaultValue() {
        String transDateStr = getFromParentPageCache("trans_date");
        if (StringUtils.isNotBlank(transDateStr)) {
            getModel().setValue("trans_date", new Date(Long.parseLong(transDateStr)));
            return;
        }
        Date today = new Date();
        Date transDate = DateUtil.getLastDay(today, 1);
        getModel().setValue("trans_date", transDate);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        if ("trans_date".equals(key)) {
            Date date = (Date) getModel().getValue(key);
            if (date != null) {
                putIntoParentPageCache(key, String.valueOf(date.getTime()));
            }
            showData();
        }
    }

    private void showData() {
        loadData(getTransDate());

        Label runningTaskNumLabel = getControl("runing_task_num");
        runningTaskNumLabel.setText(runing_task_num + "");

        Label successTaskNumLabel = getControl("success_task_num");
        successTaskNumLabel.setText(success_task_num + "");

        Label failTaskNumLabel = getControl("fail_task_num");
        failTaskNumLabel.setText(fail_task_num + "");

        Label taskNumCountLabel = getControl("task_num_count");
        taskNumCountLabel.setText(task_num_count + "");

        Label receiptAcntCountLabel = getControl("receipt_acnt_count");
        receiptAcntCountLabel.setText(receipt_acnt_count + "");

    }

    /**
     * If the tenant has no bank versions, the method returns before querying, and the labels show
     * whatever the counters last held (zero on first load).
     */
    private void loadData(Date transDate) {
        String customId = RequestContext.get().getTenantId();
        List<Long> bankVersionIds = getAllEnableBankVersionIds(customId);
        if(CollectionUtils.isEmpty(bankVersionIds)) {
            return;
        }
        // Both queries use this filter array: tenant, enabled bank versions, and the whole of the
        // chosen day.
        QFilter[] qFilters = new QFilter[4];

        qFilters[0] = new QFilter("custom_id", "=", customId);
        qFilters[1] = new QFilter("bank_version.id", "in", bankVersionIds);
        qFilters[2] = QFilter.of("trans_date>= ? and trans_date<=?",
                LocalDateUtil.getFirstTimeByDate(transDate), LocalDateUtil.getLastTimeByDate(transDate));

        DynamicObjectCollection taskNumResult = QueryServiceHelper.query("receipt_info",
                "sum(receipt_acnt_num) as receipt_acnt_count, sum(task_num) as task_num_count", qFilters);

        int successStatus = TaskStatus.FINISH.getId();
        int failStatus = TaskStatus.FAILED.getId();
        // Each status is compared against the string form of its TaskStatus id. Any task that is
        // neither finished nor failed is counted as running, so the three sums add up to the
        // number of matching tasks.
        DynamicObjectCollection statusNumResult = QueryServiceHelper.query("receipt_download_task",
                "sum(case when status='" + successStatus + "' then 1 else 0 end) as success_task_num,  " +
                        "sum(case when status='" + failStatus + "'  then 1 else 0 end) as fail_task_num,  " +
                        "sum(case when (status != '" + successStatus + "' and status != '" + failStatus + "') then 1 else 0 end) as runing_task_num",
                qFilters);

        if(!CollectionUtils.isEmpty(taskNumResult)) {
            task_num_count = taskNumResult.get(0).getInt("task_num_count");
            receipt_acnt_count = taskNumResult.get(0).getInt("receipt_acnt_count");
        }
        if(!CollectionUtils.isEmpty(statusNumResult)) {
            success_task_num = statusNumResult.get(0).getInt("success_task_num");
            fail_task_num = statusNumResult.get(0).getInt("fail_task_num");
            runing_task_num = statusNumResult.get(0).getInt("runing_task_num");
        }
    }

    /**
     * Returns null rather than an empty list when no bank versions are found. loadData's isEmpty
     * check treats both the same way.
     */
    private List<Long> getAllEnableBankVersionIds(String customId) {
        List<BankListEntity> bankVersionList = bankVersionService.findByCustomId(customId);
        if(CollectionUtils.isEmpty(bankVersionList)) {
            return null;
        }
        List<Long> bankVersionIdList = new ArrayList<>(16);
        for(BankListEntity bankListEntity : bankVersionList) {
            bankVersionIdList.add(Long.parseLong(bankListEntity.getId()));
        }
        return bankVersionIdList;
    }

    /**
     * Used by showData so loading still has a date if the field is empty, without writing the
     * fallback back to the model.
     */
    private Date getTransDate() {
        Date transDate = (Date) getModel().getValue("trans_date");
        if (transDate == null) {
            //今天之前的一天
            Date today = new Date();
            transDate = DateUtil.getLastDay(today, 1);
        }
        return transDate;
    }

    /**
     * The key prefix is this class's simple name, so its trans_date entry stays separate from the
     * other statistics plugin's entries in the same parent cache.
     */
    private String getFromParentPageCache(String key) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            return pageCache.get(this.getClass().getSimpleName() + "-" + key);
        } else {
            return null;
        }
    }

    /**
     * Without a parent view, the value is not stored, and the next open falls back to the default
     * date.
     */
    private void putIntoParentPageCache(String key, String value) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put(this.getClass().getSimpleName() + "-" + key, value);
        }
    }
}
