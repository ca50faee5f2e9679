// Stand-in for the Cosmic platform's combo field metadata (kd.bos.metadata.entity.commonfield.ComboField).
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field {
    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }
}
