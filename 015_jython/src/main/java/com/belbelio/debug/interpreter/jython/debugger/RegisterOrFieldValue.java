/*
 * A Value for a register or a field whose string form prefers a matching name from enumValues over
 * the plain Value text.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.util.ByteManipulator;

import java.util.Map;

import org.python.core.PyString;

public class RegisterOrFieldValue extends Value
{
	private Map<String, Integer> enumValues;

	RegisterOrFieldValue(byte[] value, int size, Map<String, Integer> enumValues)
	{
		super(value, size, false);

		this.enumValues = enumValues;
	}

	@Override
	public PyString __str__()
	{
		// Sizes above 32 are rejected before the bytes are read as an int. The first map entry
		// whose value equals that int supplies the name; with no map or no match, Value's own text
		// is returned.
		if (enumValues != null)
		{
			if (getSize() > 32)
				throw new RuntimeException("What appears to be a bit field of a register is longer that 32bits");

			Integer val = ByteManipulator.intFromBytes(getValue());
			
			for (Map.Entry<String, Integer> entry : enumValues.entrySet())
			{
				if (entry.getValue().equals(val))
				{
					return new PyString(entry.getKey());
				}
			}
		}
		
		return super.__str__();
	}
}
