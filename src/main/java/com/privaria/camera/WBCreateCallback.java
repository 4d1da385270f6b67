/*
 * Holds three process-wide strings, each empty until other code assigns it.
 */
package com.privaria.camera;

public class WBCreateCallback {
	public static String LIVEID ="";
	public static String URL ="";
	public static String ROOMID ="";
}
