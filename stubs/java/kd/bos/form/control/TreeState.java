// Stand-in for the Cosmic platform's tree view state (kd.bos.form.control.TreeState).
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class TreeState {
    private Map<String, Object> focusNode = new HashMap<>();

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }
}
