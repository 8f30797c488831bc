/*
 * Holds the parse state for a SAX-driven TCF board description parser: a stack of parser states
 * whose top receives each callback, a stack of string builders that collect element text, and
 * single slots for the peripheral, register, bit field and memory region being built. State
 * classes call create* to start an object, set* to fill it from attributes, and save* to attach it
 * to its parent. Registers go into the current peripheral, peripherals and groups into the root
 * "Peripherals" list, and regions into the memory map. Because each slot holds one object, calls
 * must follow the document's nesting, and a set* before its matching create* dereferences null.
 * Enumerations are built through the shared EnumerationFactory singleton and kept in enumMap by
 * ID, which every new bit field receives.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IMutableMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.internal.BitRange;
import com.belbelio.debug.configdatabase.internal.OldAccessType;
import com.belbelio.debug.configdatabase.internal.RegisterList;
import com.belbelio.debug.configdatabase.internal.coreparser.DisplayFormatFactory;
import com.belbelio.debug.configdatabase.internal.parser.IFieldEnum;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32NormalPhysical;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Physical;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32SecurePhysical;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.HexNumberHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The StateContext holds onto the parsing 'state' between SAX calls,
 * allowing us to keep handling incrementally and statelessly.
 */
public class StateContext
{
  private static Log m_log = LogFactory.getLog(StateContext.class);

  /**
   * The top state handles every SAX callback through getCurrentState; states push a child on
   * element start and pop themselves on element end.
   */
  private Stack<TCFParserState> states = new Stack<TCFParserState>();

  // These attributes are used as temporary storage while parsing.
  private RegisterList rl;
  private PeripheralRegister reg;
  private PeripheralRegisterList peripheralRegs;
  /**
   * A stack, so each text-bearing element gets its own builder; startNewString pushes one,
   * saveGuiName and saveRegisterFieldDefinition pop it, and saveDescription only peeks.
   */
  private Stack<StringBuilder> stringBuilderStack = new Stack<StringBuilder>();
  private PeripheralRegisterField registerField;
  private IMemoryMap memoryMap;
  private MemoryRegion memoryRegion;
  /**
   * Keyed by enumeration ID and shared by reference with every PeripheralRegisterField, so fields
   * can resolve their enumeration ID against it.
   */
  private Map<String, IFieldEnum> enumMap = new HashMap<String, IFieldEnum>();
  private boolean boardParsed;
  private int schemaVersion;
  private boolean tzEnabled;
  private TCFParserState.TrustzoneWorld tzWorld;
  private RegisterList peripheralGroup;
  /**
   * When null, addresses are built by getDefaultAddressFromString instead of by an address space.
   */
  IAddressSpace addressSpace;
  /**
   * Only read in createPeripheral, so a change affects peripherals created after it.
   */
  private boolean peripheralsAreReplaceable;

  public StateContext(IAddressSpace space)
  {
    // Starts from an empty MemoryMap; the protected constructor lets a caller pass an existing map
    // so parsed regions are added to it.
    this(new MemoryMap(), space);
  }

  protected StateContext(IMemoryMap memmap, IAddressSpace space)
  {
    setBoardParsed(false);
    // Root list that receives every saved peripheral and peripheral group.
    rl = new RegisterList("Peripherals", Messages.PERIPHERALS_GROUP_DESCRIPTION.getLocalisedValue());
    schemaVersion = 0;
    memoryMap = memmap;
    addressSpace = space;
  }

  /**
   * Define whether the peripherals defined within the local TCF parserImpl are
   * replaceable. Must be set before parsing begins.
   * 
   * @param replaceable
   */
  void setPeripheralsAreReplaceable(boolean replaceable)
  {
    this.peripheralsAreReplaceable = replaceable;
  }

  void pushState(TCFParserState state)
  {
    if (m_log.isDebugEnabled())
    {
      // With an empty stack there is no previous state, so the log shows "unknown".
      if (states.isEmpty())
        m_log.debug(Messages.INFO_TCF_PARSER_STATE_CHANGE.format("unknown", state));
      else
        m_log.debug(Messages.INFO_TCF_PARSER_STATE_CHANGE.format(states.peek(), state));
    }
    this.states.push(state);
  }

  TCFParserState popState()
  {
    // java.util.Stack throws EmptyStackException if nothing is on the stack; the logged transition
    // runs from the popped state to the new top.
    TCFParserState newState = this.states.pop();
    if (m_log.isDebugEnabled())
      m_log.debug(Messages.INFO_TCF_PARSER_STATE_CHANGE.format(newState, states.isEmpty() ? "unknown" : states.peek()));
    return newState;
  }

  public TCFParserState getCurrentState()
  {
    // Throws EmptyStackException on an empty stack; TCFHandler pushes an InitialState in its
    // constructor so the first callback has a state.
    return this.states.peek();
  }

  public IRegisterList getRegisterList()
  {
    return this.rl;
  }

  public Collection<IMemoryRegion> getMemoryRegions()
  {
    return memoryMap.getMemoryRegions();
  }

  void createRegister()
  {
    // The new register is tied to the memory map and the current peripheral, so createPeripheral
    // must already have run.
    reg = new PeripheralRegister(memoryMap, peripheralRegs);
  }

  void saveRegister()
  {
    // A register whose address is still null is discarded rather than added to the peripheral.
    if (null != reg.getAddress())
      peripheralRegs.addPeripheral(reg);
  }

  void createPeripheral()
  {
    peripheralRegs = new PeripheralRegisterList();
    peripheralRegs.setReplaceable(peripheralsAreReplaceable);
  }

  void savePeripheral()
  {
    // Skips the save when no peripheral has been created.
    if (peripheralRegs != null)
      rl.addRegisterList(peripheralRegs);
  }
  
  void startNewString()
  {
    stringBuilderStack.push(new StringBuilder());
  }
  
  void addCharsToString(char[] ch, int start, int length)
  {
    stringBuilderStack.peek().append(ch, start, length);
  }
    
  /**
   * This is assuming that the StringBuilder characters have
   * already been added.
   */
  void saveGuiName()
  {
    // Pops the builder, so each startNewString must be matched by exactly one pop; the text goes
    // to whichever object matches the current state's type, and is discarded if none matches.
    StringBuilder sb = stringBuilderStack.pop();
    if (this.getCurrentState() instanceof PeripheralState)
    {
      peripheralRegs.setGuiName(sb.toString());
    }
    else if (this.getCurrentState() instanceof RegisterState)
    {
      reg.setGuiName(sb.toString());
    }
    else if (this.getCurrentState() instanceof BitFieldState)
    {
      registerField.setGuiName(sb.toString());
    }
    else if (this.getCurrentState() instanceof MemoryState)
    {
      memoryRegion.setName(sb.toString());
    }
    else if (this.getCurrentState() instanceof EnumerationItemState)
    {
      // Enumeration items have no slot here; their text goes to the factory's enumeration in
      // progress.
      EnumerationFactory.getInstance().setEnumerationValueDescription(sb.toString());
    }
  }
  
  void setPeripheralID(String name)
  {
    peripheralRegs.setCanonicalName(name);
  }
  
  void saveDescription()
  {
    // Peeks rather than pops, so the builder stays on the stack after the description is stored.
    StringBuilder sb = stringBuilderStack.peek();
    if (this.getCurrentState() instanceof PeripheralState)
    {
      peripheralRegs.setDescription(sb.toString());
    }
    else if (this.getCurrentState() instanceof RegisterState)
    {
      reg.setDescription(sb.toString());
    }
    else if (this.getCurrentState() instanceof BitFieldState)
    {
      registerField.setDescription(sb.toString());
    }
    else if (this.getCurrentState() instanceof MemoryState)
    {
      memoryRegion.setDescription(sb.toString());
    }
  }

  void setRegisterID(String name)
  {
    reg.setCanonicalName(name);
  }

  void createRegisterField()
  {
    registerField = new PeripheralRegisterField(enumMap);
  }

  void saveRegisterField()
  {
    reg.addField(registerField);
  }

  void setRegisterFieldID(String id)
  {
    registerField.setCanonicalName(id);
  }
  
  void setUsingOldBitFieldFormat(int lowValue, int highValue)
  {
    registerField.addBitRange(new BitRange(lowValue, highValue));
  }

  void setRegisterSize(String value)
  {
    int size = 0;
    // A missing or empty size logs a warning and falls back to 4 bytes.
    if (null == value || value.isEmpty())
    {
      m_log.warn(Messages.UNSPECIFIED_REGISTER_SIZE.format(reg.getCanonicalName()));
      size = 4;
    }
    else if (value.startsWith("0x"))
    {
      // Only a lower-case "0x" prefix selects hex, so "0x10" gives 16; any other text, including
      // "0X10", goes to Integer.parseInt, which throws NumberFormatException on non-decimal input.
      size = Integer.parseInt(value.substring(2), 16);
    }
    else
    {
      size = Integer.parseInt(value);
    }
    reg.setSizeInBytes(size);
  }

  void setRegisterBaseAddress(String value)
  {
    reg.setBaseAddress(lookupBaseAddress(value));
  }

  private IAddress lookupBaseAddress(String value)
  {
    IAddress baseAddress = null;
    // The value is resolved in order: the current peripheral's own canonical name gives that
    // peripheral's base, then a memory region with that name gives its start address, and only
    // then is the value parsed as an address literal.
    if (peripheralRegs.getCanonicalName().equals(value))
    {
      baseAddress = peripheralRegs.getBaseAddress();
    }
    else
    {
      IMemoryRegion region = memoryMap.getMemoryRegion(value);
      if (region != null)
      {
        baseAddress = region.getStartAddress();
      }
    }
    
    if (baseAddress == null)
    {
      try
      {
        baseAddress = getAddressFromString(value);
      }
      catch (DebugException e)
      {
        // A failed parse only logs a warning, so null is returned and the register later fails the
        // address check in saveRegister.
        m_log.warn(Messages.BAD_SFR_BASE_ADDRESS.format(reg.getCanonicalName(), peripheralRegs.getCanonicalName(), value));
      }
    }
    return baseAddress;
  }

  /**
   * Populates the "reset value" attribute. This represents the default value the register is expected to have
   * after a reset. Parsed as hex value.
   * @param value Value to set as a String
   */
  void setRegisterResetValue(String value)
  {
    // A null attribute leaves the reset value unchanged; the text is parsed as hex.
    if (null != value)
      reg.setResetValue(HexNumberHelper.parseAddressToLong(value));
  }
  
  /**
   * Populates the "reset mask" attribute. This represents the mask of bits which have a known value after a reset. Parsed as hex value.
   * @param value Value to set as a String
   */    
  void setRegisterResetMask(String value)
  {
    if (null != value)
      reg.setResetMask(HexNumberHelper.parseAddressToLong(value));
  }

  IMemoryMap getMemoryMap()
  {
    return memoryMap;
  }
  
  void saveRegion()
  {
    // Sanity check: we should always be creating a new, fresh memory map (so then we can replace regions associated with the local parser)
    if (memoryMap instanceof IMutableMemoryMap)
    {
      // Regions are reconciled after every single add, so the map is consistent as each memory
      // element ends.
      IMutableMemoryMap mutableMemoryMap = (IMutableMemoryMap)memoryMap;
      mutableMemoryMap.addMemoryRegion(memoryRegion);
      mutableMemoryMap.reconcileMemoryRegions();
    }
    else
    {
      // A read-only map cannot take the region, so it is dropped with a warning.
      m_log.warn(Messages.ATTEMPT_TO_EXTEND_READ_ONLY_MEMORY_REGION.format(memoryRegion.getId()));
    }
  }
  
  void createRegion(String start, String length)
  {
    // Replaces the previous region; if the start address cannot be parsed the error is logged and
    // the region keeps neither offset nor length, because setLength comes after the failing call.
    memoryRegion = new MemoryRegion();
    IAddress startAddress;
    try
    {
      startAddress = getAddressFromString(start);
      memoryRegion.setOffset(startAddress);
      memoryRegion.setLength(HexNumberHelper.parseAddressToLong(length));
    }
    catch (DebugException e)
    {
      m_log.error(e);
    }
  }

  IAddress getAddressFromString(String addressString) throws DebugException
  {
    if (addressSpace == null)
    {
      return getDefaultAddressFromString(addressString);
    }
    else
    {
      // The preferred address space, when one was found, decides how the string is turned into an
      // address.
      return addressSpace.createAddress(addressString);      
    }
  }

  IAddress getDefaultAddressFromString(String addressString) throws AddressFormatException
  {
    // With TrustZone on, Secure and NonSecure pick world-specific address types while Current
    // falls back to a plain physical address; with it off the world is ignored.
    if (tzEnabled)
    {
      switch (tzWorld)
      {
        case Secure :
        {
          return new AddressARM32SecurePhysical(HexNumberHelper.parseAddressToLong(addressString));
        }
        case NonSecure :
        {
          return new AddressARM32NormalPhysical(HexNumberHelper.parseAddressToLong(addressString));
        }
        default :
          return new AddressARM32Physical(HexNumberHelper.parseAddressToLong(addressString));
      }
    }
    return new AddressARM32Physical(HexNumberHelper.parseAddressToLong(addressString));
  }
  
  void setMemoryRegionID(String value)
  {
    memoryRegion.setCanonicalName(value);
  }

  void setRegisterFieldEnum(String enumID)
  {
    registerField.setEnumerationID(enumID);
  }

  void createEnumeration(String id)
  {
    EnumerationFactory enumFact = EnumerationFactory.getInstance();
    // Resetting the singleton means only one enumeration can be under construction at a time.
    enumFact.reset();
    enumFact.setName(id);
  }
  
  void addEnumerationValue(String name, String value)
  {
    EnumerationFactory enumFact = EnumerationFactory.getInstance();
    enumFact.addValue(name, value);
  }

  public void setEnumerationValues(String values)
  {
    EnumerationFactory enumFact = EnumerationFactory.getInstance();
    enumFact.setValues(values);
  }

  public void saveEnumeration()
  {
    EnumerationFactory enumFact = EnumerationFactory.getInstance();
    // A later enumeration with the same ID replaces the earlier one in enumMap.
    this.enumMap.put(enumFact.getEnumeration().getID(), enumFact.getEnumeration());
  }

  public void setRegisterAccess(String value)
  {
    reg.setAccess(getAccessEnum(value));
  }

  public void setRegisterFieldAccess(String value)
  {
    registerField.setAccess(getAccessEnum(value));
  }

  private AccessType getAccessEnum(String input)
  {
    // Null or empty input gives UNSPECIFIED without logging.
    if ((null == input) || input.isEmpty())
      return AccessType.UNSPECIFIED;
    
    AccessType access = AccessType.UNSPECIFIED;
    try
    {
      // Attempt to parse the input as new-form access name (e.g. "WRITE_ONLY", "READ_MODIFY_WRITE")
      access = AccessType.valueOf(input);
    }
    catch (IllegalArgumentException e)
    {
      // Parsing the string as new-form access failed. Try interpreting as old-form access name (e.g. "RW", "RO")
      OldAccessType oldAccess = OldAccessType.lookup(input);
      switch (oldAccess)
      {
        case WO:
          access = AccessType.WRITE_ONLY;
          break;
        case RO:
          access = AccessType.READ_ONLY;
          break;
        case RW:
          access = AccessType.READ_WRITE;
          break;
        case RMW:
          access = AccessType.READ_MODIFY_WRITE;
          break;
        default:
          // Any other old-form value logs a warning and leaves the result UNSPECIFIED.
          m_log.warn(Messages.UNKNOWN_ACCESS_TYPE_IGNORED.format(input));
      }
    }
    return access;
  }

  void saveRegisterFieldDefinition()
  {
    // The bit-range text is consumed here; an empty string adds no ranges.
    StringBuilder sb = stringBuilderStack.pop();      
    String bitRangeString = sb.toString();
    if (!bitRangeString.isEmpty())
    {
      try
      {
        // If parsing throws, it does so before the loop body runs, so no ranges from that string
        // are added.
        for (IBitRange range : BitRange.getBitRangesFromString(bitRangeString))
          registerField.addBitRange(range);
      }
      catch (ConfigDatabaseException e)
      {
        // Parsing the BitRangeString has failed. This is not a valid BitRange
        m_log.warn(Messages.MALFORMED_BIT_RANGE_STRING.format(bitRangeString), e);
      }
    }
  }

  public void setRegisterDisplayFormat(String value)
  {
    reg.setDisplayFormat(DisplayFormatFactory.parseString(value));
  }

  public void addEnum(IFieldEnum mapItem)
  {
    // Shares enumMap with saveEnumeration, so the same ID replaces an earlier entry.
    this.enumMap.put(mapItem.getID(), mapItem);
  }

  void setBoardParsed(boolean parsed)
  {
    this.boardParsed = parsed;
  }

  public boolean getBoardParsed()
  {
    return this.boardParsed;
  }

  /**
   * Set the version attribute from the top level TCF file element.
   *
   * @param version Integer version
   */
  public void setSchemaVersion(int version)
  {
    this.schemaVersion = version;
  }

  int getSchemaVersion()
  {
    return this.schemaVersion;
  }

  public void setRegisterAddressOffset(String offsetAddress)
  {
    try
    {
      reg.setOffset(HexNumberHelper.parseAddressToLong(offsetAddress));
    }
    catch (NumberFormatException e)
    {
      // A bad offset is logged as an error and the register keeps its previous offset.
      m_log.error(new ConfigDatabaseException(com.belbelio.debug.configdatabase.internal.parser.Messages.INVALID_ADDRESS.format(offsetAddress), e));
    }
  }

  void createRegion(String base, String offset, String length)
  {
    // Builds the region from the offset and length, then records the base name on it.
    createRegion(offset, length);
    memoryRegion.setBaseAddressName(base);
  }

  void setPeripheralBaseAddress(IAddress baseAddress)
  {
    peripheralRegs.setBaseAddress(baseAddress);
  }

  void setTrustZoneEnabled(boolean tzEnabled)
  {
    this.tzEnabled = tzEnabled;
  }

  void setTrustzoneWorld(TCFParserState.TrustzoneWorld world)
  {
    this.tzWorld = world;
  }

  void createPeripheralGroup(String id, String name)
  {
    // Replaces any previous group; it joins the root list only when savePeripheralGroup runs.
    peripheralGroup = new RegisterList(id, name);
  }

  void movePeripheralIntoGroup(String peripheralID)
  {
    // Find the peripheral.
    for (IRegisterList peripheral : rl.getRegisterLists())
    {
      // Only the first peripheral with a matching canonical name is moved, and the loop ends right
      // after the removal instead of iterating further over the list it just changed; an unmatched
      // ID does nothing.
      if (peripheral.getCanonicalName().equals(peripheralID))
      {
        peripheralGroup.addRegisterList(peripheral);
        rl.getRegisterLists().remove(peripheral);
        break;        
      }
    }
  }

  void savePeripheralGroup()
  {
    // A group never created, or left empty because no IDs matched, is not added.
    if (peripheralGroup != null && !peripheralGroup.isEmpty())
    rl.addRegisterList(peripheralGroup);
  }
}
