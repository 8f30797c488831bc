/*
 * Binds the generic SemihostingMarshaller to ARM by passing registers R0 and R1 and the value 4;
 * all behaviour is inherited.
 */
package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingMarshaller;

public class ARMSemihostingMarshaller extends SemihostingMarshaller implements ISemihostingMarshaller {

	public ARMSemihostingMarshaller(IConnection connection, ITargetAbstraction targetAbstraction) {
		super(connection, targetAbstraction, ARMRegisterNames.R0, ARMRegisterNames.R1, 4);
	}

}
