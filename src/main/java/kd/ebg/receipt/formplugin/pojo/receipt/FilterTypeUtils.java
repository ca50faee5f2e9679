/*
 * Turns an ORM query filter into a small integer code that says which kind of text condition it
 * holds: contains, not contains, equal, not equal, starts with, ends with, empty or not empty.
 * getFilterType reads the filter's comparison operator and its original value. For a like filter
 * it also reads the hint that records which side got a wildcard. Any filter it cannot place in one
 * of these kinds yields 0.
 */
package kd.ebg.receipt.formplugin.pojo.receipt;

import java.util.Objects;

import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public class FilterTypeUtils {

    /**
     * Codes 1 to 8 are the values getFilterType returns; 0 is used outside the enum for a filter
     * it cannot classify.
     */
    enum FilterTypeEnum {
        CONTAIN(1),

        UN_CONTAIN(2),

        EQUAL(3),

        UN_EQUAL(4),

        START_WITH(5),

        END_WITH(6),

        EMPTY(7),

        NOT_EMPTY(8);

        private int code;

        FilterTypeEnum(int code) {
            this.code = code;
        }
    }

    public int getFilterType(QFilter qFilter) {
        String cp = qFilter.getCP();
        if (qFilter.getOriginValue() != null) {
            if (qFilter.getOriginValue() instanceof String) {
                if(Objects.equals(cp, "like")) {
                    LikeHint hint = (LikeHint) qFilter.getQFilterHint();
                    if (hint != null) {
                        // The hint tells which side of the value got a percent sign: both sides
                        // means contains, right only means starts with, left only means ends with.
                        if (hint.isAppendLeftPercent() && hint.isAppendRightPercent()) {
                            return FilterTypeEnum.CONTAIN.code;
                        } else if (hint.isAppendRightPercent() && !hint.isAppendLeftPercent()) {
                            return FilterTypeEnum.START_WITH.code;
                        } else if (!hint.isAppendRightPercent() && hint.isAppendLeftPercent()) {
                            return FilterTypeEnum.END_WITH.code;

                        }
                    }
                }
                // A like filter with no hint, or with a hint that adds no percent sign, falls
                // through these operator checks and ends at 0.
                if(Objects.equals(cp, "not like")) {
                    return FilterTypeEnum.UN_CONTAIN.code;
                }

                if(Objects.equals(cp, "=")) {
                    return FilterTypeEnum.EQUAL.code;
                }

                if(Objects.equals(cp, "!=")) {
                    return FilterTypeEnum.UN_EQUAL.code;
                }
            }
            // A QEmptyValue origin value counts as an empty check whatever the operator is.
            if(qFilter.getOriginValue() instanceof QEmptyValue){
                return FilterTypeEnum.EMPTY.code;
            }

        } else {
            // With no origin value only the operator is not null is recognised; is null and every
            // other operator yield 0.
            if (Objects.equals(cp, "is not null")) {
                return FilterTypeEnum.NOT_EMPTY.code;
            }
        }
        return 0;
    }

}
