// Stand-in for the Cosmic platform's closed callback event (kd.bos.form.events.ClosedCallBackEvent).
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final Object returnData;

    public ClosedCallBackEvent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
