/*
 * Holds a bank's short name, full name, description and a list of name keywords, with plain
 * getters and setters. The keyword list starts empty rather than null, and getBankNameKeyWords
 * returns the live list, so callers can add to it directly. setBankNameKeyWords replaces the list
 * outright, null included.
 */
package kd.ebg.receipt.formplugin.pojo.bizinfo;

import java.util.ArrayList;
import java.util.List;

public class BankInfo {
    private String bankShortName;
    private String bankName;
    private String bankDescription;
    private List<String> bankNameKeyWords = new ArrayList<>(4);

    public String getBankShortName() {
        return bankShortName;
    }

    public void setBankShortName(String bankShortName) {
        this.bankShortName = bankShortName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankDescription() {
        return bankDescription;
    }

    public void setBankDescription(String bankDescription) {
        this.bankDescription = bankDescription;
    }

    public List<String> getBankNameKeyWords() {
        return bankNameKeyWords;
    }

    public void setBankNameKeyWords(List<String> bankNameKeyWords) {
        this.bankNameKeyWords = bankNameKeyWords;
    }
}
