/*
 * Reads and writes target registers and their bit fields by name for the Jython debugger, within
 * one execution context. Public entry points first resolve a name through findRegisterAndField,
 * which splits an optional "reg.field" form and leaves the register lookup to the subclass's
 * findRegister. Reads and writes then branch on whether a field was named. Whole registers are
 * written through a LocationRegister, while fields are located as members of the register's symbol
 * type inside the subclass's symbol context. getRegister and its helpers give subclasses a shared
 * lookup by plain or "group::...::reg" names over every register set of the connection.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.engine.expreval.dataaccess.LocationRegister;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Strings;
import com.belbelio.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

/**
 * Provides access to target registers
 */
public abstract class RegisterService extends PerExecutionContext implements IRegisterService
{
    /**
     * Subclasses decide how a user-given register name maps to a register; findRegisterAndField,
     * getProperty and the float setter all depend on this mapping.
     */
    protected abstract IRegister findRegister(String name) throws FeatureNotSupportedException, DebugException;

    /**
     * Supplies the symbol context in which register symbols are located when reading or writing a
     * single field.
     */
    protected abstract ISymbolContext getSymbolContext() throws DebugException;

    protected RegisterService(ExecutionContext executionContextObject)
    {
        super(executionContextObject);
    }

    /**
     * Finds register described by its name. The name is allowed to have single
     * point in it, separating register name from its field name. If the name
     * don't have a point, registerField result is null.
     * 
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    private Tuple<IRegister, IRegisterField> findRegisterAndField(String name)
            throws FeatureNotSupportedException, DebugException
    {
        IRegister register;
        IRegisterField registerField;
        // Only names containing a dot take the field path, and the split must give exactly two
        // parts: "a.b.c" fails, and so does "r.", because split drops the trailing empty string
        // and leaves one part.
        if(name.contains(".")) {
            String [] parts = name.split("\\.");
            if(parts.length != 2)
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
                        Messages.MALFORMED_REGISTER_OR_FIELD_NAME);
            register = findRegister(parts[0]);
            // The register is resolved first, so a missing register fails before the field search;
            // parts[0] is passed again only for the error message.
            registerField = findField(register, parts[0], parts[1]);
        } else {
            register = findRegister(name);
            registerField = null;
        }
        return new Tuple<IRegister, IRegisterField>(register, registerField);
    }

    /**
     * Linear search by exact, case-sensitive field name. A register whose field list is null is
     * treated like one with no match and raises the same not-found error.
     */
    private IRegisterField findField(
            IRegister register,
            String registerName,
            String fieldName)
            throws JythonInterpreterException, RegisterNotFoundException
    {
        List<IRegisterField> fields = register.getFields();
        if(fields != null) {
            for(IRegisterField f : fields) {
                if(f.getName().equals(fieldName))
                    return f;
            }
        }
        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.FIELD_NOT_FOUND
                .format(fieldName, registerName));
    }

    /**
     * Collects names from every register set in the order the connection lists them; the
     * LinkedHashSet keeps first-seen order and drops a name that appears in more than one set.
     */
    public String[] getRegisterNames() throws FeatureNotSupportedException, DebugException
    {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        for(IRegisterSet regSet : getConnection().getRegisterContext(executionContext)
                .listRegisterSets()) {
            getAllRegisterNames(regSet.getRootRegisterGroup(), result, "");
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Depth-first walk that adds a group's registers, sorted by name, before recursing into its
     * sorted subgroups. The root group's own name is never added, so r0 directly under the root
     * yields "r0", and f0 in a root subgroup fpu yields "fpu::f0". Registers are emitted by
     * canonical name, while groups use their plain name.
     */
    private void getAllRegisterNames(IRegisterGroup registerGroup,
            LinkedHashSet<String> result,
            String prefix) throws DebugException
    {
        // Sorting a copy leaves the list returned by the group in its original order.
        List<IRegister> registers = new LinkedList<IRegister>(registerGroup.listRegisters());
        Collections.sort(registers, new Comparator<IRegister>() {

            public int compare(IRegister o1, IRegister o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });
        // Only a non-empty prefix gets the "::" separator, which keeps root-level names
        // unqualified.
        String pref = prefix.isEmpty() ? "" : prefix + "::";
        for(IRegister reg : registers) {
            result.add(pref + reg.getName().getCanonicalName());
        }
        List<IRegisterGroup> subGroups =
                new LinkedList<IRegisterGroup>(registerGroup.listRegisterGroups());
        Collections.sort(subGroups, new Comparator<IRegisterGroup>() {

            public int compare(IRegisterGroup o1, IRegisterGroup o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });
        for(IRegisterGroup group : subGroups) {
            getAllRegisterNames(group, result, pref + group.getName());
        }
    }

    /**
     * A null field in the tuple means the name had no dot, so the whole register is read.
     */
    public RegisterOrFieldValue getValue(String name) throws RegisterNotFoundException, RegisterException, DebugException 
    {
        Tuple<IRegister, IRegisterField> rf = findRegisterAndField(name);
        if(rf.tb == null)
            return getRegisterValue(rf.ta);
        else
            return getFieldValue(rf.ta, rf.tb);
    }

    private RegisterOrFieldValue getRegisterValue(IRegister register) throws RegisterNotFoundException, RegisterException, DebugException
    {
        // Whole-register reads carry no enum values; only field reads attach them.
        return new RegisterOrFieldValue(register.getValue(executionContext), register.getSize(), null);
    }

    /**
     * Shared lookup for subclasses. A name containing "::" is a path of group names ending in a
     * register name; any other name is a bare register name searched through all groups.
     */
    protected IRegister getRegister(String name) throws DebugException
    {
        IRegisterGroup group;
        if(name.contains("::")) {
            // name in namespace::subnamespace::regname format used
            String[] parts = name.split("::"); // separate register name parts
            group = null;
            for(IRegisterSet regSet : getConnection().getRegisterContext(
                    executionContext)
                    .listRegisterSets()) {
                // The search starts from each set's root and stops at the first set where the
                // whole group path is found. With no register sets or no match it stays null.
                group = regSet.getRootRegisterGroup();
                // For "core::fpu::f0" the walk goes root, core, fpu, and f0 is then searched in
                // fpu.
                for(int i = 0; i < parts.length - 1; i++) // expects all parts
                                                          // except last to be
                                                          // register group
                                                          // names
                {
                    boolean groupFound = false;
                    for(IRegisterGroup t : group.listRegisterGroups()) {
                        if(t.getName().equalsIgnoreCase(parts[i])) { // using
                                                                     // "ignorecase"
                                                                     // flag for
                                                                     // debugger
                                                                     // regs
                            group = t;
                            groupFound = true;
                            break;
                        }
                    }
                    if(!groupFound) {
                        group = null;
                        break; // group is not found in the register set
                    }
                }
                if(group != null)
                    break;
            }
            if(group == null) // group is not found in any register set
            {
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NOT_FOUND.format(name));
            }
            // Only the resolved group's direct registers are checked. Unlike group names, the
            // register's plain name must match case-sensitively.
            for(IRegister reg : group.listRegisters()) {
                IRegisterName regName = reg.getName();
                if(regName.getName().equals(parts[parts.length - 1])) {
                    return reg;
                }
            }
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NOT_FOUND.format(name));
        } else { // name in "reg" format used
            List<IRegister> result;
            List<String> qualifiedNames;
            // Each register set is searched on its own. The first set with exactly one match wins,
            // a set with several matches raises an ambiguity error listing their qualified paths,
            // and a set with none passes to the next. So the same name in two different sets
            // resolves to the first set's register instead of being reported as ambiguous.
            for(IRegisterSet regset : getConnection().getRegisterContext(executionContext)
                    .listRegisterSets()) {
                result = new LinkedList<IRegister>();
                qualifiedNames = new LinkedList<String>();
                getRegisters(name, regset.getRootRegisterGroup(), result, "", qualifiedNames);
                if(result.size() == 1)
                    return result.iterator().next();
                else if(result.size() > 1)
                    throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NAME_AMBIG.format(name,
                            Strings.stringify(qualifiedNames.toArray(new String[0]), ", ")));
            }
            // Reached when no set holds a register of that name, which includes the case of no
            // register sets at all.
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NOT_FOUND.format(name));
        }
    }

    /**
     * Depth-first collection of every register in the group tree whose plain name equals name.
     * qualifiedNames receives each match's group path, such as "fpu::f0", in the same order as
     * result.
     */
    private void getRegisters(String name, IRegisterGroup regGroup, List<IRegister> result,
            String prefix, List<String> qualifiedNames) throws DebugException
    {
        String pref = prefix.isEmpty() ? "" : prefix + "::";
        for(IRegister reg : regGroup.listRegisters()) {
            IRegisterName regName = reg.getName();
            if(regName.getName().equals(name)) {
                result.add(reg);
                qualifiedNames.add(pref + reg.getName().getName());
            }
        }
        for(IRegisterGroup subGroup : regGroup.listRegisterGroups()) {
            getRegisters(name, subGroup, result, pref + subGroup.getName(), qualifiedNames);
        }
    }

    public int getSize(String name) throws FeatureNotSupportedException, DebugException
    {
        Tuple<IRegister, IRegisterField> rf = findRegisterAndField(name);
        if(rf.tb != null)
            return getFieldSize(rf.tb);
        else
            return rf.ta.getSize();
    }

    /**
     * A field's width is the sum of its bit ranges, which may be split: ranges of 3 and 5 give 8,
     * and a field with no ranges gives 0.
     */
    private int getFieldSize(IRegisterField field) {
        int res = 0;
        for(IRegisterField.Bits bits : field.getFieldBits()) {
            res += bits.size;
        }
        return res;
    }

    /**
     * The bytes go to the register or field as given. The integer, long and RegisterOrFieldValue
     * overloads also convert to bytes and end in the same private dispatch.
     */
    public void setValue(String name, byte[] value) throws RegisterException, DebugException
    {
        setValue(findRegisterAndField(name), value);
    }

    private void setRegisterValue(IRegister register, byte[] val)
            throws RegisterException, DebugException
    {
        LocationRegister loc = getLocation(register);
        loc.writeTyped(executionContext, val, 0);
    }

    /**
     * Each access flag counts as granted only when its property is present and set true, so a
     * register with no read-access property is treated as unreadable.
     */
    private LocationRegister getLocation(IRegister register) throws DebugException
    {
        RegisterProperties props = register.getProperties();
        boolean readable = props.hasReadAccess() && props.getReadAccess();
        boolean writable = props.hasWriteAccess() && props.getWriteAccess();
        int size = register.getSize();
        return new LocationRegister(size, size,  0L, writable, readable, register);
    }

    private void setValue(Tuple<IRegister, IRegisterField> rf, byte[] val) throws RegisterException, DebugException
    {
        if (rf.tb == null)
            setRegisterValue(rf.ta, val);
        else
            setFieldValue(rf.ta, rf.tb, val);
    }

    /**
     * The register's symbol gives its whole location, computed from the symbol type. The member of
     * the secondary type whose name equals the field name then gives a location relative to that,
     * and the bytes are written there. If no member has that name, an access error is raised even
     * though the register lists the field.
     */
    private void setFieldValue(IRegister register, IRegisterField field, byte[] val)
            throws TargetException, PropertyException, DebugException
    {
        ISymbolContext context = getSymbolContext();
        ISymbol regSymbol = register.getProperties().getSymbol();
        ISymbol secondaryType = regSymbol.getProperties().getSecondaryType();
        IExpressionValue regVal = regSymbol.getProperties().getLocation(context,
                regSymbol.getProperties()
                        .getType());
        for(ISymbol member : secondaryType.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER)) {
            if(field.getName().equals(member.getName())) {
                IExpressionValue memberLoc;
                    memberLoc = member.getProperties().getMemberLocation(context,
                            regVal);
                memberLoc.writeTyped(executionContext, val);
                return;
            }
        }
        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.ERROR_ACCESSING_REGISTER_FIELD);
    }

    /**
     * Uses the same member lookup as setFieldValue, then reads the typed bytes and attaches the
     * field width and the field's enum values.
     */
    private RegisterOrFieldValue getFieldValue(IRegister register, IRegisterField field)
            throws PropertyException, DebugException
    {
        ISymbolContext context = getSymbolContext();
        ISymbol regSymbol = register.getProperties().getSymbol();
        ISymbol secondaryType = regSymbol.getProperties().getSecondaryType();
        IExpressionValue regVal = regSymbol.getProperties().getLocation(context,
                regSymbol.getProperties()
                        .getType());
        for(ISymbol member : secondaryType.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER)) {
            if(field.getName().equals(member.getName())) {
                IExpressionValue memberLoc;
                    memberLoc = member.getProperties().getMemberLocation(context,
                            regVal);
                byte[] byteVal = memberLoc.readTyped(executionContext);
                return new RegisterOrFieldValue(byteVal, getFieldSize(field), field.getEnumValues());
            }
        }
        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.ERROR_ACCESSING_REGISTER_FIELD);
    }

    public void setValue(String name, PyInteger value) throws
            RegisterException,
            JythonInterpreterException, DebugException
    {
        int intVal  = (value).asInt();
        setValue(findRegisterAndField(name), ByteManipulator.bytesFromInt(intVal));
    }

    public void setValue(String name, PyLong value) throws RegisterException,
            JythonInterpreterException, DebugException
    {
        // BigInteger.toByteArray gives the minimal big-endian two's-complement form, so the length
        // follows the value: 255 becomes the two bytes 0x00 0xFF because of the sign byte, and 1
        // becomes a single byte.
        byte[] bytes = (value).getValue().toByteArray();       
        setValue(findRegisterAndField(name), bytes);
    }

    public void setValue(String name, PyFloat value)
            throws RegisterException, DebugException
    {
        // Unlike the other setters, this one resolves only through findRegister, with no field
        // split, and writes through the register itself rather than through a LocationRegister.
        IRegister register = findRegister(name);
        // A double takes 64 bits, so a register smaller than that is rejected before any bytes are
        // produced.
        if (register.getSize() < 64)
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.TOO_SMALL_FOR_DOUBLE_PRECISION_FLOAT);
        byte[] bytes = ByteManipulator.bytesFromDouble(value.asDouble());
        register.setValue(executionContext, bytes);
    }

    public void setValue(String name, RegisterOrFieldValue value)
            throws RegisterException, JythonInterpreterException, DebugException
    {
        // Writes back the raw bytes held by a value, so a result of getValue can be copied to
        // another register or field.
        setValue(findRegisterAndField(name), value.getValue());
    }

    /**
     * Needs a bare register name; a dotted name is rejected. Returns "reg.field" strings sorted
     * alphabetically: register ctrl with fields mode and en gives ctrl.en, ctrl.mode. A null field
     * list is an error, while an empty list gives an empty array.
     */
    public String[] getRegisterFieldNames(String registerName) throws FeatureNotSupportedException, DebugException
    {
        Tuple<IRegister, IRegisterField> rf = findRegisterAndField(registerName);
        if(rf.tb != null)
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NAME_EXPECTED);
        else {
            List<IRegisterField> fields = rf.ta.getFields();
            if(fields == null) {
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_HAS_NO_FIELDS
                        .format(registerName));
            }
            List<String> res = new ArrayList<String>(fields.size());
            for(IRegisterField field : fields) {
                res.add(registerName + "." + field.getName());
            }
            Collections.sort(res);
            return res.toArray(new String[0]);
        }
    }

    /**
     * Builds the key from the property name and returns null when the register lacks that
     * property; the type T is chosen by the caller and is not checked here.
     */
    public <T> T getProperty(String registerName,
            String propertyName)
            throws RegisterException,
            DebugException
    {
        IRegister register = findRegister(registerName);
        RegisterProperties regProps = register.getProperties();
        PropertyKey<T> key = new PropertyKey<T>(propertyName);
        T prop = null;
        if (regProps.contains(key)) {
            prop = regProps.getProperty(key);
        }
        return prop;
    }
}
