/*
 * Pairs an id and a display name with an ordered list of configuration items.
 */
package kd.ebg.receipt.formplugin.pojo.bizinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组配置项：银行版本的业务配置或全局配置
 */
public class PropertyConfigInfo {
    private String propertyConfigID;
    private String propertyName;
    /**
     * Starts empty and is returned live, so items can be appended without calling the setter; the
     * setter may replace it with null.
     */
    private List<PropertyConfigItemInfo> configItems = new ArrayList<>(16);

    public String getPropertyConfigID() {
        return propertyConfigID;
    }

    public void setPropertyConfigID(String propertyConfigID) {
        this.propertyConfigID = propertyConfigID;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public List<PropertyConfigItemInfo> getConfigItems() {
        return configItems;
    }

    public void setConfigItems(List<PropertyConfigItemInfo> configItems) {
        this.configItems = configItems;
    }
}
