package kd.ebg.receipt.formplugin.pojo.bizinfo;

/**
 * 调度任务描述
 */
public class EBJobBean {
}
