// Replaces the EBG framework's BankLoginConfigService (kd.ebg.egf.common.framework.service): numbering of new bank logins.
package kd.ebg.egf.common.framework.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BankLoginConfigService {

    private static final BankLoginConfigService INSTANCE = new BankLoginConfigService();

    public static BankLoginConfigService getInstance() {
        return INSTANCE;
    }

    /**
     * The sequence value for the tenant's next bank login of the bank version: one above the highest n among
     * its logins numbered "&lt;bankVersion&gt;-&lt;n&gt;" (1 when there is none). The caller numbers the new login with it.
     */
    public Integer getMaxVersionValue(String bankVersion, String customId) {
        String prefix = bankVersion + "-";
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("aqap_bank_login", "number",
                new QFilter[]{new QFilter("custom_id", "=", customId)})) {
            String number = row.getString("number");
            if (number != null && number.startsWith(prefix)) {
                String n = number.substring(prefix.length());
                if (!n.isEmpty() && n.length() < 10 && n.chars().allMatch(Character::isDigit)) {
                    max = Math.max(max, Integer.parseInt(n));
                }
            }
        }
        return max + 1;
    }
}
