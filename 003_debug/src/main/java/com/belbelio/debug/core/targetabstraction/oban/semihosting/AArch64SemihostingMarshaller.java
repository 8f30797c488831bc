package com.belbelio.debug.core.targetabstraction.oban.semihosting;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingMarshaller;

/**
 * The 64-bit marshaller is almost identical to the AAPCS one, but uses different register names.
 */
public class AArch64SemihostingMarshaller extends SemihostingMarshaller implements ISemihostingMarshaller {

	/**
	 * Constructs a new ARM semihosting marshaller object.
	 * 
	 * @param connection
	 *            the connection interface.
	 * @param wordSize
	 *            the word size.
	 */
	protected AArch64SemihostingMarshaller(final IConnection connection, ITargetAbstraction targetAbstraction,
			final int wordSize) {
		// AAPCS
		super(connection, targetAbstraction, ObanRegisterNames.X0, ObanRegisterNames.X1, wordSize);
	}

}
