// Stand-in for the Cosmic platform's new-data event (kd.bos.entity.datamodel.events.BizDataEventArgs).
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
