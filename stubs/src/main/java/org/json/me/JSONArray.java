/*
 * Stand-in: the J2ME JSON library (org.json.me), handing on to Maven Central's org.json.
 */
package org.json.me;

/**
 * Only the no-argument constructor; org.json.me's text-parsing constructors are absent.
 */
public class JSONArray extends org.json.JSONArray {
}
