// Stand-in for the Cosmic platform's form plug-in interface (kd.bos.form.plugin.IFormPlugin).
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);
}
