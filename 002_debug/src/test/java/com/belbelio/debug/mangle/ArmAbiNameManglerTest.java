/*
 * Checks that the shared mangler recognises and demangles Itanium-style C++ names, and that it
 * returns unmangled or undecodable names unchanged. It also checks that a result much longer than
 * its input is still returned in full.
 */
package com.belbelio.debug.mangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArmAbiNameManglerTest
{
	private final ArmAbiNameMangler mangler = ArmAbiNameMangler.getInstance();

	@Test
	public void unmanglesNames()
	{
		assertTrue(mangler.isMangled("_Z3fooi"));
		assertEquals("foo(int)", mangler.unmangle("_Z3fooi"));
		assertEquals("ns::Klass::method() const", mangler.unmangle("_ZNK2ns5Klass6methodEv"));
	}

	@Test
	public void keepsNamesWithNoDemangledForm()
	{
		assertFalse(mangler.isMangled("main"));
		// The prefix alone does not make a valid name, so the input comes back as it was.
		assertEquals("_Zbad", mangler.unmangle("_Zbad"));
	}

	@Test
	public void retriesWithTheSizeThatALongNameNeeds()
	{
		// f<int, ..., int>() with 30 ints demangles to more than 100 characters beyond its length
		StringBuilder ints = new StringBuilder();
		StringBuilder mangled = new StringBuilder("_Z1fI");
		for (int i = 0; i < 30; i++)
		{
			ints.append(i == 0 ? "int" : ", int");
			mangled.append('i');
		}
		// The mangled name is 5 + 30 + 3 = 38 characters, and the expected result is 7 + 148 + 3 =
		// 158.
		assertEquals("void f<" + ints + ">()", mangler.unmangle(mangled + "Evv"));
	}
}
