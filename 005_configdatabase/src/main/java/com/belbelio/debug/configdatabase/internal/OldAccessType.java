/*
 * Access type codes, looked up by spelled-out label or by constant name.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IAccessType;

public enum OldAccessType implements IAccessType {

    RW,
    RO,
    RMW,
    WO;

    public static OldAccessType lookup(String name)
    {
        if (name.equals("Read Only")) { //$NON-NLS-1$
            return RO;
        } else if (name.equals("Write Only")) { //$NON-NLS-1$
            return WO;
        } else if (name.equals("Read Write")) { //$NON-NLS-1$
            return RW;
        }
        // Anything else must be an exact constant name such as "RMW"; otherwise valueOf throws
        // IllegalArgumentException.
        return valueOf(name);
    }
    
    @Override
    public String getCode() {
        return toString();
    }

}
