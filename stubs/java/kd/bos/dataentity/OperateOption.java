// Stand-in for the Cosmic platform's operation options (kd.bos.dataentity.OperateOption): carries nothing.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
