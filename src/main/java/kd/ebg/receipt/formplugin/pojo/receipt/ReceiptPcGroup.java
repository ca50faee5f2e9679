/*
 * Like ReceiptNumGroup but for percentage series: caption, colour and the column holding the rate.
 */
package kd.ebg.receipt.formplugin.pojo.receipt;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 首页“完整率(%)”柱状图的一个系列
 */
public class ReceiptPcGroup {
    public String groupName;
    public String color;
    /** download_pc：回单数/明细数；match_pc：匹配数/回单数；upload_pc：上传数/回单数 */
    public String fieldName;

    public ReceiptPcGroup(String groupName, String color, String fieldName) {
        this.groupName = groupName;
        this.color = color;
        this.fieldName = fieldName;
    }

    public static List<ReceiptPcGroup> getDefaultGroups() {
        // Three series in fixed order, with captions localized anew on each call; the list from
        // Arrays.asList cannot grow or shrink.
        return Arrays.asList(
                new ReceiptPcGroup(ResManager.loadKDString("下载完整率", "ReceiptPcGroup_0", "ebg-receipt-formplugin"), "#40C5A8", "download_pc"),
                new ReceiptPcGroup(ResManager.loadKDString("匹配率", "ReceiptPcGroup_1", "ebg-receipt-formplugin"), "#FDC349", "match_pc"),
                new ReceiptPcGroup(ResManager.loadKDString("上传率", "ReceiptPcGroup_2", "ebg-receipt-formplugin"), "#F46D6D", "upload_pc"));
    }
}
