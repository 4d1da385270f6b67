/*
 * A unit of work that execute starts and cancel stops.
 */
package com.privaria.common.util;

public interface WorkReq {
	
	public void execute();
	
	public void cancel();
}
