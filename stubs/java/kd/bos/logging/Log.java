// Stand-in for the Cosmic platform's log (kd.bos.logging.Log).
package kd.bos.logging;

/**
 * No methods here, unlike the platform's Log, which has info, warn and error.
 */
public interface Log {
}
