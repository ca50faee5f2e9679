package kd.ebg.receipt.common.utils;

/**
 * bean 查找，与 SpringContextUtil 共用一个容器
 */
public class BeanFactory {

    public static <T> T getBean(Class<T> type) {
        return SpringContextUtil.getBean(type);
    }
}
