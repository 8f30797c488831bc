package com.belbelio.debug.configdatabase.internal.tcfparser;

import org.xml.sax.Attributes;

/**
 * This class represents the state a TCF parser can be in. It implements the
 * State design pattern.
 */
public abstract class TCFParserState
{
  /*******************************************************************************
   * Core File Element Names
   *******************************************************************************/
  public enum Elements
  {
    /*
     * Optional top level element, it appears before the 'boards' element
     */
    prelude,

    /*
     * Top level element
     */
    boards,

    /*
     * Container for board level regions
     */
    board,

    /*
     * A container for sub-categories displayed in the GUI
     */
    category,

    /*
     * Appears within in all register containers elements (optional)
     */
    gui_name,

    /*
     * Appears within all elements (optional)
     */
    description,

    /*
     * Defines a memory regions on the board
     */
    memory,

    /*
     * A peripheral level register list element
     */
    peripheral,

    /*
     * A register (mode) definition element
     */
    register,

    /*
     * A field level definition element
     */
    bitField,

    /**
     * The definition element
     */
    enumeration,

    /**
     * A container for an enumeration element
     */
    definition,

    /**
     * A specific enumeration value
     */
    enumItem,

    /**
     * Groups related peripheral within the given context
     */
    view,

    /**
     * Allows similar peripherals to be grouped under a single heading
     */
    group_view,

    /**
     * Defines the string values which make up a peripheral group name and the
     * peripherals themselves
     */
    group_item
  }

  /*******************************************************************************
   * Core File Attribute Names
   *******************************************************************************/
  enum AttributeNames
  {
    /*
     * Element name attribute
     */
    name,

    /*
     * Defines the bit field high bit. See bitField
     */
    high_bit,

    /*
     * Defines the bit field low bit. See bitField
     */
    low_bit,

    /*
     * Defines an elements size in bytes. See register
     */
    size,

    /*
     * Defines an elements address offset. See register
     */
    offset,

    /*
     * Defines a reference to an enumeration ID. See bitField
     */
    enumerationId,

    /**
     * Defines the comma separated bit fields. See enumItem
     */
    values,

    /**
      * Defines the access method on a bitfield or register. See register and bitField
      */
    access,

    /**
     * Enum used to define format of value string.
     */
    format,

    /**
     * The REGID. See register.
     */
    number,

    /**
     * A traditional hex representation of the base address
     */
    base_addr,

    /**
     * Defines whether trust zone is present. See board.
     */
    trustzone,

    /**
     * Defines the trust zone world
     */
    tz_world,

    /**
     * Defines this element id
     */
    id,

    /**
     * Defines a reference to a peripheral element or a memory element. See group_item.
     */
    peripheral,

    /**
     * The value which register is expected to have after reset. See register.
     */
    reset_value,

    /**
     * The mask of bits which have a known reset value. See register.
     */
    reset_mask
  }

  /**
   * Defines whether the trust zone is enabled or disabled
   */
  enum TrustzoneMode
  {
    Supported,

    Unsupported
  }

  /**
   * Defines the trust zone World
   */
  enum TrustzoneWorld
  {
    Current,

    Secure,

    NonSecure
    {
      @Override
      public String toString()
      {
        // This overrides the text form of NonSecure, and parseString compares against it. The
        // attribute value must therefore read "Non-Secure".
        return "Non-Secure";
      }
    };

    /**
     * Parses the string to determine which enum type.
     * 
     * @param value
     * @return the matching world, or Current if none matches
     */
    static TrustzoneWorld parseString(String value)
    {
      // Matching is exact and case-sensitive, and value must not be null. Anything else, including
      // "NonSecure", gives Current.
      if (value.equals(Secure.toString()))
        return Secure;
      else if (value.equals(NonSecure.toString()))
        return NonSecure;
      else
        return Current;
    }
  }

  /*******************************************************************************
   * State Implementation
   *******************************************************************************/

  protected StateContext context = new StateContext(null);

  /**
   * Field initializers run before the constructor body, so the context created in the field
   * initializer is always replaced by this argument.
   */
  public TCFParserState(StateContext context)
  {
    this.context = context;
  }

  void startElement(String qName, Attributes attributes)
  {
    // By default an unrecognised element pushes UnknownState, so its children are absorbed until
    // it closes. Subclasses override this for the elements they accept.
    context.pushState(new UnknownState(context));
  }

  abstract void endElement(String qName);

  abstract void characters(char[] ch, int start, int length);

  /**
   * This is used to allow us to pop out of the current state when an unknown
   * element is encountered.
   * 
   * @return the XML element name handled by this state
   */
  public abstract String getXMLElementName();

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }
}
