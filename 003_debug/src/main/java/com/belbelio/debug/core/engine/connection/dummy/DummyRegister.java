/*
 * Keeps register values in memory, one byte array per execution context, so a test can read back
 * what it wrote without a target. Reads go through getData, which returns a fresh zero-filled
 * array of size/8 bytes for a context that was never written. Writes go through writeData or
 * setValueAsLong. Every read and write first calls checkNotRunning, which defers to the connection
 * only when it is a DummyConnection. Fields are added one at a time with addField, and the field
 * list stays null until the first one is added.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.AbstractRegister;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DummyRegister extends AbstractRegister {

	private final RegisterProperties properties = new RegisterProperties();
	/**
	 * Keyed by execution context. A null context is a valid HashMap key and gets its own slot, and
	 * contexts that were never written are not stored.
	 */
	private Map<IExecutionContext, byte[]> data;
	private final IRegisterName name;
	private final int size;
	private List<IRegisterField> fields;

	private IConnection connection;

	/**
	 * The chained constructors default the size to 32 bits and wrap String names in
	 * BaseRegisterName.
	 */
	public DummyRegister(IConnection connection, String name) throws PropertyException, DebugException {
		this(connection, name, 32);
	}

	public DummyRegister(IConnection connection, String name, int size)
			throws PropertyException, DebugException {
		this(connection, new BaseRegisterName(name), size);
	}

	public DummyRegister(IConnection connection, IRegisterName name) throws PropertyException, DebugException {
		this(connection, name, 32);
	}

	public DummyRegister(IConnection connection, IRegisterName name, int size)
			throws PropertyException, DebugException {
		this.connection = connection;
		this.name = name;
		// Size is in bits and value arrays hold size/8 bytes, so a size that is not a multiple of
		// 8 loses its remainder; for example, 12 bits gives 1 byte.
		this.size = size;

		data = new HashMap<IExecutionContext, byte[]>(1);
	}

	public DummyRegister(IConnection connection) throws DebugException {
		this(connection, new BaseRegisterName("Dummy"), 32); //$NON-NLS-1$
	}

	@Override
	public IRegisterName getName() {
		return name;
	}

	@Override
	public RegisterProperties getProperties() throws DebugException, RegisterException {
		return properties;
	}

	@Override
	public int getSize() throws RegisterNotFoundException {
		return size;
	}

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException {
		checkNotRunning();
		byte[] value = getData(execContext);
		// Returns a copy, so callers cannot change the stored bytes through the returned array.
		return Arrays.copyOf(value, value.length);
	}

	private byte[] getData(IExecutionContext execContext) {
		// The default array is not stored, so an unwritten context reads as zeros on every call
		// without growing the map.
		return this.data.containsKey(execContext) ? this.data.get(execContext) : new byte[this.size / 8];
	}

	private void writeData(IExecutionContext execContext, byte[] value) {
		this.data.put(execContext, value);
	}

	@Override
	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException {
		checkNotRunning();
		// The array from getData is passed in directly, without a copy.
		return ByteManipulator.longFromBytes(getData(execContext));
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException {
		checkNotRunning();
		// Copies the input, so later changes to the caller's array do not alter the stored value.
		// The length is not checked against size.
		writeData(execContext, Arrays.copyOf(value, value.length));
	}

	@Override
	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException {
		checkNotRunning();
		// Fills the array most significant byte first, and bits above size are dropped; for size
		// 32 and 0x12345678 the bytes are 12 34 56 78. For size 128 the upper eight bytes take the
		// sign because >>= is an arithmetic shift: -1 gives sixteen 0xFF bytes, and 1 gives
		// fifteen zero bytes then 01.
		byte[] newValue = new byte[this.size / 8];
		for (int i = 0; i < newValue.length; i++) {
			newValue[newValue.length - i - 1] = (byte) value;
			value >>= 8;
		}
		this.data.put(execContext, newValue);
	}

	@Override
	public void clearCachedValue(IExecutionContext execContext) {
		// Nothing to do
	}

	@Override
	public List<IRegisterField> getFields() {
		// Null until addField is first called, and after that the live list is returned.
		return fields;
	}

	public void addField(IRegisterField dummyRegisterField) {
		if (fields == null) {
			fields = new ArrayList<IRegisterField>();
		}
		fields.add(dummyRegisterField);
	}

	@Override
	public String toString() {
		return name.toString();
	}

	@Override
	public String registerLocation() throws DebugException {
		return name.getCanonicalName();
	}

	@Override
	public IAddress registerAddress() throws DebugException {
		return null;
	}

	private void checkNotRunning() throws ExecutionException {
		// Only a DummyConnection is asked to check. Any other connection, or null, skips the
		// check.
		if (connection != null && connection instanceof DummyConnection) {
			((DummyConnection) connection).checkNotRunning();
		}
	}
}
