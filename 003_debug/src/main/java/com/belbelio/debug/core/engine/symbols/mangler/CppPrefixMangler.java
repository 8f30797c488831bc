/*
 * Builds a regular expression that matches the start of Itanium C++ ABI mangled names for a scoped
 * name. It handles plain names, constructors and destructors. For example, ["Foo","Foo"] gives
 * ^_ZN[KV]*3\QFoo\E(3\QFoo\E|C(1|2|3))E.* and ["Foo","~Foo"] ends with D(0|1|2)E.*.
 */
package com.belbelio.debug.core.engine.symbols.mangler;

import java.util.List;
import java.util.regex.Pattern;

public class CppPrefixMangler
{
    public CppPrefixMangler()
    {
    }

    public Pattern getMangledPrefix( List<String> components )
    {
    	StringBuilder b = new StringBuilder();
    	
    	b.append( "^_Z" );
    	
    	if (components.size() > 1)
    	{
    		b.append("N");
    	}
    	
    	b.append("[KV]*");
    	
    	for (int i=0; i< components.size(); ++i)
    	{
    		String c = components.get(i);
    		if (i == components.size()-1)
    		{
    			// if we have a constructor/destructor:
    			if (i > 0)
    			{
    				String previous = components.get(i-1);
    				if (previous.equals(c))
    				{
    					// it's a constructor
    					b.append("(");
    					b.append(c.length());
    					b.append(Pattern.quote(c));
    					b.append("|");
    					b.append("C(1|2|3)");
    					b.append(")");
    					continue;
    				}
    				else
    				if (c.equals("~" + previous))
    				{
    					// it's a destructor
    					
    					b.append("D(0|1|2)");
    					continue;
    				}
    			}
    			// Optional L allows for a local-linkage prefix, but only on the last component and
    			// not on constructors or destructors.
    			b.append("L?");
    		}
    		// Each part is written as its length followed by the quoted text, for example "ns"
    		// becomes 2\Qns\E.
    		b.append(c.length());
    		b.append(Pattern.quote(c));
    	}
    	
    	if (components.size() > 1)
		{
			b.append("E");
		}
    	
		b.append(".*");
		
		return Pattern.compile(b.toString());
    }

	

}
