/*
 * Carries a single int index in a public, mutable field.
 */
package com.privaria.community.event;

/**
 * 索引类
 */
public class IndexHolder
{
	public int index;
	
	public IndexHolder(int index)
    {
	    super();
	    this.index = index;
    }
	
}
