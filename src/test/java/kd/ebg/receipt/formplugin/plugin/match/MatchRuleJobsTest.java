/*
 * Drives the match template form and the match rule form through a Session, then reads the stored
 * receipt_bd_match_rule and receipt_bd_match_param records to check what was saved, updated,
 * removed or refused. Each test saves its own bank number, so rule lookups by bank do not collide.
 * The last test also checks that updating a rule rebuilds receipt numbers of existing
 * receipt_detail records in the rule's field order.
 */
package kd.ebg.receipt.formplugin.plugin.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.save;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J32 (both match-rule forms) and J33 (receipt numbers rebuilt from the rule), through the form runtime. */
class MatchRuleJobsTest {
    private final Session session = new Session();

    /**
     * Loads the single rule for the bank number, or null when none exists; the reset check relies
     * on the null.
     */
    private static DynamicObject rule(String bank) {
        return BusinessDataServiceHelper.loadSingle("receipt_bd_match_rule", "id, number, match_rule",
                new QFilter("bank_version", "=", bank).toArray());
    }

    /**
     * Loads the rule's parameters ordered by id, formatted as "number>receipt_param".
     */
    private static List<String> params(DynamicObject rule) {
        return Arrays.stream(BusinessDataServiceHelper.load("receipt_bd_match_param", "number, receipt_param",
                new QFilter("ref_id", "=", rule.getString("id")).toArray(), "id"))
                .map(p -> p.getString("number") + ">" + p.getString("receipt_param")).toList();
    }

    @Test
    void theTemplateFormSavesCustomFieldsUpdatesThemAndResets() {
        save("aqap_bank", "number", "MT_BANK", "name", "Template bank");
        FormView view = session.open("receipt_match_template", Map.of());
        // Here the bank is chosen by number. The template starts as "common" with btn_save hidden.
        view.setValueText("bank_list", "MT_BANK", -1);
        assertEquals("common", view.getModel().getValue("template_combo"));
        assertTrue(view.getHidden().contains("btn_save"));
        view.setValueText("template_combo", "define", -1);
        view.click("btn_add");
        view.setValueText("textfield1", "voucherNo", -1);
        view.setValueText("textfield2", "rcptNo", -1);
        view.setValueText("textfield3", "dtlNo", -1);
        view.click("btn_update");
        view.click("btn_save");
        // The saved rule appends voucherNo to the six common fields. The template form stores only
        // the custom field as a parameter.
        assertEquals("accNo-oppAccNo-transDate-Amount-cdFlag-serialNo-voucherNo", rule("MT_BANK").getString("match_rule"));
        assertEquals(List.of("voucherNo>rcptNo"), params(rule("MT_BANK")));

        // Index 6 is the custom row, so its receipt field can be updated to rcptNo2.
        view.selectEntryRows(null, new int[]{6});
        view.setValueText("textfield2", "rcptNo2", -1);
        view.click("btn_update");
        // Row 0 is the template field accNo, so both the update and the delete below are refused.
        view.selectEntryRows(null, new int[]{0});
        view.click("btn_update");
        view.click("btn_del");
        view.click("btn_save");
        assertEquals(List.of("voucherNo>rcptNo2"), params(rule("MT_BANK")));
        // subList(1, 5) skips the first shown message and checks the next four in order.
        assertEquals(List.of("success: 保存成功。", "error: 更新失败，匹配字段accNo为通用模板字段，不允许更新。",
                "error: 删除失败，匹配字段accNo为通用模板字段，不允许删除。", "success: 保存成功。"),
                session.takeShown().subList(1, 5));

        // Removing deletes the stored rule, and the grid returns to the six common rows.
        view.click("btn_remove");
        assertNull(rule("MT_BANK"));
        assertEquals(6, view.getModel().getEntryRowCount("match_tree_entity"));
    }

    @Test
    void updatingWithNoRowLeftAfterADeleteAsksForTheFields() {
        save("aqap_bank", "number", "MT2_BANK", "name", "Template bank 2");
        FormView view = session.open("receipt_match_template", Map.of());
        view.setValueText("bank_list", "MT2_BANK", -1);
        view.setValueText("template_combo", "define", -1);
        view.click("btn_add");
        // Deleting the freshly added row leaves nothing to update, so the update asks for the
        // fields and the grid stays at six rows.
        view.click("btn_del");
        view.click("btn_update");
        assertEquals(List.of("error: 更新失败，待更新字段不允许为空。"), session.takeShown().subList(1, 2));
        assertEquals(6, view.getModel().getEntryRowCount("match_tree_entity"));
    }

    @Test
    void savingAfterAResetMakesABankRuleAndLeavesTheCommonTemplate() {
        String common = "accNo-oppAccNo-transDate-Amount-cdFlag-serialNo";
        // A stored common template, which must stay unchanged after the bank rule is saved.
        DynamicObject template = save("receipt_bd_match_rule", "number", "common", "name", "Common", "match_rule", common,
                "trans_type", "0", "status", "A");
        save("aqap_bank", "number", "MR3_BANK", "name", "Reset bank");
        FormView view = session.open("receipt_match_rule", Map.of());
        view.setValueText("bank_list", "MR3_BANK", -1);
        // voucherNo is added, saved and then removed with bar_remove. bizNo then lands on index 6
        // again and is saved.
        for (String param : new String[]{"voucherNo", "bizNo"}) {
            view.itemClick("tbmain", "tb_new");
            view.setValueText("define_param", param, 6);
            view.setValueText("receipt_param", param + "R", 6);
            view.setValueText("detail_param", param + "D", 6);
            view.itemClick("tbmain", "bar_save");
            if ("voucherNo".equals(param)) {
                view.itemClick("tbmain", "bar_remove");
            }
        }
        view.itemClick("tbmain", "bar_save");
        // Saving the bank rule leaves the common template's match_rule as it was.
        assertEquals(common, BusinessDataServiceHelper.loadSingle(template.get("id"), "receipt_bd_match_rule")
                .getString("match_rule"));
        DynamicObject[] rules = BusinessDataServiceHelper.load("receipt_bd_match_rule", "id, match_rule",
                new QFilter("bank_version", "=", "MR3_BANK").toArray());
        assertEquals(1, rules.length);
        // Only one rule exists for the bank, and voucherNo is gone after the remove, so just
        // "-bizNo" follows the common fields.
        assertEquals(common + "-bizNo", rules[0].getString("match_rule"));
        // This form stores all seven fields as parameters, so bizNo is the seventh, at index 6.
        assertEquals("bizNo>bizNoR", params(rules[0]).get(6));
    }

    @Test
    void theRuleFormRejectsACommonNameAndRebuildsReceiptNumbersFromTheSavedRule() {
        DynamicObject bank = save("aqap_bank", "number", "MR2_BANK", "name", "Rule bank");
        DynamicObject acnt = save("aqap_bank_acnt", "number", "MR2001", "group", bank);
        // custom_fields holds rcptNo, which the rule's voucherNo field maps to.
        DynamicObject receipt = save("receipt_detail", "acc_no", acnt, "bank_version", bank, "custom_id", "100000",
                "trans_date", Date.valueOf("2024-05-10"), "opp_acc_no", "7788", "amount", "12.5", "cd_flag", "C",
                "serial_no", "S1", "custom_fields", "{\"rcptNo\":\"V001\"}");
        FormView view = session.open("receipt_match_rule", Map.of());
        // Updating before a bank is chosen gives a tip asking for the bank version.
        view.itemClick("tbmain", "update");
        view.setValueText("bank_list", "MR2_BANK", -1);
        view.itemClick("tbmain", "tb_new");
        // accNo repeats a template field, so the save is refused and no rule is stored.
        view.setValueText("define_param", "accNo", 6);
        view.setValueText("receipt_param", "a", 6);
        view.setValueText("detail_param", "b", 6);
        view.itemClick("tbmain", "bar_save");
        assertNull(rule("MR2_BANK"));
        // Row 6 becomes voucherNo mapped to rcptNo, so the save stores seven parameters.
        view.setValueText("define_param", "voucherNo", 6);
        view.setValueText("receipt_param", "rcptNo", 6);
        view.itemClick("tbmain", "bar_save");
        assertEquals(7, params(rule("MR2_BANK")).size());
        view.itemClick("tbmain", "update");
        assertEquals(List.of("tip: 请选择银行版本。", "error: 更新失败，匹配字段accNo重复。", "success: 保存成功。",
                "success: 更新成功。"), session.takeShown().subList(1, 5));
        // The rule's fields joined by '_': account MR2001, opposite 7788, date 20240510, amount
        // 12.5 written as 12.50, flag C, serial S1, and V001 read from custom_fields.rcptNo.
        assertEquals("MR2001_7788_20240510_12.50_C_S1_V001",
                BusinessDataServiceHelper.loadSingle(receipt.get("id"), "receipt_detail").getString("receipt_no"));
    }
}
