/*
 * Supplies memory parameters with no defaults and no per-device info while still reporting
 * support; getParameters wraps the caller's list in an object whose encode rule is always 0.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.IDeviceMemoryParameterInfo;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameters;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class BlankMemoryParameterInfo implements IMemoryParametersInfo {

	public IMemoryParameters getParameters( final List<IMemoryParameter> params ) {
		return new IMemoryParameters() {

			public Set<IMemoryParameter> getParameters() {
				// Each call builds a new set from the list's current contents, so duplicate
				// entries collapse according to their equals and hashCode.
				return new HashSet<IMemoryParameter>( params );
			}

			public int encodeRule() {
				return 0;
			}

		};
	}

	public List<IMemoryParameter> getDefaultParameters() {
		return Collections.emptyList();
	}

	public List<IDeviceMemoryParameterInfo> getMemoryParameterInfo() {
		return Collections.emptyList();
	}

	public boolean supportsMemoryParameters() {
		return true;
	}

}
