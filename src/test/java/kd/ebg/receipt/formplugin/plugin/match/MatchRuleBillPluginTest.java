/*
 * Opens receipt_match_rule through a Session before each test and checks the controls hidden on a
 * new bill. It then picks a freshly saved bank so the common template rows are loaded.
 * session.takeShown returns the messages shown since the last call, so each assertion sees only
 * the latest ones. The tests cover locked template rows, which rows can be deleted, and the
 * message for missing mapping fields on save.
 */
package kd.ebg.receipt.formplugin.plugin.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.save;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;

/** The match-rule form opened through the form runtime as the console does. */
class MatchRuleBillPluginTest {
    private final Session session = new Session();
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void openWithBank() {
        DynamicObject bank = save("aqap_bank", "number", "MR_BANK", "name", "Match rule bank");
        view = session.open("receipt_match_rule", Map.of());
        model = view.getModel();
        assertTrue(view.getHidden().containsAll(Set.of("bar_save", "tb_new", "tb_del", "trans_type")));
        assertEquals(List.of("form opened: receipt_match_rule ADDNEW {}"), session.takeShown());
        // The bank is set by id; -1 marks a header field rather than an entry row.
        view.setValueText("bank_list", bank.getString("id"), -1);
    }

    @Test
    void pickingABankShowsTheLockedCommonTemplate() {
        // The common template has six fields joined with '-', one per locked row.
        assertEquals("accNo-oppAccNo-transDate-Amount-cdFlag-serialNo", model.getValue("receipt_rule"));
        assertEquals(6, model.getEntryRowCount("match_tree_entity"));
        assertEquals("accNo", model.getValue("define_param", 0));
        EntryGrid grid = view.getControl("match_tree_entity");
        // All six template rows are locked, and bar_save is no longer hidden.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), grid.getLockedRows());
        assertFalse(view.getHidden().contains("bar_save"));
        assertEquals(List.of(), session.takeShown());
    }

    @Test
    void aCancelledDeleteKeepsTheRowAndAnAllowedOneRemovesIt() {
        // Row 0 is a locked template row, so deleting it is refused with an error and the count
        // stays 6.
        view.selectEntryRows(null, new int[]{0});
        view.itemClick("tbmain", "tb_del");
        assertEquals(6, model.getEntryRowCount("match_tree_entity"));
        assertTrue(session.takeShown().get(0).startsWith("error: "));

        // A new row is appended at index 6, after the six template rows.
        view.itemClick("tbmain", "tb_new");
        view.setValueText("define_param", "voucherNo", 6);
        assertEquals(7, model.getEntryRowCount("match_tree_entity"));
        view.selectEntryRows("match_tree_entity", new int[]{6});
        // A custom row can be deleted through deleteentry.
        assertTrue(view.doOperation("deleteentry"));
        assertEquals(6, model.getEntryRowCount("match_tree_entity"));
    }

    @Test
    void savingARowWithAClearedFieldShowsWhatIsMissing() {
        view.itemClick("tbmain", "tb_new");
        view.setValueText("define_param", "voucherNo", 6);
        view.setValueText("receipt_param", "rcptNo", 6);
        // Setting the text "null" clears receipt_param. detail_param was never set, so the save
        // reports both as empty for row 7, which is index 6 plus one.
        view.setValueText("receipt_param", "null", 6);
        view.itemClick("tbmain", "bar_save");
        assertEquals(List.of("error: 保存失败，回单映射字段为空。明细映射字段为空。行号：7\r\n。"), session.takeShown());
    }
}
