/*
 * Stand-in: JSR-179 Location API (javax.microedition.location): proximity events, only as the type the
 * placeholder classes name.
 */
package javax.microedition.location;

/**
 * JSR-179's proximityEvent and monitoringStateChanged are absent here.
 */
public interface ProximityListener {
}
