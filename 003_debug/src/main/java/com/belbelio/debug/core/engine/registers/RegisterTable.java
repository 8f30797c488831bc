package com.belbelio.debug.core.engine.registers;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationRegister;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IEnumeratorSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterGroupSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSetSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRegisterSymbol;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.ByteManipulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Implementation of the Register Table interface.
 *
 */
public class RegisterTable implements IRegisterTable {

    // Define a static logger variable so that it references the
    // Logger instance named after the class.
    private static final Log log = LogFactory.getLog(RegisterTable.class);

    /**
     * Register sets associated key name.
     */
    private final Map<RegisterSetKey, RegisterSet> registerSets = new LinkedHashMap<>();
    /**
     * Associated connection.
     */
    private final IConnection connection;

    /**
     * Default register-set key for this table's operating system.
     */
    private RegisterSetKey defaultKey;

    /**
     * Constructs a new register table.
     *
     * @param connection connection for this register table
     * @throws DebugException declared for implementations of the table
     */
    public RegisterTable(IConnection connection) throws DebugException {
        this.connection = connection;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.registers.IRegisterTable#registerRegisterProvider(com.belbelio.debug.core.interfaces.registers.IRegisterProvider)
     */
    @Override
    public void registerRegisterProvider(IRegisterProvider provider) throws DebugException {
        // The provider calls back into this table to add its sets and registers, so they appear
        // during this call.
        provider.registerRegisters(this);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.registers.IRegisterTable#addRegisterSet(com.belbelio.debug.core.interfaces.registers.RegisterSetKey)
     */
    @Override
    public IRegisterSet addRegisterSet(RegisterSetKey key) throws RegisterException, DebugException {
        if (registerSets.containsKey(key)) {
            // Keys are unique within a table; adding an existing key fails without replacing the
            // set.
            throw new RegisterException(Messages.REGISTER_SET_ALREADY_EXISTS.format(key));
        }

        RegisterSet set = new RegisterSet(connection, key);
        registerSets.put(key, set);
        return set;
    }

    /**
     * Delete a specific register set.
     * <p>Also erases the symbols that were used to store the contents of the register.</p>
     *
     * @param registerSet register set to be deleted
     * @throws RegisterException if there is no such register set
     * @throws DebugException on failure to erase symbols
     */
    public void deleteRegisterSet(IRegisterSet registerSet) throws RegisterException, DebugException {
        // Sets are matched by key only, so any set with a registered key is accepted here.
        if (!registerSets.containsKey(registerSet.getKey())) {
            throw new RegisterException(Messages.NO_SUCH_REGISTER_SET.format(registerSet.getKey()));
        }

        // The set is removed before its symbols are erased. If erase fails, the set is already
        // gone from the table.
        RegisterSet set = registerSets.remove(registerSet.getKey());
        set.erase();
    }

    /**
     * Retrieve a register set for a given key.
     *
     * @param key associated key from which to perform the retrieval
     * @return the register set
     * @throws RegisterException if there is no such register set
     *
     * @see com.belbelio.debug.core.interfaces.registers.IRegisterTable#getRegisterSet(RegisterSetKey)
     */
    @Override
    public IRegisterSet getRegisterSet(RegisterSetKey key) throws RegisterException {
        IRegisterSet set = registerSets.get(key);
        if (set == null) {
            throw new RegisterException(Messages.NO_SUCH_REGISTER_SET.format(key));
        }

        return set;
    }

    /**
     * List all the register sets associated with this context.
     *
     * @see com.belbelio.debug.core.interfaces.registers.IRegisterTable#listRegisterSets()
     */
    @Override
    public Collection<IRegisterSet> listRegisterSets() {
        // The returned view is read-only but live, so sets added or deleted later show up in it.
        // Iteration follows insertion order.
        return Collections.unmodifiableCollection(registerSets.values());
    }

    /**
     * List all of the valid register set:type keys for this context.
     *
     * @return a non-modifiable Set of keys for the register table.
     */
    public Set<RegisterSetKey> listRegisterSetKeys() {
        // A live, read-only view in insertion order; it reflects later additions and deletions.
        return Collections.unmodifiableSet(registerSets.keySet());
    }

    /**
     * Retrieve the default register-set key for this table's operating system.
     *
     * @see com.belbelio.debug.core.interfaces.registers.IRegisterTable#getDefaultRegisterSetKey(IExecutionContext)
     */
    @Override
    public RegisterSetKey getDefaultRegisterSetKey(IExecutionContext execContext) {
        // The execution context is not consulted. This returns null until setDefaultRegisterSetKey
        // has been called.
        return defaultKey;
    }

    /**
     * Set the default register-set key for this table's operating system.
     *
     * @param key key identifying a register-set
     */
    public void setDefaultRegisterSetKey(RegisterSetKey key) {
        defaultKey = key;
    }

    /**
     * Find the specified register in this context.
     *
     * @see com.belbelio.debug.core.interfaces.registers.IRegisterTable#findRegister(List, IRegisterName)
     */
    @Override
    public IRegister findRegister(List<RegisterSetKey> keys, IRegisterName name) throws DebugException,
            RegisterNotFoundException {
        IRegister register = findRegisterOrNull(keys, name);
        if (register == null) {
            throw new RegisterNotFoundException(Messages.NO_SUCH_REGISTER.format(name.getName()), name);
        }
        return register;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.registers.IRegisterTable#findRegisterOrNull(List, IRegisterName)
     */
    @Override
    public IRegister findRegisterOrNull(List<RegisterSetKey> keys, IRegisterName name) {
        // Keys are searched in list order, and the first set holding the name wins, so the
        // caller's key order decides precedence.
        for (RegisterSetKey key : keys) {
            RegisterSet set = registerSets.get(key);
            if (set == null) {
                continue;
            }
            IRegister register = set.findRegisterOrNull(name);
            if (register != null) {
                return register;
            }
        }

        return null;
    }

    @Override
    public IRegisterGroup findRegisterGroup(List<RegisterSetKey> keys, String name) throws RegisterException {
        for (RegisterSetKey key : keys) {
            // A set without the group only moves the search to the next key. The exception is
            // raised only after every key has been tried.
            try {
                RegisterSet set = registerSets.get(key);
                if (set == null) {
                    continue;
                }
                return set.findRegisterGroup(name);
            } catch (RegisterException e) {
                continue;
            }
        }
        throw new RegisterException(Messages.NO_SUCH_REGISTER_GROUP.format(name));
    }

    /**
     * A named register set, holding a root register group.
     *
     */
    private static class RegisterSet implements IRegisterSet {
        /**
         * Symbol-factory for creating register-set symbols.
         */
        private static final SymbolFactory FACTORY = new SymbolFactory();

        /**
         * Register-set name.
         */
        private final RegisterSetKey key;

        private final RegisterGroup root;

        /**
         * Constructs a new register set.
         *
         * @param connection associated connection
         * @param key register set name
         * @throws DebugException on failure to create symbol-table entries
         */
        protected RegisterSet(IConnection connection, RegisterSetKey key) throws DebugException {
            this.key = key;

            ISymbolController symbolController = connection.getSymbolController();
            ISymbolTable symbolTable = symbolController.getSymbolTable();

            IRootSymbol rootSymbol = symbolTable.getRootSymbol();

            // Each set gets its own symbol, named by the key's encoded name, directly under the
            // symbol table's root.
            IRegisterSetSymbol rootGroupSymbol = FACTORY.createRegisterSetSymbol(rootSymbol, key.getEncodedName());
            // Register-set symbols match names without regard to case, like the group and register
            // symbols below them.
            rootGroupSymbol.setCaseInsensitiveName(Boolean.TRUE);

            // The root group has an empty name and description and holds the set's symbol. Its
            // subgroups get symbols because that symbol has the root symbol as parent.
            root = new RegisterGroup(connection, "", "", rootGroupSymbol);
        }

        /**
         * @return the register set name
         */
        @Override
        public RegisterSetKey getKey() {
            return key;
        }

        /**
         * @return the root register group.
         */
        @Override
        public IRegisterGroup getRootRegisterGroup() {
            return root;
        }

        public IRegisterGroup findRegisterGroup(String name) throws RegisterException {
            return root.findRegisterGroup(name);
        }

        public IRegister findRegister(IRegisterName name) throws DebugException, RegisterNotFoundException {
            return root.findRegister(name);
        }

        @Override
        public IRegister findRegisterOrNull(IRegisterName name) {
            return root.findRegisterOrNull(name);
        }

        /**
         * Erase all the symbols in the register set.
         *
         * @throws DebugException on failure to erase a register-set symbol
         */
        protected void erase() throws DebugException {
            root.erase();
        }
    }

    /**
     * A definition for a group name and its associated register group.
     *
     */
    private static class RegisterGroup implements IRegisterGroup {
        /**
         * Symbol-factory for creating register-group symbols.
         */
        private static final SymbolFactory FACTORY = new SymbolFactory();

        /**
         * Register group name, by register-name map.
         */
        private final Map<IRegisterName, IRegister> registers = new LinkedHashMap<>();

        /**
         * Map of sub-groups contained by this group. The key is the group name, lower-cased, in order to perform
         * string searches in a case-insensitive manner.
         */
        private final Map<String, IRegisterGroup> subGroups = new LinkedHashMap<>();

        /**
         * Associated connection to be used by registers.
         */
        private final IConnection connection;

        /**
         * Group's name.
         */
        private final String name;

        /**
         * Group's description.
         */
        private final String description;

        /**
         * Group's symbol.
         */
        private final IScopeSymbol groupSymbol;

        /**
         * The pattern to match a register table name.
         */
        private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z_][0-9A-Za-z_]*");

        /**
         * The pattern to match a field or enumerator identifier.
         */
        private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z0-9_$]+");

        /**
         * Construct a new register group.
         *
         * @param connection connection to be used for accessing the register table
         * @param name group's name
         * @param description group's description
         * @param symbol group's symbol
         */
        protected RegisterGroup(IConnection connection, String name, String description, IScopeSymbol symbol) {
            this.connection = connection;
            this.name = name;
            this.description = description;
            this.groupSymbol = symbol;
        }

        /**
         * @see com.belbelio.debug.core.interfaces.registers.IRegisterGroup#getName()
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * @return the group's description
         */
        public String getDescription() {
            return description;
        }

        /**
         * @see com.belbelio.debug.core.interfaces.registers.IRegisterGroup#findRegister(IRegisterName)
         */
        @Override
        public IRegister findRegister(IRegisterName name) throws DebugException, RegisterNotFoundException {
            IRegister register = findRegisterOrNull(name);
            if (register == null) {
                throw new RegisterNotFoundException(Messages.NO_SUCH_REGISTER.format(name.getName()), name);
            }
            return register;
        }

        @Override
        public IRegister findRegisterOrNull(IRegisterName name) {
            // Registers directly in this group are checked first, then each subgroup depth-first
            // in insertion order; the first match wins.
            IRegister register = registers.get(name);
            if (register != null) {
                return register;
            }

            /**
             * Look for a register in sub-groups.
             */
            for (IRegisterGroup child : subGroups.values()) {
                register = child.findRegisterOrNull(name);
                if (register != null) {
                    return register;
                }
            }

            return null;
        }

        /**
         * List all of the registers associated with this particular group.
         *
         * @return a non-modifiable collections containing all registers.
         * @throws DebugException on any error obtaining register names.
         *
         * @see com.belbelio.debug.core.interfaces.registers.IRegisterGroup#listRegisters()
         */
        @Override
        public Collection<IRegister> listRegisters() throws DebugException {
            // A live, read-only view of this group's direct registers only; registers in subgroups
            // are not included.
            return Collections.unmodifiableCollection(registers.values());
        }

        /**
         * Add a register into the table using a register name as a key.
         * <p>The method is called via the register provider interface to add a new set of registers into the system.</p>
         *
         * @param register register to be added to this symbol context.
         * @throws DebugException on failure to add a symbol for a register into the symbol table
         * @throws RegisterException if a register with same name already exists
         *
         * @see com.belbelio.debug.core.interfaces.registers.IRegisterGroup#addRegister(IRegister)
         */
        @Override
        public void addRegister(IRegister register) throws DebugException, RegisterException {
            // Duplicate names are rejected before any wrapping or symbol creation, so a rejected
            // register leaves this group unchanged.
            if (registers.containsKey(register.getName())) {
                throw new RegisterException(Messages.DUPLICATE_REGISTER_ADDED.format(register.getName().getName(),
                        getName()));
            }

            // Non-wrapper registers are wrapped first, so the group, the symbol and the map entry
            // all refer to the wrapper, not to the caller's object.
            if (!(register instanceof RegisterWrapper)) {
                register = new RegisterWrapper(this.connection, register);
            }

            // The group must be set before the symbol is built, and the map entry is added last.
            // If symbol creation throws, the register is not listed, but its group property is
            // already set.
            register.getProperties().setRegisterGroup(this);
            populateRegisterInfoIntoSymbolTable(register);
            registers.put(register.getName(), register);
        }

        /**
         * Remove the specified register.
         * <p>
         * Also erases the symbols used to store the contents of the register.
         * </p>
         *
         * @param register register to be deleted
         * @throws DebugException on failure to erase the symbols
         *
         * @see IRegisterGroup#deleteRegister(IRegister)
         */
        @Override
        public void deleteRegister(IRegister register) throws DebugException, RegisterException {
            IRegisterName regName = register.getName();
            register = registers.remove(regName);
            if (register == null) {
                throw new RegisterException(Messages.NO_SUCH_REGISTER.format(regName.getName()));
            }
            if (register.getProperties().hasSymbol()) {
                ISymbol symbol = register.getProperties().getSymbol();
                symbol.erase();
                // Detaching the symbol lets the same register be added to a group again without
                // tripping the duplicate-symbol check.
                register.getProperties().removeSymbol();
            }
        }

        /**
         * Find the specified register group in this group or its sub-groups.
         *
         * @param name name of the group
         * @return the register group
         * @throws RegisterException if there is no such register group
         */
        public IRegisterGroup findRegisterGroup(String name) throws RegisterException {
            IRegisterGroup group = findRegisterGroupOrNull(name);
            if (group != null) {
                return group;
            }
            throw new RegisterException(Messages.NO_SUCH_REGISTER_GROUP.format(name));
        }

        /**
         * @see com.belbelio.debug.core.interfaces.registers.IRegisterGroup#findRegisterGroupOrNull(String)
         */
        @Override
        public IRegisterGroup findRegisterGroupOrNull(String name) {
            // Keys are lower-cased, so lookup ignores case. Direct children are checked before any
            // deeper group, so a near match wins over a deeper one with the same name.
            IRegisterGroup result = subGroups.get(name.toLowerCase());
            if (result != null) {
                return result;
            }

            /**
             * Look for a group in sub-groups.
             */
            for (IRegisterGroup child : subGroups.values()) {
                result = child.findRegisterGroupOrNull(name);
                if (result != null) {
                    return result;
                }
            }

            return null;
        }

        /**
         * List all of the register groups associated with this register group.
         *
         * @return a non-modifiable collections containing all register groups.
         *
         * @see com.belbelio.debug.core.interfaces.registers.IRegisterGroup#listRegisterGroups()
         */
        @Override
        public Collection<IRegisterGroup> listRegisterGroups() {
            // Only direct subgroups are listed, in creation order.
            return Collections.unmodifiableCollection(subGroups.values());
        }

        /**
         * Create a new register group.
         *
         * @param name group's name
         * @param description group's description
         * @throws RegisterException if a register group with the same name already exists
         * @throws DebugException on failure to validate group name
         */
        @Override
        public IRegisterGroup createRegisterGroup(String name, String description) throws DebugException,
                RegisterException {
            // The duplicate check ignores case, so "Core" and "core" clash in the same group.
            if (subGroups.containsKey(name.toLowerCase())) {
                throw new RegisterException(Messages.DUPLICATE_REGISTER_TABLE_ADDED.format(name, getName()));
            }

            // Empty names pass checkName; only non-empty names must match NAME_PATTERN.
            checkName(name);

            IRegisterGroupSymbol subGroupSymbol = null;
            // A subgroup gets a symbol only when this group's symbol exists and has a parent. A
            // group created without a symbol passes null to all of its descendants.
            if (groupSymbol != null && groupSymbol.getParentSymbol() != null) {
                // Group symbols use the same "$" prefix as register symbols.
                subGroupSymbol = FACTORY.createRegisterGroupSymbol(groupSymbol, new StringBuilder("$").append(name)
                        .toString());
                subGroupSymbol.setCaseInsensitiveName(Boolean.TRUE);

                // Empty descriptions are not attached to the symbol; null and "" are treated the
                // same.
                if (description != null && !description.isEmpty()) {
                    subGroupSymbol.setDescription(new UnlocalisedMessage(description));
                }
            }

            RegisterGroup group = new RegisterGroup(this.connection, name, description, subGroupSymbol);
            subGroups.put(name.toLowerCase(), group);

            return group;
        }

        /**
         * Erase all the symbols in the register group.
         *
         * @throws DebugException on failure to erase the group symbol
         */
        protected void erase() throws DebugException {
            // Only a set's root group is erased, through RegisterSet.erase, and its symbol is
            // always created in the RegisterSet constructor.
            groupSymbol.erase();
        }

        /**
         * Create a top-level symbol in a symbol-table for the given register.
         *
         * @param register register whose symbol is to be populated into the symbol-table
         *
         * @throws DebugException if there is an issue creating the internal variable
         */
        protected void populateRegisterInfoIntoSymbolTable(IRegister register) throws DebugException {
            final ISymbolController symbolContext = connection.getSymbolController();
            final ISymbolTable symbolTable = symbolContext.getSymbolTable();
            final ISymbolFactory symbolFactory = symbolTable.getSymbolFactory();
            // Same object as symbolFactory, passed on to addRegVarToGroup.
            final ISymbolFactory factory = symbolFactory;

            // Create a type symbol for the register
            final List<IRegisterField> fields = register.getFields();

            // Base the unnamed registers' type on its preferred display format,
            // and size
            //
            final int size = register.getSize();
            ITypeSymbol sizeType;

            // An explicit type in the register properties overrides any size- or format-based
            // choice.
            if (register.getProperties().hasType()) {
                sizeType = register.getProperties().getType();

            } else {
                // Without a preferred format the register falls to the default branch and gets an
                // unsigned type.
                DisplayFormat displayFormat = DisplayFormat.HEX;

                if (register.getProperties().hasPreferredDisplayFormat()) {
                    displayFormat = register.getProperties().getPreferredDisplayFormat();
                }

                // Sizes are in bits, and the smallest type that fits is chosen. A 12-bit INT
                // register becomes short, a 48-bit HEX register becomes unsigned long long, and
                // anything over 64 bits becomes a 128-bit type, or double for FLOAT.
                switch (displayFormat) {
                case FLOAT:
                    if (size <= 16) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "__fp16");
                    } else if (size <= 32) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "float");
                    } else {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "double");
                    }
                    break;

                case INT:
                    if (size <= 8) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "signed char");
                    } else if (size <= 16) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "short");
                    } else if (size <= 32) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "int");
                    } else if (size <= 64) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "long long");
                    } else {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "__int128");
                    }
                    break;

                default:
                    if (size <= 8) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned char");
                    } else if (size <= 16) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned short");
                    } else if (size <= 32) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned int");
                    } else if (size <= 64) {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned long long");
                    } else {
                        sizeType = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned __int128");
                    }
                    break;
                }
            }

            // Final copy of the chosen type so the anonymous enumerator locations below can
            // capture it.
            final ITypeSymbol type = sizeType;
            IStructuredTypeSymbol structType = null;

            // A null field list produces no struct type at all. An empty list produces a struct
            // with no members. Unreadable registers never get fields.
            if (fields != null && bitfield_supported(register)) {
                // create the struct type holding the register's fields
                structType = symbolFactory.createStructTypeSymbol(groupSymbol, "");

                for (IRegisterField field : fields) {
                    String fieldName = field.getName();

                    // A malformed field name drops only that field. The struct and the register
                    // symbol are still created.
                    if (!isIdentifier(fieldName)) {
                        log.warn(Messages.MALFORMED_REGISTER_FIELD.format(fieldName, register.getName()));
                    } else {
                        IMemberSymbol memberType = symbolFactory.createMemberSymbol(structType, fieldName, null, null);
                        memberType.setCaseInsensitiveName(Boolean.TRUE);
                        final ITypeSymbol innerType;

                        // create enumeration values, if we have them.
                        if (field.getEnumValues() != null) {
                            IEnumerationTypeSymbol enumType = symbolFactory.createEnumerationTypeSymbol(groupSymbol, "",
                                    null);
                            // Enumerations are based on the register's base type, so their values
                            // take the register's width and signedness.
                            enumType.setType(type);

                            Map<String, Integer> enumVals = field.getEnumValues();
                            for (Map.Entry<String, Integer> enumVal : enumVals.entrySet()) {
                                String enumeratorId = enumVal.getKey();

                                // Ensure the prototype name is valid.
                                if (!isIdentifier(enumeratorId)) {
                                    log.warn(Messages.MALFORMED_ENUMERATOR_NAME.format(enumeratorId,
                                            register.getName()));
                                    // A malformed enumerator is skipped with a warning; the field
                                    // still gets the enumeration type with its remaining
                                    // enumerators.
                                    continue;
                                }

                                // Final copy captured by the anonymous location below, so each
                                // enumerator evaluates to its own value.
                                final Map.Entry<String, Integer> enumVal2 = enumVal;
                                IEnumeratorSymbol enumarator = symbolFactory.createEnumeratorSymbol(enumType,
                                        enumeratorId, null);
                                enumarator.setLocation(new ILocationDescription() {
                                    @Override
                                    public IExpressionValue evaluate(final ISymbolContext context, ITypeSymbol resultType)
                                            throws DebugException, TargetException {
                                        // Create an internal variable location.
                                        //
                                        final LocationValue loc = new LocationValue(size, size, 0L, ByteManipulator
                                                .bytesFromInt(enumVal2.getValue().intValue()), ByteOrder.BE);
                                        return new ExpressionValue(context, type, loc);
                                    }
                                });
                            }
                            innerType = enumType;
                        } else {
                            innerType = type;
                        }
                        // The member's declared type stays the register's base type. The
                        // enumeration type reaches only the member location, through innerType.
                        memberType.setType(type);

                        IMemberLocationDescription location = getMemberLocation(register, field, innerType);
                        memberType.setMemberLocation(location);

                        String desc = field.getDescription();
                        if (desc != null) {
                            memberType.setDescription(new UnlocalisedMessage(desc));
                        }

                        String displayName = field.getDisplayName();
                        if (displayName != null) {
                            memberType.setDisplayName(displayName);
                        }

                        DisplayFormat displayFormat = field.getPreferredDisplayFormat();
                        if (displayFormat != null) {
                            memberType.setPreferedDisplayFormat(displayFormat);
                        }
                    }
                }
            }

            addRegVarToGroup(register, factory, type, structType, groupSymbol);
        }

        /**
         * Validates whether a register supports bit-field operations.
         * <p>
         * Bit-fields are only created for registers that explicitly report read access.
         * </p>
         *
         * @param register register to be evaluated
         * @return {@code true} if the register supports bit-field operations, otherwise {@code false}.
         * @throws DebugException on failure to obtain read-access register property
         */
        private boolean bitfield_supported(IRegister register) throws RegisterException, PropertyException,
                DebugException {
            // Both conditions are needed: a register that does not report read access at all is
            // treated the same as one that is unreadable.
            if (register.getProperties().hasReadAccess() && register.getProperties().getReadAccess()) {
                return true;
            }

            return false;
        }

        /**
         * Determine the location of a register or bit-field.
         * <p>
         * The location return a expression value that wraps the current contents of a register with read/write access.
         * </p>
         *
         * @param register associated register owning the field
         * @param field element representing an offset into a register
         * @param intType the integer type of the bitfield
         *
         * @return a location representing a register or bit field
         * @throws DebugException if there is an error getting the location.
         */
        private IMemberLocationDescription getMemberLocation(final IRegister register, final IRegisterField field,
                final ITypeSymbol intType) throws DebugException {
            IMemberLocationDescription location = new IMemberLocationDescription() {
                @Override
                public IExpressionValue evaluate(ISymbolContext context, IExpressionValue baseLocation)
                        throws DebugException, TargetException {
                    int regSize = register.getSize();
                    boolean writable = field.isWritable();
                    boolean readable = field.isReadable();

                    List<IRegisterField.Bits> bitsList = field.getFieldBits();
                    ExpressionLocationFactory factory = new ExpressionLocationFactory();

                    // A single range maps directly onto the register; two or more ranges are
                    // stitched together as pieces in list order.
                    if (bitsList.size() == 1) {
                        // If we have only one range:
                        IRegisterField.Bits bits = bitsList.get(0);
                        // Field bit offsets count up from bit 0, but the location takes the
                        // distance from the opposite end of the register. For example, in a 32-bit
                        // register a field at offset 4 with size 8 becomes 32 - 4 - 8 = 20.
                        return factory.createRegisterLocation(context, intType, register.getSize(), bits.size,
                                (regSize - bits.offset - bits.size), writable, readable, register);

                    } else {
                        // Total width of the field is the sum of all its ranges, so ranges of 3
                        // and 5 bits make an 8-bit value. An empty bits list also lands here and
                        // yields a piece location of size 0 with no pieces.
                        int size = 0;

                        // .. or more than one range:
                        List<ILocation> pieces = new ArrayList<>();
                        for (IRegisterField.Bits bits : bitsList) {
                            size += bits.size;
                            // Each range is converted the same way as the single-range case.
                            // Ranges of 3 bits at offset 0 and 5 bits at offset 8 in a 16-bit
                            // register give pieces at 13 and 3.
                            ILocation regPiece = new LocationRegister(register.getSize(), bits.size, regSize
                                    - bits.offset - bits.size, writable, readable, register);
                            pieces.add(regPiece);
                        }
                        return factory.createPieceLocation(context, intType, size, pieces);
                    }
                }
            };
            return location;
        }

        /**
         * Create the register symbol for a register and add it to the group's symbol.
         *
         * @param register register to be added
         * @param factory factory used to create the symbol
         * @param type type of the register
         * @param structType bit-field struct type of the register, or {@code null}
         * @param groupSymbol symbol of the owning group
         * @throws DebugException if the register already has a symbol or the symbol cannot be created
         */
        private void addRegVarToGroup(final IRegister register, final ISymbolFactory factory, final ITypeSymbol type,
                final ITypeSymbol structType, IScopeSymbol groupSymbol) throws DebugException {
            final RegisterProperties regProps = register.getProperties();

            final String regNameText = register.getName().getName();

            // Adding a register that already carries a symbol is refused. deleteRegister removes
            // the symbol so the register can be added again.
            if (regProps.hasSymbol()) {
                throw new SymbolException(Messages.REGISTER_ADDED_TO_SYMBOL_TABLE_TWICE.format(regNameText));
            }

            // Register symbols are named with a "$" prefix, the same as subgroup symbols, for
            // example "$r0".
            IRegisterSymbol regVar = factory.createRegisterSymbol(groupSymbol, new StringBuilder("$")
                    .append(regNameText).toString(), null);
            regVar.setType(type);

            if (structType != null) {
                // The bit-field struct, when there is one, is attached as a secondary type
                // alongside the register's main type.
                regVar.setSecondaryType(structType);
            }

            regVar.setLocation(new ILocationDescription() {
                @Override
                public IExpressionValue evaluate(final ISymbolContext context, ITypeSymbol type)
                        throws DebugException, TargetException {

                    // If the current context has a stack frame, and that
                    // stack-frame has a matching register, then use the
                    // contextual register.
                    //
                    IStackFrame stackFrame = context.getStackFrame();
                    IRegisterName regName = register.getName();

                    IRegister stackRegister = null;

                    if (stackFrame != null) {
                        try {
                            // A frame without this register is not an error; the lookup simply
                            // falls back to the table register.
                            stackRegister = stackFrame.findRegister(regName);
                        } catch (RegisterNotFoundException ex) {
                            // ignore the exception
                        }
                    }

                    // A register found in the current stack frame takes precedence over the
                    // table's own register. If there is no frame, or the frame has no such
                    // register, the table register is used.
                    final IRegister contextualRegister = (stackRegister != null) ? stackRegister : register;

                    // Create a register location covering the whole contents of the contextual register.
                    //
                    final ILocation loc = new LocationRegister(contextualRegister.getSize(),
                            contextualRegister.getSize(), 0L, true, true, contextualRegister) {
                        // Reports the size of the register chosen for this evaluation, which may
                        // be a stack-frame register rather than the one the symbol was built for.
                        @Override
                        public long getSize() throws DebugException {
                            // always return the contextual register size
                            return contextualRegister.getSize();
                        }

                        @Override
                        public void writeTyped(IExecutionContext execContext, byte[] data, int wordSize)
                                throws DebugException {
                            // Sizes here are in bits, so data.length is scaled by 8. Writing 8
                            // bytes into a 32-bit register gives 64 > 32 and is rejected, while
                            // shorter data is passed through.
                            if (data.length * 8 > contextualRegister.getSize()) {
                                String name = register.getName().getName();
                                int regSize = contextualRegister.getSize();
                                throw new DebugException(Messages.VALUE_DOESNT_FIT.format(name, regSize,
                                        data.length * 8));
                            }
                            super.writeTyped(execContext, data, wordSize);
                        }
                    };

                    // register will allocate data for 'loc'
                    return new ExpressionValue(context, type, structType, loc) {
                        // Returning true makes the value allocate storage to fit the target type
                        // rather than using a fixed buffer.
                        @Override
                        public boolean coerceDataToContain() throws DebugException {
                            // Allocate storage for the register according to the size of the target type.
                            return true;
                        }
                    };
                }
            });

            regVar.setCaseInsensitiveName(Boolean.TRUE);

            if (regProps.hasDescription()) {
                regVar.setDescription(new UnlocalisedMessage(regProps.getDescription()));
            }

            if (regProps.hasDisplayName()) {
                regVar.setDisplayName(regProps.getDisplayName());
            }

            // Recording the symbol here is what makes a second add of this register fail in the
            // check above.
            regProps.setSymbol(regVar);

            if (regProps.hasPreferredDisplayFormat()) {
                regVar.setPreferedDisplayFormat(regProps.getPreferredDisplayFormat());
            }

            // The base address is set only when the register reports one.
            IAddress address = register.registerAddress();
            if (address != null) {
                regVar.setBaseAddress(address);
            }
        }

        /**
         * Checks whether a register-table name is acceptable.
         *
         * @param name to be checked
         * @throws DebugException if the name is not acceptable.
         */
        private void checkName(String name) throws DebugException {
            // A group name must start with a letter or underscore. Field and enumerator names,
            // checked by isIdentifier, may also start with a digit or contain "$".
            if (!name.isEmpty() && !NAME_PATTERN.matcher(name).matches()) {
                throw new DebugException(Messages.INVALID_REGISTER_TABLE_NAME.format(name));
            }
        }

        /**
         * @param name to be checked
         * @return true if the name is valid.
         */
        private boolean isIdentifier(String name) {
            // The pattern needs at least one character, so an empty field or enumerator name is
            // rejected.
            return IDENTIFIER_PATTERN.matcher(name).matches();
        }

        /**
         * @return the string representation of a register group.
         */
        @Override
        public String toString() {

            StringBuilder b = new StringBuilder();

            b.append("(");
            b.append(name);
            b.append(")");

            return b.toString();
        }
    }
}
