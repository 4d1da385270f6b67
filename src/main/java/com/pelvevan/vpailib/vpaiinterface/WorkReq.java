/*
 * Declares a unit of work with two no-argument operations, execute and cancel.
 */
package com.pelvevan.vpailib.vpaiinterface;

public interface WorkReq{
	public abstract void cancel();
	public abstract void execute();
}
