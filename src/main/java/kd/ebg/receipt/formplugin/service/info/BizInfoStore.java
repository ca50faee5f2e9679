/*
 * One method returns the framework information as text, and each implementation decides where that
 * text is read from.
 */
package kd.ebg.receipt.formplugin.service.info;

/**
 * 框架信息（ServiceInfo JSON）的来源
 */
public interface BizInfoStore {

    String get();
}
