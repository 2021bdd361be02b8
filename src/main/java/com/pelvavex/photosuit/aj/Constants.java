/*
 * Request code used when asking for storage permissions.
 */
package com.pelvavex.photosuit.aj;

public class Constants {
	public static final int READ_WRITE_REQUEST = 101;
}
