/*
 * Builds a dummy root connection with exactly one child, a new DummyObanTargetConnection, passed
 * to DummyRootConnection as a single-element list.
 */
package com.belbelio.debug.core.targetabstraction.oban.dummy;

import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.Collections;

public class DummyRootObanConnection extends DummyRootConnection {
	public DummyRootObanConnection() throws DebugException {
		super(Collections.singletonList(new DummyObanTargetConnection()));
	}
}
