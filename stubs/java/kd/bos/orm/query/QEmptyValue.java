// Stand-in for the Cosmic platform's "empty value" filter marker (kd.bos.orm.query.QEmptyValue).
package kd.bos.orm.query;

public class QEmptyValue {
}
