package com.belbelio.debug.core.imagereader.nelf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties.SectionType;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.symbols.Visibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AbstractElfSymbol
 * <p>
 * This class provides a basic implementation of an ELF symbol, extending the class the
 * interface {@link ISymbol}.
 * <p>
 * The class maintains four major properties :
 * <ul>
 * <li>The address range covered by the symbol;</li>
 * <li>The ELF type : unknown, other, code, rw, zi;</li>
 * <li>The symbol binding; local, exported, qualified;</li>
 * <li>The symbol's externality true||false property
 * </ul>
 * The ELF type, binding and externality are encoded as 4-bit fields of a single int.<br>
 * Each symbol must have a name and can have its address range
 * modified after creation.
 * <p>
 * The class implement {@link #getProperty} and {@link #setProperty}
 * to allow access the symbol's properties.
 * <p>
 * Properties can be set with {@link #setProperty} and removed with {@link #removeProperty}.
 * The symbol can be queried with {@link ISymbol#contains ISymbol.contains}.
 *
 */
public abstract class AbstractElfSymbol extends AbstractAddressRangeScopeSymbol
{
	// Type values (stored in bits [0:3]).
	private static final int S_UNKNOWN = 0;
	private static final int S_OTHER = 1;
	private static final int S_CODE = 2;
	private static final int S_DATA = 3;
	private static final int S_ZI = 4;
	// Visibility values (stored in bits [4:7]).
	private static final int V_UNKNOWN = 0;
	private static final int V_EXPORTED = 1;
	private static final int V_LOCAL = 2;
	private static final int V_QUALIFIED = 3;
	// Extern values (stored in bits [8:11]).
	private static final int E_UNKNOWN = 0;
	private static final int E_TRUE = 1;
	private static final int E_FALSE = 2;

	private final String name;
	/**
	 * A single range backs both BASE_ADDRESS and RANGES. Null means neither is set here, and the
	 * getters defer to the base class.
	 */
	private IAddressRange range;
	/**
	 * Packs three 4-bit fields: type in bits 0-3, visibility in bits 4-7, external in bits 8-11. A
	 * field value of 0 means that property is unset. Example: 0x213 is external false, exported,
	 * RW.
	 */
	private int flags;

	AbstractElfSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, addressRanges);
		this.name = name;
		// All three flag fields start unset. The ranges passed in go only to the base class, so
		// range stays null.
		flags = S_UNKNOWN;
	}

	@Override
	public String getName() throws DebugException
	{
		return name;
	}

	@Override
	public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException
	{
		// Keys are compared by identity, and any key not listed reports absent.
		if (key == SymbolProperties.BASE_ADDRESS)
		{
			return hasBaseAddress();
		}
		if (key == SymbolProperties.RANGES)
		{
			return hasRanges();
		}
		if (key == SymbolProperties.ELF_TYPE)
		{
			return hasElfType();
		}
		if (key == SymbolProperties.VISIBILITY)
		{
			return hasVisibility();
		}
		if (key == SymbolProperties.EXTERNAL)
		{
			return hasExternal();
		}
		return false;
	}

	@Override
	public List<SymbolPropertyKey<?>> getPropertyKeys()
	{
		List<SymbolPropertyKey<?>> propKeys = new ArrayList<SymbolPropertyKey<?>>();
		// If a check throws, the keys gathered so far are returned.
		try
		{
			if (hasBaseAddress())
			{
				propKeys.add(SymbolProperties.BASE_ADDRESS);
			}

			if (hasElfType())
			{
				propKeys.add(SymbolProperties.ELF_TYPE);
			}

			if (hasExternal())
			{
				propKeys.add(SymbolProperties.EXTERNAL);
			}

			if (hasRanges())
			{
				propKeys.add(SymbolProperties.RANGES);
			}

			if (hasVisibility())
			{
				propKeys.add(SymbolProperties.VISIBILITY);
			}
		}
		catch (DebugException e)
		{
		}

		return propKeys;
	}

	@Override
	public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException
	{
		// Base address and ranges share one field, so removing either removes both. Unknown keys
		// are ignored.
		if (key == SymbolProperties.BASE_ADDRESS)
		{
			range = null;
		}
		else if (key == SymbolProperties.RANGES)
		{
			range = null;
		}
		else if (key == SymbolProperties.ELF_TYPE)
		{
			// Writing zero marks the field unset, so the matching has-check then returns false.
			setTypeFlags(0);
		}
		else if (key == SymbolProperties.VISIBILITY)
		{
			setVisibilityFlags(0);
		}
		else if (key == SymbolProperties.EXTERNAL)
		{
			setExternalFlags(0);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException
	{
		if (key == SymbolProperties.BASE_ADDRESS)
		{
			return (T)getBaseAddress();
		}

		if (key == SymbolProperties.RANGES)
		{
			return (T)getRanges();
		}

		if (key == SymbolProperties.ELF_TYPE)
		{
			return (T)getElfType();
		}

		if (key == SymbolProperties.VISIBILITY)
		{
			return (T)getVisibility();
		}

		if (key == SymbolProperties.EXTERNAL)
		{
			return (T)Boolean.valueOf(getExternal());
		}

		// An unknown key throws rather than returning null.
		throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(key));
	}

	@Override
	public <T> void setProperty(SymbolPropertyKey<T> key, T value) throws DebugException, PropertyException
	{
		if (key == SymbolProperties.BASE_ADDRESS)
		{
			// Each value must have the type its key stands for, or the cast throws
			// ClassCastException. A null EXTERNAL value throws when it is unboxed.
			setBaseAddress((IAddress)value);
		}
		else if (key == SymbolProperties.RANGES)
		{
			@SuppressWarnings("unchecked")
			List<IAddressRange> rangeValues = (List<IAddressRange>)value;
			setRanges(rangeValues);
		}
		else if (key == SymbolProperties.ELF_TYPE)
		{
			setElfType((SectionType)value);
		}
		else if (key == SymbolProperties.VISIBILITY)
		{
			setVisibility((Visibility)value);
		}
		else if (key == SymbolProperties.EXTERNAL)
		{
			setExternal((Boolean)value);
		}
		else
		{
			throw new PropertyException(Messages.PROPERTY_CANNOT_BE_SET.format(key));
		}
	}

	/**
	 * Counts the properties currently set, using the same checks as getPropertyKeys. A check that
	 * throws stops the count early.
	 */
	public int size()
	{
		int count = 0;
		try
		{
			if (hasBaseAddress())
			{
				++count;
			}

			if (hasElfType())
			{
				++count;
			}

			if (hasExternal())
			{
				++count;
			}

			if (hasRanges())
			{
				++count;
			}

			if (hasVisibility())
			{
				++count;
			}
		}
		catch (DebugException e)
		{
		}

		return count;
	}

	@Override
	public IAddress getBaseAddress() throws DebugException
	{
		if (hasBaseAddress())
		{
			return range.getStart();
		}

		return super.getBaseAddress();
	}

	@Override
	public boolean getExternal() throws DebugException
	{
		if (hasExternal())
		{
			// Only E_TRUE reads as true. E_FALSE or any other nonzero code reads as false.
			switch (getExternalFlags())
			{
				case E_TRUE:
				{
					return true;
				}
				default:
				{
					break;
				}
			}
			return false;
		}

		return super.getExternal();
	}

	@Override
	public SectionType getElfType() throws DebugException
	{
		if (hasElfType())
		{
			// S_OTHER and any unrecognised nonzero code both map to OTHER.
			switch (getTypeFlags())
			{
				case S_CODE:
				{
					return SectionType.CODE;
				}
				case S_DATA:
				{
					return SectionType.RW;
				}
				case S_ZI:
				{
					return SectionType.ZI;
				}
				case S_OTHER:
				{
					break;
				}
				default:
				{
					break;
				}
			}
			return SectionType.OTHER;
		}
		return super.getElfType();
	}

	@Override
	public List<IAddressRange> getRanges() throws DebugException
	{
		if (hasRanges())
		{
			return Collections.singletonList(range);
		}
		return super.getRanges();
	}

	@Override
	public Visibility getVisibility() throws DebugException
	{
		if (hasVisibility())
		{
			// V_LOCAL and any unrecognised nonzero code both map to LOCAL.
			switch (getVisibilityFlags())
			{
				case V_EXPORTED:
				{
					return Visibility.EXPORTED;
				}
				case V_QUALIFIED:
				{
					return Visibility.QUALIFIED;
				}
				case V_LOCAL:
				{
					break;
				}
				default:
				{
					break;
				}
			}
			return Visibility.LOCAL;
		}
		return super.getVisibility();
	}

	@Override
	public boolean hasBaseAddress() throws DebugException
	{
		return prHasRanges();
	}

	@Override
	public boolean hasElfType() throws DebugException
	{
		if ((flags & 0x0F) != S_UNKNOWN)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean hasExternal() throws DebugException
	{
		if ((flags & 0xF00) != E_UNKNOWN)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean hasRanges() throws DebugException
	{
		return prHasRanges();
	}

	@Override
	public boolean hasVisibility() throws DebugException
	{
		if ((flags & 0xF0) != V_UNKNOWN)
		{
			return true;
		}
		return false;
	}

	@Override
	public void setBaseAddress(IAddress address) throws DebugException
	{
		// Only applies when no range has been set yet.
		if (range == null)
		{
			// Zero-length range starting at address, so getRanges then returns one range of length
			// 0.
			range = AddressRangeFactory.getAddressRange(address, 0L);
		}
	}

	@Override
	public void setElfType(SectionType type) throws DebugException
	{
		// Types not listed leave the stored type unchanged, so clearing goes through
		// removeProperty. A null type throws NullPointerException.
		switch (type)
		{
			case OTHER:
			{
				setTypeFlags(S_OTHER);
				break;
			}
			case CODE:
			{
				setTypeFlags(S_CODE);
				break;
			}
			case RW:
			{
				setTypeFlags(S_DATA);
				break;
			}
			case ZI:
			{
				setTypeFlags(S_ZI);
				break;
			}
			default:
			{
				break;
			}
		}
	}

	@Override
	public void setExternal(boolean value) throws DebugException
	{
		// False is stored as E_FALSE, which is distinct from unset, so hasExternal returns true
		// afterwards.
		if (value)
		{
			setExternalFlags(E_TRUE);
		}
		else
		{
			setExternalFlags(E_FALSE);
		}
	}

	@Override
	public void setRanges(List<IAddressRange> ranges) throws DebugException
	{
		// Only the first range is kept and the rest are dropped. An empty list throws
		// IndexOutOfBoundsException.
		range = ranges.get(0);
	}

	@Override
	public void setVisibility(Visibility visibility) throws DebugException
	{
		// Visibilities not listed leave the stored value unchanged, and a null visibility throws
		// NullPointerException.
		switch (visibility)
		{
			case EXPORTED:
			{
				setVisibilityFlags(V_EXPORTED);
				break;
			}
			case LOCAL:
			{
				setVisibilityFlags(V_LOCAL);
				break;
			}
			case QUALIFIED:
			{
				setVisibilityFlags(V_QUALIFIED);
				break;
			}
			default:
			{
				break;
			}
		}
	}

	// Private non-interface methods

	/**
	 * Change the current ELF type property of this symbol to
	 * typeFlag.
	 * <p>
	 * Set the 4 lower bit of the flags to typeFlag.
	 *
	 * @param typeFlag the new type.
	 */
	private void setTypeFlags(int typeFlag)
	{
		// Clears bits 0-3 and ORs in typeFlag. A value above 15 would spill into the visibility
		// field, so pass 0 to 15.
		flags = (flags & 0xFFFF0) | typeFlag;
	}

	/**
	 * Returns the ELF type property of this symbol.
	 * <p>
	 * Returns bits 0 through 3 of the flags.
	 *
	 * @return the symbol's type.
	 */
	private int getTypeFlags()
	{
		return (flags & 0xF);
	}

	/**
	 * Change the current visibility type property of this symbol to
	 * visibilityFlag.
	 * <p>
	 * Set the bits 4 through 7 of the flags to visibilityFlag.
	 *
	 * @param visibilityFlag the new visibility.
	 */
	private void setVisibilityFlags(int visibilityFlag)
	{
		// Example: flags 0x213 with visibilityFlag 3 gives 0x233, leaving type and external
		// untouched.
		flags = (flags & 0xFFF0F) | (visibilityFlag << 4);
	}

	/**
	 * Returns the visibility type property of this symbol.
	 * <p>
	 * Return bits 4 through 7 of the flags.
	 *
	 * @return the symbol's visibility.
	 */
	private int getVisibilityFlags()
	{
		return ((flags >> 4) & 0xF);
	}

	/**
	 * Change the current external type property of this symbol to
	 * extrnlFlag.
	 * <p>
	 * Set the bits 8 through 11 of the flags to extrnlFlag.
	 *
	 * @param extrnlFlag the new externality.
	 */
	private void setExternalFlags(int extrnlFlag)
	{
		// extrnlFlag must be 0 to 15, or it would spill past bits 8-11.
		flags = (flags & 0xFF0FF) | (extrnlFlag << 8);
	}

	/**
	 * Returns the external type property of this symbol.
	 * <p>
	 * Return bits 8 through 11 of the flags.
	 *
	 * @return the symbol's externality.
	 */
	private int getExternalFlags()
	{
		return ((flags >> 8) & 0xF);
	}

	private boolean prHasRanges()
	{
		if (this.range != null)
		{
			return true;
		}

		return false;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public IAddressRangeScopeSymbol asAddressRangeScopeSymbol()
	{
		return this;
	}
}
