/*
 * Builds a tree of banks beside a list and narrows the list to the focused bank. The tree has one
 * root labeled all, plus a child for each bank from the shared bank loader. When the list asks for
 * filters, the focused node's id is read back and, unless it is the root, added as a group filter.
 */
package kd.ebg.receipt.formplugin.plugin.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 左侧为已实现且启用的银行版本树、右侧为按所选银行过滤的列表；树节点标识为银行（aqap_bank）的ID
 */
public class EbgAddBankListPlugin extends AbstractTreeListPlugin {

    private static final String KEY_TREEVIEW = "treeview";
    /**
     * This id also serves as the no-filter marker in setFilter, so it has to differ from every
     * bank id.
     */
    private static final String ROOT_ID = "0";

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        TreeNode root = new TreeNode("", ROOT_ID,
            ResManager.loadKDString("全部", "EbgAddBankListPlugin_0", "ebg-receipt-formplugin", new Object[0]));
        DynamicObject[] banks = EbgBankVersionFilterContainerPlugin.loadImplBanks();
        List<TreeNode> children = new ArrayList<>(banks.length);
        for (DynamicObject bank : banks) {
            children.add(new TreeNode(ROOT_ID, bank.getString("id"), bank.getString("name")));
        }
        root.setChildren(children);
        treeView.addNode(root);
        treeView.expand(ROOT_ID);
        // Focusing the root means the first list load gets no bank filter.
        treeView.focusNode(root);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // A missing focus state is treated like the root and adds no filter.
        Object nodeId = focusNode == null ? null : focusNode.get("id");
        if (nodeId != null && !ROOT_ID.equals(nodeId)) {
            // The node id is a bank id string parsed to Long; a non-numeric id would throw
            // NumberFormatException.
            event.getQFilters().add(new QFilter("group", "=", Long.valueOf(nodeId.toString())));
        }
    }
}
