package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.service.IDebugServiceProvider;
import com.belbelio.debug.service.variables.IVariable;

import java.util.List;
import java.util.Map;

/**
 * Service for created types.
 * <p>
 * Provide access to child symbols such as members and base classes.
 */
public interface ITypeService extends IDebugServiceProvider {

    /**
     * Get the short name of an aggregate type (structure, union, typedef).
     * 
     * @param type
     * @return short name of this aggregate type
     * @throws DebugException
     */
    public String getShortName(IType type) throws DebugException;

    /**
     * Get the long name of an aggregate type (structure, union, typedef).
     * 
     * @param type
     * @return long name of this aggregate type
     * @throws DebugException
     */
    public String getLongName(IType type) throws DebugException;

    /**
     * Get the short name of a member from a structure type.
     * 
     * @param member
     * @return short name of this member
     * @throws DebugException
     */
    public String getShortName(IMember member) throws DebugException;

    /**
     * Get the long name of a member from a structure type.
     * 
     * @param member
     * @return long name of this member
     * @throws DebugException
     */
    public String getLongName(IMember member) throws DebugException;

    /**
     * Get the size of the type.
     * 
     * @param type
     * @return size of the given type
     * @throws DebugException
     */
    public long getSize(IType type) throws DebugException;

    /**
     * Return whether this type an array type.
     * 
     * @param type
     * @return true if the given type is an array, false otherwise
     * @throws DebugException
     */
    public boolean isArrayType(IType type) throws DebugException;

    /**
     * Return the element type of the array type.
     * 
     * @param type
     * @return element type
     * @throws DebugException
     */
    public IType getElementType(IType type) throws DebugException;

    /**
     * Return the base classes of a structure type.
     * 
     * @param type
     * @return list of IType
     * @throws DebugException
     */
    public List<IType> getBaseClasses(IType type) throws DebugException;

    /**
     * Return whether this type a structure type.
     * 
     * @param type
     * @return true if the given type is a structure, false otherwise
     * @throws DebugException
     */
    public boolean isStructureType(IType type) throws DebugException;

    /**
     * Return whether this type is function type.
     * 
     * @param type
     * @return true if the given type is a function, false otherwise
     * @throws DebugException
     */
    public boolean isFunctionType(IType type) throws DebugException;

    /**
     * Return if the type given is a pointer to member type
     * The type given must already be resolved to remove
     * any typedefs, const modifiers, etc.
     * 
     * @param type
     * @return true if pointer to member, false otherwise
     * @throws DebugException
     */
    public boolean isPointerToMemberType(IType type) throws DebugException;

    /**
     * Return if the type given is a base type.
     * The type given must already be resolved to remove
     * any typedefs, const modifiers, etc.
     * 
     * @param type
     * @return true if base type, false otherwise.
     * @throws DebugException
     */
    public boolean isBaseType(IType type) throws DebugException;


    /**
     * Return if the type given is an enumeration type.
     * The type given must already be resolved to remove
     * any typedefs, const modifiers, etc.
     * 
     * @param type
     * @return true if enumeration, false otherwise.
     * @throws DebugException
     */
    public boolean isEnumerationType(IType type) throws DebugException;

    /**
     * Return if the type given is a derived type.
     * The type given must already be resolved to remove
     * any typedefs, const modifiers, etc.
     * 
     * @param type
     * @return true if derived type, false otherwise.
     * @throws DebugException
     */
    public boolean isDerivedType(IType type) throws DebugException;

    /**
     * Get the base type of a derived type
     * 
     * @param type
     * @return base type
     * @throws DebugException
     */
    public IType getBaseType(IType type) throws DebugException;

    /**
     * Get the unqualified type of a qualified type
     * 
     * @param type
     * @return unqualified type
     * @throws DebugException
     */
    public IType getUnqualifiedType(IType type) throws DebugException;

    /**
     * Whether this type is a bitfield type
     * 
     * @param type
     * @return true if a bitfield type, false otherwise
     */
    public boolean isBitfield(IType type);

    /**
     * Whether the type is a pointer type
     * 
     * @param type
     * @return true if the type is a pointer type, false otherwise
     * @throws DebugException
     */
    public boolean isPointerType(IType type) throws DebugException;

    /**
     * Whether the type is a floating-point type
     * 
     * @param type
     * @return true if it is a floating-point type, false otherwise
     * @throws DebugException
     */
    public boolean isFloatingPointType(IType type) throws DebugException;

    /**
     * Whether the type is a reference type
     * 
     * @param type
     * @return true if it is a reference type, false otherwise
     * @throws DebugException
     */
    public boolean isReferenceType(IType type) throws DebugException;

    /**
     * Whether the type is an rvalue-reference type
     * 
     * @param type
     * @return true if it is an rvalue-reference type, false otherwise
     * @throws DebugException
     */
    public boolean isRValueReferenceType(IType type) throws DebugException;

    /**
     * Get the encoding of a base type
     * 
     * @param type
     * @return the encoding of the base type
     * @throws DebugException
     */
    public Encoding getEncoding(IType type) throws DebugException;

    /**
     * Is this a string type?
     * 
     * @param type
     * @return true if the type is a string, false otherwise
     * @throws DebugException
     */
    public boolean isString(IType type) throws DebugException;

    /**
     * Is this a static member
     * 
     * @param member
     * @return true if the member is declared with the static attribute, false otherwise
     * @throws DebugException
     */
    public boolean isStatic(IMember member) throws DebugException;

    /**
     * Get the number of elements in an array type
     * 
     * @param type
     * @return number of elements
     * @throws DebugException
     */
    public long getNumberOfElements(IType type) throws DebugException;

    /**
     * Get the members of a structure type.
     * 
     * @param type
     * @return list of IMembers
     * @throws DebugException
     */
    public List<IMember> getMembers(IType type) throws DebugException;

    /**
     * Get the type of a member
     * 
     * @param member
     * @return a type
     * @throws DebugException
     */
    public IType getMemberType(IMember member) throws DebugException;

    /**
     * Get the static members of a structure type.
     * 
     * @param type
     * @return list of IVariables
     * @throws DebugException
     */
    public List<IVariable> getStaticMembers(IType type) throws DebugException;

    /**
     * Return the bitfield size.
     * 
     * @param type
     * @return bitfield size of the type
     */
    public int getBitfieldSize(IType type);

    /**
     * Is the integral or floating-point type signed or unsigned
     * 
     * @param type
     * @return true if signed, false otherwise
     */
    public boolean isSigned(IType type) throws DebugException;

    /**
     * Get a collection of the enumerators associated with the enumeration type
     * The collection is mapped by enumerator name. If an enumeration type is not passed in or if the enumerator
     * set cannot be retrieved for any reason then an empty map is returned.
     * 
     * @param type
     * @return a map of enumerators
     */
    public Map<String, Integer> getEnum(IType type);

}
