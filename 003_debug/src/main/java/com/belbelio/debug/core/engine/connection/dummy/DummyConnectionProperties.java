package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.connection.dummy.runnable.DummyTargetRunControl;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;

import java.util.List;

/**
 * Dummy Connection specific properties.
 * 
 */
public class DummyConnectionProperties extends ConnectionProperties {
	
	/** The memory size allocated by the dummy connection. */
	public static final PropertyKey<Long> MEMORY_SIZE = new PropertyKey<Long>("memorySize");
	/** The memory regions allocated by the dummy connection. */
	public static final PropertyKey<List<IAddressRange>> REGIONS = new PropertyKey<List<IAddressRange>>("allocated_memory_regions");
	/** A reference to where reads and writes go. */
	public static final PropertyKey<ITargetMemoryAccess> MEM_ACCESS = new PropertyKey<ITargetMemoryAccess>("DUMMY_MEMORY_ACCESS");
	/** The Dummy Connection run control. */
	public static final PropertyKey<DummyTargetRunControl> RUN_CONTROL = new PropertyKey<DummyTargetRunControl>("DUMMY_RUN_CONTROL");

	/** A key to store errors so they can be received later. This can allow problems that occur during shutdown to be detected. */
	public static final PropertyKey<DebugException> ERROR_ON_DISCONNECT = new PropertyKey<DebugException>("error_on_disconnect");
}
