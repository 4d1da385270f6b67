/*
 * A predicate that decides whether a given WorkReq meets its condition.
 */
package com.privaria.common.util;

public interface Match4Req {
	
	public boolean matchs(WorkReq wr);
	
}
