/*
 * Pairs a praised flag with a timestamp, both public; PraiseRequest adds a PraiseWhere to the same
 * two.
 */
package com.privaria.community.event;

/**
 * 点赞信息汇总
 */

public class PraiseState
{
	public boolean praised;
	public long timestamp;
	
	public PraiseState(boolean praised, long timestamp)
    {
	    super();
	    this.praised = praised;
	    this.timestamp = timestamp;
    }
	
	
}
