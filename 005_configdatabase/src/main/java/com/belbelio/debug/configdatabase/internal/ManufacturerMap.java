package com.belbelio.debug.configdatabase.internal;

import java.util.HashMap;
import java.util.Map;

/***
 * Map that also resolves keys registered as aliases of other keys
 */

public class ManufacturerMap<K,V> extends HashMap<K,V> 
{
	@Override
	public boolean containsKey(Object key)
    {
       boolean result = super.containsKey(key);
       if (false==result && aliasList.containsKey(key)) result= true;

       return result;
    }

    @Override
    public V get(Object key)
    {
    	// The alias is checked before the real key, so an alias shadows a real key with the same
    	// value. Only containsKey and get consult aliases.
    	if (aliasList.containsKey(key))
		{
    		// multiple keys map to the one manufacturer
			return super.get(aliasList.get(key));
		}
		else
		{
			return super.get(key);
		}
	}  
	
    void addAlias(K key, K alias)
    {
       // A key aliased to itself is ignored. Adding the same alias again redirects it to the new
       // key.
       if (!alias.equals(key)) aliasList.put(alias, key);
    }
	
    private Map<K,K> aliasList = new HashMap<K,K>();
}
