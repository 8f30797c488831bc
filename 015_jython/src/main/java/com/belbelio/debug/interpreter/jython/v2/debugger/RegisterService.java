/*
 * Resolves register names typed in a Jython debugger session to target registers or register
 * fields and reads, writes and lists them for one stack frame. Each public call first turns the
 * name into a register plus an optional field via findRegisterAndField: a bare name is searched
 * through every register group, a "::" path walks named groups, and a ".field" suffix picks a
 * field. Whole registers are read and written directly through the register or a LocationRegister,
 * while fields go through the register's symbol and its secondary type's member locations. Callers
 * get a proxy from create rather than the object itself.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.engine.expreval.dataaccess.LocationRegister;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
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
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Strings;
import com.belbelio.util.Tuple;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

public class RegisterService extends PerStackFrame implements IRegisterService {
    private RegisterService(StackFrame stackFrameObject) {
        super(stackFrameObject);
    }
    /**
     * The constructor is private, so this proxy is the only way to obtain the service; every
     * IRegisterService call is routed through an EngineTaskSubmitter handler wrapping the real
     * instance.
     */
    static IRegisterService create(StackFrame stackFrameObject) {
        RegisterService rs=new RegisterService(stackFrameObject);
        return (IRegisterService)Proxy.newProxyInstance(Debugger.class.getClassLoader(), new Class[] { IRegisterService.class },new EngineTaskSubmitter(rs));
    }
    /**
     * In the innermost frame (no previous frame) the register found in the register context is
     * returned as is; in an outer frame its name is looked up again through the stack frame, so
     * the register used belongs to that frame.
     */
    private IRegister findRegister(String name) throws FeatureNotSupportedException,DebugException {
        if (stackFrame.getPreviousStackFrame()==null) {
            return getRegister(name);
        } else {
            return stackFrame.findRegister(getRegister(name).getName());
        }
    }
    /**
     * A name like "r0.EN" must split into exactly two parts on the dot, otherwise a malformed-name
     * error is raised; "a.b.c" fails this way. Group paths such as "Core::r0.EN" still work
     * because "::" contains no dot. The tuple's second slot is null when no field was named.
     */
    private Tuple<IRegister,IRegisterField> findRegisterAndField(String name) throws FeatureNotSupportedException,DebugException {
        if (name.contains(".")) {
            String[]parts=name.split("\\.");
            if (parts.length!=2) {
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.MALFORMED_REGISTER_OR_FIELD_NAME);
            }
            IRegister register=findRegister(parts[0]);
            return new Tuple<IRegister, IRegisterField>(register, findField(register,parts[0],parts[1]));
        } else {
            return new Tuple<IRegister, IRegisterField>(findRegister(name), null);
        }
    }
    /**
     * Exact, case-sensitive linear search; a register with no field list (null) and a register
     * lacking the field both end in the same field-not-found error.
     */
    private IRegisterField findField(IRegister register,String registerName,String name) throws JythonInterpreterException,RegisterNotFoundException {
        List<IRegisterField> fields=register.getFields();
        if (fields!=null) {
            for (IRegisterField field : fields) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.FIELD_NOT_FOUND.format(name,registerName));
    }

    @Override
    public String[] getRegisterNames() throws FeatureNotSupportedException, DebugException {
        // A LinkedHashSet drops names repeated across register sets while keeping the order in
        // which they were first produced.
        LinkedHashSet<String> result=new LinkedHashSet<String>();
        for (IRegisterSet set : getConnection().getRegisterContext(stackFrame.getExecutionContext()).listRegisterSets()) {
            getAllRegisterNames(set.getRootRegisterGroup(),result,"");
        }
        return result.toArray(new String[result.size()]);
    }
    /**
     * Emits each group's registers, sorted by name, before recursing into its sorted subgroups, so
     * output is depth-first. The root group's own name is never added because the first prefix is
     * empty: a root holding "pc" and group "Core" with "r0" yields "pc" then "Core::r0".
     */
    private void getAllRegisterNames(IRegisterGroup registerGroup, LinkedHashSet<String> result,String prefix) throws DebugException {
        List<IRegister> registers=new LinkedList<IRegister>(registerGroup.listRegisters());
        Collections.sort(registers,new Comparator<IRegister>(){
            @Override
            public int compare(IRegister o1,IRegister o2) {
                return o1.getName().compareTo(o2.getName());
            }});
        String pref=prefix.isEmpty()?"":prefix+"::";
        for (IRegister reg : registers) {
            result.add(pref+reg.getName().getCanonicalName());
        }
        List<IRegisterGroup>subGroups=new LinkedList<IRegisterGroup>(registerGroup.listRegisterGroups());
        Collections.sort(subGroups,new Comparator<IRegisterGroup>(){
            @Override
            public int compare(IRegisterGroup o1,IRegisterGroup o2) {
                return o1.getName().compareTo(o2.getName());
            }});
        for (IRegisterGroup group : subGroups) {
            getAllRegisterNames(group, result,pref+group.getName());
        }
    }
    @Override
    public RegisterOrFieldValue getValue(String name) throws RegisterNotFoundException, RegisterException,DebugException {
        Tuple<IRegister,IRegisterField> rf=findRegisterAndField(name);
        // A null field slot means the whole register was named.
        if (rf.tb==null) {
            return getRegisterValue(rf.ta);
        } else {
            return getFieldValue(rf.ta,rf.tb);
        }
    }
    private RegisterOrFieldValue getRegisterValue(IRegister register) throws RegisterNotFoundException, RegisterException,DebugException {
        // Enum values are passed as null because only fields carry them.
        return new RegisterOrFieldValue(register.getValue(executionContext),register.getSize(),null);
    }
    private IRegister getRegister(String name) throws FeatureNotSupportedException,DebugException {
        // Path form: every part but the last names a group, matched case-insensitively, and the
        // last part names a register, matched case-sensitively. For "Core::r0" each register set's
        // root is descended into group "Core", whose registers are then searched for "r0"; if any
        // group on the path is missing, that set is skipped.
        if (name.contains("::")) {
            String[]parts=name.split("::");
            IRegisterGroup group=null;
            for (IRegisterSet set : getConnection().getRegisterContext(stackFrame.getExecutionContext()).listRegisterSets()) {
                group=set.getRootRegisterGroup();
                for (int i=0;i<parts.length-1;++i) {
                    boolean groupFound=false;
                    for (IRegisterGroup t : group.listRegisterGroups()) {
                        if (t.getName().equalsIgnoreCase(parts[i])) {
                            group=t;
                            groupFound=true;
                            break;
                        }
                    }
                    if (!groupFound) {
                        group=null;
                        break;
                    }
                }
                if (group!=null) {
                    for (IRegister reg : group.listRegisters()) {
                        if (reg.getName().getName().equals(parts[parts.length-1])) {
                            return reg;
                        }
                    }
                }
            }
            // Reached only when no register set yielded the register, so both branches end in a
            // not-found error unless the last walked group holds it.
            if (group==null) {
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NOT_FOUND.format(name));
            } else {
                for (IRegister reg : group.listRegisters()) {
                    if (reg.getName().getName().equals(parts[parts.length-1])) {
                        return reg;
                    }
                }
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NOT_FOUND.format(name));
            }
        } else {
            // Bare names are searched recursively through each register set in turn; the first set
            // with exactly one match wins, a set with several matches raises an ambiguity error
            // listing their group-qualified names, and a set with none moves on to the next.
            for (IRegisterSet set : getConnection().getRegisterContext(stackFrame.getExecutionContext()).listRegisterSets()) {
                List<IRegister>result=new LinkedList<IRegister>();
                List<String> qualifiedNames=new LinkedList<String>();
                getRegisters(name, set.getRootRegisterGroup(), result, "", qualifiedNames );
                if (result.size()==1) {
                    return result.iterator().next();
                } else if (result.size()>1) {
                    throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NAME_AMBIG.format(name, Strings.stringify(qualifiedNames.toArray(new String[0]), ", ")));
                }
            }
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NOT_FOUND.format(name));
        }
    }
    /**
     * Collects every register in the group tree whose plain name equals the given name, recording
     * a "::"-joined qualified name for each so an ambiguity error can show where the duplicates
     * live.
     */
    private void getRegisters(String name, IRegisterGroup regGroup,List<IRegister> result,String prefix, List<String> qualifiedNames) throws DebugException {
        String pref=prefix.isEmpty()?"":prefix+"::";
        for (IRegister reg : regGroup.listRegisters()) {
            IRegisterName regName = reg.getName();
            if (regName.getName().equals(name)) {
                result.add(reg);
                qualifiedNames.add(pref+reg.getName().getName());
            }
        }
        for (IRegisterGroup subGroup : regGroup.listRegisterGroups()) {
            getRegisters(name, subGroup,result,pref+subGroup.getName(),qualifiedNames);
        }
    }
    @Override
    public int getSize(String name) throws FeatureNotSupportedException, DebugException {
        Tuple<IRegister,IRegisterField> rf=findRegisterAndField(name);
        if (rf.tb!=null) {
            return getFieldSize(rf.tb);
        } else {
            return rf.ta.getSize();
        }
    }
    /**
     * A field may span several separate bit runs, so its size is the sum of their sizes: runs of 3
     * and 2 bits give 5.
     */
    private int getFieldSize(IRegisterField field) {
        int res=0;
        for (IRegisterField.Bits bits : field.getFieldBits()) {
            res+=bits.size;
        }
        return res;
    }
    @Override
    public void setValue(String name, byte[] value) throws RegisterException, DebugException {
        setValue(findRegisterAndField(name),value);
    }
    /**
     * The write goes through a LocationRegister spanning the whole register, starting at offset 0.
     */
    private void setRegisterValue(IRegister register,byte[] val) throws RegisterException, DebugException {
        LocationRegister loc=getLocation(register);
        loc.writeTyped(executionContext, val, 0);
    }
    private LocationRegister getLocation(IRegister register) throws DebugException {
        RegisterProperties props=register.getProperties();
        // Read or write access counts only when the property is both declared and granted; an
        // undeclared access is treated as denied.
        boolean readable=props.hasReadAccess() && props.getReadAccess();
        boolean writable=props.hasWriteAccess() && props.getWriteAccess();
        int size=register.getSize();
        return new LocationRegister(size, size, 0, writable, readable, register);
    }
    private void setValue(Tuple<IRegister,IRegisterField> rf, byte[] val) throws RegisterException, DebugException {
        if (rf.tb==null) {
            setRegisterValue(rf.ta, val);
        } else {
            setFieldValue(rf.ta,rf.tb,val);
        }
    }
    /**
     * The field is written by locating the register's value through its symbol, then finding the
     * member of the symbol's secondary type whose name equals the field name and writing through
     * that member's location. If no member matches, an access error is raised.
     */
    private void setFieldValue(IRegister register, IRegisterField field, byte[] val) throws TargetException, PropertyException, DebugException {
        ISymbolContext context=getStackFrame().stackFrame.getSymbolContext();
        ISymbol regSymbol = register.getProperties().getSymbol();
        ISymbol secondaryType = regSymbol.getProperties().getSecondaryType();
        IExpressionValue regVal = regSymbol.getProperties().getLocation(context, regSymbol.getProperties().getType());
        for (ISymbol member : secondaryType.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER)) {
            if (field.getName().equals(member.getName())) {
                IExpressionValue memberLoc = member.getProperties().getMemberLocation(context, regVal);
                memberLoc.writeTyped(getStackFrame().executionContext, val);
                return;
            }
        }
        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.ERROR_ACCESSING_REGISTER_FIELD);
    }
    /**
     * Mirrors setFieldValue to locate the member, then reads its bytes and reports the size from
     * the field's bit runs together with the field's enum values.
     */
    private RegisterOrFieldValue getFieldValue(IRegister register, IRegisterField field) throws PropertyException, DebugException {
        ISymbolContext context=getStackFrame().stackFrame.getSymbolContext();
        ISymbol regSymbol = register.getProperties().getSymbol();
        ISymbol secondaryType = regSymbol.getProperties().getSecondaryType();
        IExpressionValue regVal = regSymbol.getProperties().getLocation(context, regSymbol.getProperties().getType());
        for (ISymbol member : secondaryType.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER)) {
            if (field.getName().equals(member.getName())) {
                IExpressionValue memberLoc = member.getProperties().getMemberLocation(context, regVal);
                byte []byteVal=memberLoc.readTyped(getStackFrame().executionContext);
                return new RegisterOrFieldValue(byteVal, getFieldSize(field), field.getEnumValues());
            }
        }
        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.ERROR_ACCESSING_REGISTER_FIELD);
    }

    @Override
    public void setValue(String name, PyInteger value) throws RegisterException,JythonInterpreterException,DebugException {
        // asInt narrows the Python integer to a Java int before it is turned into bytes.
        int intVal=value.asInt();
        setValue(findRegisterAndField(name),ByteManipulator.bytesFromInt(intVal));
    }

    @Override
    public void setValue(String name, PyLong value) throws RegisterException,JythonInterpreterException,DebugException {
        // BigInteger.toByteArray gives the minimal big-endian two's-complement form, so the length
        // varies with the value: 255 becomes two bytes, 0x00 0xFF, because a sign byte is needed.
        byte [] bytes=value.getValue().toByteArray();
        setValue(findRegisterAndField(name),bytes);
    }

    @Override
    public void setValue(String name, PyFloat value) throws RegisterException,DebugException {
        // Only whole registers are accepted here, since findRegister does not parse a ".field"
        // suffix.
        IRegister register=findRegister(name);
        // A size of 32 is written as a float narrowed from the double and 64 as a double; any
        // other size is rejected.
        if (register.getSize()==32) {
            register.setValue(executionContext,ByteManipulator.bytesFromFloat((float)value.asDouble()));
        } else if (register.getSize()==64) {
            register.setValue(executionContext,ByteManipulator.bytesFromDouble(value.asDouble()));
        } else {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNSUPPORTED_FLOAT_LENGTH.format(register.getSize()));
        }
    }

    @Override
    public void setValue(String name, RegisterOrFieldValue value) throws RegisterException,JythonInterpreterException,DebugException {
        // The value's raw bytes are written unchanged, so a value read from one register or field
        // can be copied to another.
        setValue(findRegisterAndField(name),value.getValue());
    }

    @Override
    public String[] getRegisterFieldNames(String registerName) throws FeatureNotSupportedException, DebugException {
        Tuple<IRegister,IRegisterField> rf=findRegisterAndField(registerName);
        if (rf.tb!=null) {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_NAME_EXPECTED);
        }
        List<IRegisterField> fields=rf.ta.getFields();
        if (fields==null) {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.REG_HAS_NO_FIELDS.format(registerName));
        } else {
            List<String> res=new ArrayList<String>(fields.size());
            for (IRegisterField field : fields) {
                res.add(registerName+"."+field.getName());
            }
            Collections.sort(res);
            return res.toArray(new String[0]);
        }
    }

}
