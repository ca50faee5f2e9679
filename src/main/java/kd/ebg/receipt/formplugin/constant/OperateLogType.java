/*
 * Gives each operation-log action (save, add, delete) a string id from "0" to "2" and a display
 * name. getCnName resolves that name through its bridge on each call.
 */
package kd.ebg.receipt.formplugin.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public enum OperateLogType {
    SAVE("0", new MultiLangEnumBridge("保存", "OperateLogType_0", "ebg-receipt-formplugin")),
    ADD("1", new MultiLangEnumBridge("新增", "OperateLogType_1", "ebg-receipt-formplugin")),
    DELETE("2", new MultiLangEnumBridge("删除", "OperateLogType_2", "ebg-receipt-formplugin"));

    private String id;
    private MultiLangEnumBridge cnName;

    OperateLogType(String id, MultiLangEnumBridge cnName) {

        this.id = id;
        this.cnName = cnName;
    }

    /**
     * The id is a string, not the ordinal. Reordering constants keeps ids, but editing the strings
     * changes them.
     */
    public String getId() {
        return id;
    }

    public String getCnName() {
        return cnName.loadKDString();
    }
}
