/*
 * Accumulates the attributes of one register through setters, then builds a Register,
 * SpecialFunctionRegister or VirtualRegister from them in createRegister. A single shared instance
 * is handed out by getInstance, and its fields keep their values across createRegister calls, so
 * reset must be called to start again from the defaults. Adding a device register reference
 * switches the register type to VIRT regardless of what was set before.
 */
package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.DisplayFormat;
import com.belbelio.debug.configdatabase.interfaces.IDeviceRegisterReference;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.internal.BitRange;
import com.belbelio.debug.configdatabase.internal.DeviceRegisterReference;
import com.belbelio.debug.configdatabase.internal.Register;
import com.belbelio.debug.configdatabase.internal.SpecialFunctionRegister;
import com.belbelio.debug.configdatabase.internal.VirtualRegister;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builder and holder of register values.
 * 
 */
public class RegisterFactory
{
    // Singleton instance.
    private static RegisterFactory instance;

    // Identifies which type of register to build.
    enum RegType
    {
        CORE, SFR, VIRT
    }

    /**
     * Must be set, directly or through addDeviceRegister, before createRegister; switching on a
     * null type throws NullPointerException.
     */
    private RegType type = null;
    private String canonicalName = null;
    /**
     * Values used when a setter is not called: size -1, unspecified access and hexadecimal
     * display.
     */
    private int registerSize = -1;
    private AccessType accessType = AccessType.UNSPECIFIED;
    private String displayName = null;
    private String description = null;
    private List<IRegisterField> fields = null;

    private List<IDeviceRegisterReference> deviceRegisters = null; // A virtual register may reference one or more device
                                                                  // registers.
    private long offsetAddress = 0;
    /**
     * Applied to the built register only when non-null, unlike fields, which is passed on even
     * when null.
     */
    private Map<String, String> deviceNames = null;

    private DisplayFormat preferredDisplayFormat = DisplayFormat.HEX;

    private RegisterFactory()
    { // nothing to do.
    }

    static RegisterFactory getInstance()
    {
        if (instance == null)
        {
            instance = new RegisterFactory();
        }
        return instance;
    }

    static void reset()
    {
        // Drops the shared instance rather than clearing its fields, so the next getInstance
        // builds a fresh factory with default values.
        instance = null;
    }

    void setRegisterType(RegType regType)
    {
        type = regType;
    }

    void setCanonicalName(String name)
    {
        this.canonicalName = name;
    }

    void setRegisterSizeInBytes(int size)
    {
        this.registerSize = size;
    }

    void setAccessType(AccessType type)
    {
        this.accessType = type;
    }

    void setDisplayName(String name)
    {
        this.displayName = name;
    }

    void setDescription(String desc)
    {
        this.description = desc;
    }

    void setFields(List<IRegisterField> registerFields)
    {
        this.fields = registerFields;
    }

    void setOffsetAddress(long offset)
    {
        this.offsetAddress = offset;
    }

    void setDeviceNames(Map<String, String> devNames)
    {
        this.deviceNames = devNames;
    }

    /**
     * highBit comes before lowBit here, but BitRange takes lowBit first, so addDeviceRegister("R",
     * 7, 0, 8) stores BitRange(0, 7) with shift 8. References build up in call order until reset.
     */
    void addDeviceRegister(String name, int highBit, int lowBit, int bitShift)
    {
        if (deviceRegisters == null)
        {
            deviceRegisters = new ArrayList<IDeviceRegisterReference>(1);
        }
        // As soon as we have a device register reference, the register group should be a Virtual Register.
        type = RegType.VIRT;
        deviceRegisters.add(new DeviceRegisterReference(name, new BitRange(lowBit, highBit), bitShift));
    }

    IRegister createRegister() throws AddressFormatException
    {
        IRegister register = null;
        // Each branch builds one register type; the code after the switch casts the result to
        // Register, so every class built here must be usable as a Register.
        switch (type)
        {
            case CORE:
                register = new Register(canonicalName, registerSize, accessType);
                break;
            case SFR:
                // offsetAddress is used only in the SFR case.
                register = new SpecialFunctionRegister(canonicalName, registerSize, offsetAddress, accessType);
                break;
            case VIRT:
                // displayName and description go to the VirtualRegister constructor and are set
                // again after the switch, as for the other types.
                register =
                        new VirtualRegister(canonicalName, displayName, description, registerSize, accessType,
                                deviceRegisters);
                break;
            default:
                return null; // Should be unreachable.
        }

        ((Register) register).setDisplayName(displayName);
        ((Register) register).setDescription(description);
        ((Register) register).setFields(fields);

        if (deviceNames != null)
        {
            ((Register) register).setDeviceNames(deviceNames);
        }

        ((Register) register).setPreferredDisplayFormat(preferredDisplayFormat);
        return register;
    }

    public void setDisplayFormat(DisplayFormat preferredFormat)
    {
        // Stored here and applied at the end of createRegister for every register type.
        this.preferredDisplayFormat   = preferredFormat;
        
    }

}
