/*
 * Computes percentages from counts and writes both the counts and the rates into a result row.
 */
package kd.ebg.receipt.formplugin.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 回单统计：完整率、匹配率、上传率
 */
public class ReceiptStatisticsUtil {

    /**
     * numerator / denominator 的百分比，保留两位小数；分母为0时为0
     */
    public static Number getPcResult(int numerator, int denominator) {
        if (denominator == 0) {
            return BigDecimal.ZERO;
        }
        // Multiplying by 100L avoids int overflow; 3 of 7 gives 300/7 = 42.857..., rounded half-up
        // to 42.86.
        return BigDecimal.valueOf(numerator * 100L).divide(BigDecimal.valueOf(denominator), 2, RoundingMode.HALF_UP);
    }

    public static void buildStatisticsResult(int receiptNum, int detailNum, int matchNum, int uploadNum, DynamicObject row) {
        row.set("receipt_num", receiptNum);
        row.set("detail_num", detailNum);
        row.set("match_num", matchNum);
        row.set("upload_num", uploadNum);
        // Completeness divides by the detail count, while the match and upload rates divide by the
        // receipt count; 8 receipts over 10 details give 80.00.
        row.set("complete_pc", getPcResult(receiptNum, detailNum));
        row.set("match_pc", getPcResult(matchNum, receiptNum));
        row.set("upload_pc", getPcResult(uploadNum, receiptNum));
    }

    public static void buildStatisticsResult(DynamicObjectCollection sums, DynamicObject row) {
        // Only the first row of sums is read; null or empty sums write zeros for every count and
        // rate.
        DynamicObject sum = sums == null || sums.isEmpty() ? null : sums.get(0);
        if (sum == null) {
            buildStatisticsResult(0, 0, 0, 0, row);
            return;
        }
        buildStatisticsResult(sum.getInt("receipt_num"), sum.getInt("detail_num"), sum.getInt("match_num"),
                sum.getInt("upload_num"), row);
    }
}
