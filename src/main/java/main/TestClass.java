/*
 * Declares TestClass with one static read_file method whose body does nothing.
 */
package main;

public class TestClass {
	
	public static void read_file(boolean s) {
	}
}
