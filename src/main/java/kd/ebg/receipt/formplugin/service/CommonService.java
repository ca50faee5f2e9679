/*
 * Derives lists and a flag about bank versions from InfoService. Each method fetches InfoService
 * from the Spring context when it is called instead of having it injected. The two list methods
 * walk the full bank version list. isBankOfReconciliation looks up one version and tells whether
 * it reconciles without account numbers.
 */
package kd.ebg.receipt.formplugin.service;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.pojo.bizinfo.BankVersionInfo;
import kd.ebg.receipt.formplugin.service.info.InfoService;

@Service
public class CommonService {

    public List<String> getImplBankVersionIdList(){
        InfoService infoService = SpringContextUtil.getBean(InfoService.class);
        List<BankVersionInfo> bankVersionList = infoService.getBankVersionInfoList();
        List<String> bankVersionIDList = new ArrayList<>(16);
        for (BankVersionInfo bankVersionInfo : bankVersionList) {
            bankVersionIDList.add(bankVersionInfo.getBankVersionID());
        }
        return bankVersionIDList;
    }

    /**
     * Keeps only versions with isSupportReconciliation true. For example, versions A(true),
     * B(false) give [A].
     */
    public List<String> getReconciliationBankVersionIdList() {
        InfoService infoService = SpringContextUtil.getBean(InfoService.class);
        List<BankVersionInfo> bankVersionList = infoService.getBankVersionInfoList();
        List<String> bankVersionIDList = new ArrayList<>(16);
        for (BankVersionInfo bankVersionInfo : bankVersionList) {
            if (bankVersionInfo.isSupportReconciliation()){
                bankVersionIDList.add(bankVersionInfo.getBankVersionID());
            }
        }
        return bankVersionIDList;
    }


    public boolean isBankOfReconciliation(String bankVersion){
        InfoService infoService = SpringContextUtil.getBean(InfoService.class);
        // getBankVersionInfo throws EBBizException for an unknown id or for null, so this method
        // only returns for a version that exists.
        BankVersionInfo bankVersionInfo = infoService.getBankVersionInfo(bankVersion);

        // true exactly when the version is found and isReconciliationOfAccNo is false.
        if (bankVersion != null && !bankVersionInfo.isReconciliationOfAccNo()) {
            return true;
        }
        return false;
    }
}
