/*
 * Named, described test that picks which execution contexts are returned.
 */
package com.belbelio.debug.core.interfaces.target.operatingsystem;

public interface IExecutionContextFilter {
	public String getName();
	public String getDescription();
	public boolean returnContext(IExecutionContext context);
}
