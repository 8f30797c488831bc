/*
 * A register that also carries references to device registers, held in the list given at
 * construction. The list is stored as passed, so addRegisterReference appends to that same list
 * object and the caller sees the change.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.IDeviceRegisterReference;
import com.belbelio.debug.configdatabase.interfaces.IVirtualRegister;

import java.util.List;

public class VirtualRegister
	extends
	    Register 
    implements
        IVirtualRegister
{
	/**
	 * Must be a modifiable list for addRegisterReference to succeed.
	 */
	List<IDeviceRegisterReference> m_registerReferences = null;
	
	/**
	 * 
	 * @param canonicalName
	 * @param displayName
	 * @param description
	 * @param sizeInBytes
	 * @param access
	 * @param registerReferences
	 */
	public VirtualRegister(
	        final String canonicalName,
	        final String displayName,
	        final String description,
	        final int sizeInBytes,
	        final AccessType access,
	        final List<IDeviceRegisterReference> registerReferences)
	{
		super(canonicalName, displayName, description, sizeInBytes, access);
		m_registerReferences = registerReferences;
	}

	
	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public Iterable<IDeviceRegisterReference> getRegisterReferences()
	{
		// Returns the stored list itself, so an iteration reflects later additions.
		return m_registerReferences;
	}


	public void addRegisterReference(IDeviceRegisterReference reference)
	{
		m_registerReferences.add(reference);
	}
}
