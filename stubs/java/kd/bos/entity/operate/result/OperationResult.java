// Stand-in for the Cosmic platform's operation result (kd.bos.entity.operate.result.OperationResult).
package kd.bos.entity.operate.result;

public class OperationResult {
}
