/*
 * Carries a praised flag, a timestamp and a PraiseWhere value (recommend, newest, detail or user
 * center), all in public, mutable fields.
 */
package com.privaria.community.event;

/**
 * 点赞信息
 */

public class PraiseRequest
{
    public enum PraiseWhere{
        PraiseWhere_Recommend,
        PraiseWhere_Newest,
        PraiseWhere_Detail,
        PraiseWhere_UserCenter
    }
	public boolean praised;
	public long timestamp;
	public PraiseWhere where;
	
	public PraiseRequest(boolean praised, long timestamp, PraiseWhere where)
    {
	    super();
	    this.praised = praised;
	    this.timestamp = timestamp;
	    this.where = where;
    }
	
	
}
