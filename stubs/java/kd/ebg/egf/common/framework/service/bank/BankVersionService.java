// Replaces the EBG framework's BankVersionService (kd.ebg.egf.common.framework.service.bank): bank-version look-ups.
package kd.ebg.egf.common.framework.service.bank;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.BankVersionRepository;

public class BankVersionService {

    private static final BankVersionService INSTANCE = new BankVersionService();

    public static BankVersionService getInstance() {
        return INSTANCE;
    }

    /** The enabled bank versions the tenant has bank logins for. */
    public List<BankListEntity> findByCustomId(String customId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("aqap_bank_login", "group.id as bank_id",
                new QFilter[]{new QFilter("custom_id", "=", customId)})) {
            ids.add(row.getLong("bank_id"));
        }
        List<BankListEntity> result = new ArrayList<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject bank : BusinessDataServiceHelper.load("aqap_bank", "id",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids)), new QFilter("enable", "=", "1")},
                "sort_num asc, number asc")) {
            result.add(new BankListEntity(bank.getString("id")));
        }
        return result;
    }

    /** The bank version of the account; null when the account is absent. */
    public DynamicObject findByAcntId(Long acntId) {
        DynamicObject acnt = BankAcntRepository.getInstance().findById(acntId);
        return acnt == null ? null : BankVersionRepository.getInstance().loadDynamicObjectByID(acnt.getLong("group.id"));
    }
}
