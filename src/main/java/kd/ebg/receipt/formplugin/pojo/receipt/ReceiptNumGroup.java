/*
 * Describes one chart series by caption, colour and the result column it reads; getDefaultGroups
 * supplies the four standard series.
 */
package kd.ebg.receipt.formplugin.pojo.receipt;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 首页“数量”柱状图的一个系列
 */
public class ReceiptNumGroup {
    public String groupName;
    public String color;
    /** 查询结果中的字段别名 */
    public String fieldName;

    public ReceiptNumGroup(String groupName, String color, String fieldName) {
        this.groupName = groupName;
        this.color = color;
        this.fieldName = fieldName;
    }

    public static List<ReceiptNumGroup> getDefaultGroups() {
        // Captions are localized on each call. Arrays.asList gives a fixed-size list, so callers
        // cannot add or remove series, and the order is detail, receipt, match, then upload
        // counts.
        return Arrays.asList(
                new ReceiptNumGroup(ResManager.loadKDString("交易明细数", "ReceiptNumGroup_0", "ebg-receipt-formplugin"), "#5582F3", "detail_num"),
                new ReceiptNumGroup(ResManager.loadKDString("回单数", "ReceiptNumGroup_1", "ebg-receipt-formplugin"), "#40C5A8", "receipt_num"),
                new ReceiptNumGroup(ResManager.loadKDString("匹配数", "ReceiptNumGroup_2", "ebg-receipt-formplugin"), "#FDC349", "match_num"),
                new ReceiptNumGroup(ResManager.loadKDString("上传数", "ReceiptNumGroup_3", "ebg-receipt-formplugin"), "#F46D6D", "upload_num"));
    }
}
