package com.belbelio.debug.core.targetabstraction.oban.dummy;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.connection.dummy.DummyRegister;
import com.belbelio.debug.core.engine.connection.dummy.DummyTargetConnection;
import com.belbelio.debug.core.engine.registers.RegisterSetStateController;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.RegisterGroups;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.AliasRegister;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;
import java.util.List;

/**
 * A register provider for the dummy OBAN connections; provides dummy definitions of X0-X30 (with W0-W30 views sharing the same
 * storage), LR, XZR, WZR, PC, SP, PSTATE, SPSR, CPSR and SCR_EL3 in the core group, and V0-V30 in a VFP group.
 */
public class DummyV8RegisterProvider implements IRegisterProvider {
	private final IConnection connection;

	public DummyV8RegisterProvider(IConnection connection) {
		this.connection = connection;
	}

	@Override
	public IRegisterTable registerRegisters(IRegisterTable table) throws DebugException, RegisterException {
		// All registers go into one set under the shared dummy key, and every current execution
		// context is then pointed at that set.
		RegisterSetKey key = DummyTargetConnection.REGISTER_SET_KEY;

		IRegisterSet regSet = table.addRegisterSet(key);
		IRegisterGroup group = regSet.getRootRegisterGroup().createRegisterGroup(RegisterGroups.CORE.getName(), null);

		// i runs from 0 to 30, which gives X0-X30 and W0-W30.
		for (int i = 0; i < 31; ++i) {
			IRegisterName wordReg = ObanRegisterNames.fromString("W" + i);
			IRegisterName extendedReg = ObanRegisterNames.fromString("X" + i);

			// Each index gets a new 8-byte array. X spans all of it and W spans bytes 4..7, so a
			// write to W3 changes those bytes of X3 as well.
			byte[] backing = new byte[8];
			group.addRegister(new SharedBackingRegister(connection, extendedReg, backing)); // 64-bit X
			group.addRegister(new SharedBackingRegister(connection, wordReg, backing, 4, 4)); // 32-bit W
		}

		// This must come after the loop, because X30 can only be found once it has been added. LR
		// aliases that same register.
		IRegister x30 = group.findRegister(ObanRegisterNames.X30);
		group.addRegister(new AliasRegister(x30, ObanRegisterNames.LR)); //LR register

		// Zero registers always read as zero bytes and ignore writes.
		group.addRegister(new ZeroRegister(connection, ObanRegisterNames.XZR, 64)); //64-bit XZR
		group.addRegister(new ZeroRegister(connection, ObanRegisterNames.WZR, 32)); //32-bit WZR

		group.addRegister(new DummyRegister(connection, ObanRegisterNames.PC, 64)); //64-bit PC
		group.addRegister(new DummyRegister(connection, ObanRegisterNames.SP, 64)); //64-bit SP
		group.addRegister(new DummyRegister(connection, ObanRegisterNames.PSTATE, 32)); //32-bit PSTATE

		group.addRegister(new DummyRegister(connection, ObanRegisterNames.SPSR, 32)); //32-bit SPSR
		group.addRegister(new DummyRegister(connection, ObanRegisterNames.CPSR, 32)); //32-bit CPSR

		group.addRegister(new DummyRegister(connection, ObanRegisterNames.SCR_EL3, 32));

		//V0-V30 in a separate VFP group
		IRegisterGroup vfpGroup = regSet.getRootRegisterGroup().createRegisterGroup("VFP", null);
		for (int i = 0; i < 31; ++i) {
			IRegisterName vfpReg = ObanRegisterNames.fromString("V" + i);
			// Each V register has its own 8-byte array that nothing else shares, so it is 64 bits
			// wide.
			byte[] backing = new byte[8];
			vfpGroup.addRegister(new SharedBackingRegister(connection, vfpReg, backing));
		}

		// This runs after every register is added. Only the contexts listed at this point are
		// given the key.
		updateExecutionContextState(key);
		return table;
	}

	private void updateExecutionContextState(RegisterSetKey key) throws DebugException {
		// This cast requires the connection to also implement IConnectionPrivateImplementation.
		RegisterSetStateController controller = ((IConnectionPrivateImplementation) connection).getRegisterSetStateController();
		List<RegisterSetKey> keys = Arrays.asList(key);

		for (IExecutionContext context : connection.getExecutionContextSupport().listAllExecutionContexts()) {
			controller.setContextRegisterSetKeys(context, keys);
		}
	}

	/**
	 * Special case for a register which contains data that's shared with another register (aliased or otherwise). Everything goes
	 * via the shared backing array, and the offset specifies where in the backing array to find the contents of the register. This
	 * allows such objects to be readable, writable, and also consistently accessible through multiple register IDs.
	 */
	private static final class SharedBackingRegister extends DummyRegister implements IRegister {
		private final byte[] backing;
		private final int byteOffset;
		private final int byteEndOffset;

		public SharedBackingRegister(IConnection connection, IRegisterName name, byte[] backing, int byteOffset, int byteLength) throws DebugException {
			super(connection, name);

			this.backing = backing;
			this.byteOffset = byteOffset;
			// The end offset is exclusive. For example, offset 4 with length 4 covers bytes 4..7,
			// and byteEndOffset is 8.
			this.byteEndOffset = byteOffset + byteLength;

			//getValue() and setValue() access this range of the backing array, so it must fit inside it
			if ((byteOffset + byteLength) > backing.length) {
				throw new RuntimeException();
			}
		}

		public SharedBackingRegister(IConnection connection, IRegisterName name, byte[] backing) throws DebugException {
			this(connection, name, backing, 0, backing.length);
		}
		
		@Override
		public int getSize() throws RegisterNotFoundException {
			// The size is in bits. For W it is 8 * (8 - 4) = 32, and for X it is 64.
			return 8 * (byteEndOffset - byteOffset);
		}

		@Override
		public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException {
			return Arrays.copyOfRange(backing, byteOffset, byteEndOffset); // Copy so callers can't modify the backing array
		}

		@Override
		public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException {
			return ByteManipulator.longFromBytes(getValue(execContext));
		}

		@Override
		public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException {
			// Only the register's own bytes are copied, starting at value[0]. value must hold at
			// least getSize() / 8 bytes, and any bytes beyond that are ignored.
			for (int i = byteOffset, j = 0; i < byteEndOffset; ++i, ++j) {
				backing[i] = value[j];
			}
		}
	}

	private static final class ZeroRegister extends DummyRegister implements IRegister {
		private final int sizeInBits;

		public ZeroRegister(IConnection connection, IRegisterName name, int sizeInBits) throws DebugException {
			super(connection, name);
			this.sizeInBits = sizeInBits;
		}

		@Override
		public int getSize() throws RegisterNotFoundException {
			return sizeInBits;
		}

		@Override
		public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException {
			// A new array is returned on each call, so changing one result never affects a later
			// read.
			return new byte[sizeInBits / 8];
		}

		@Override
		public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException {
			return ByteManipulator.longFromBytes(new byte[sizeInBits / 8]);
		}

		@Override
		public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException {
			//do nothing
		}
	}
}
