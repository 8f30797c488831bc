/*
 * Address context that can report which execution context its addresses belong to.
 */
package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.addresses.IAddressContext;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IExecutionContextAddressContext extends IAddressContext {

    public IExecutionContext getExecutionContext() throws DebugException;
}
