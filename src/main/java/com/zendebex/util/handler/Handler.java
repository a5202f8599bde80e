/*
 * Single-method contract for running a task from an action's context.
 */
package com.zendebex.util.handler;

import com.zendebex.util.ActionContext;

public interface Handler {

	public void action(ActionContext context, Object... parameters);
}
