/*
 * Stand-in: JSR-179 Location API (javax.microedition.location): a place's address, only as the type the
 * placeholder classes name.
 */
package javax.microedition.location;

/**
 * JSR-179's getField and setField are absent here.
 */
public class AddressInfo {
}
