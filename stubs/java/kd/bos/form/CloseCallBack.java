// Stand-in for the Cosmic platform's close callback (kd.bos.form.CloseCallBack).
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
