/*
 * Models a typedef symbol that keeps its own name, target type, source file, line, column and
 * artificial flag, and exposes them both through the generic property-key interface and through
 * typed getters and setters. Each value has a sentinel meaning unset (null, NO_LINE, NO_COLUMN or
 * a clear top bit), and each has-method tests that sentinel. The typed getters return the stored
 * value when it is set and fall back to the superclass otherwise. The column and the artificial
 * flag share one int: the top bit is the flag and the low 31 bits hold the column. The typedef
 * reports no qualifiers and resolves its underlying type through its target type.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractTypeSymbol;
import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypedefSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;

import java.util.ArrayList;
import java.util.List;

public class DwarfTypedefSymbol extends AbstractTypeSymbol implements ITypedefSymbol {

    /**
     * Integer.MAX_VALUE sets all 31 column bits and leaves the flag bit clear, so the initial
     * packed value means "not artificial, column unset".
     */
    private static final int NO_COLUMN = Integer.MAX_VALUE;
    /**
     * A line of -1 means unset; any other stored line counts as present.
     */
    private static final int NO_LINE = -1;

    private String name;
    private ITypeSymbol type;
    private ISourceFileName file;
    private int line;
    /**
     * Bit 31 is the artificial flag and bits 0 to 30 are the column; the private helpers at the
     * end of the class are the only code that reads or writes it.
     */
    private int columnAndArtificial;

    DwarfTypedefSymbol(IScopeSymbol parent, String name) throws DebugException {
        super(parent, null);

        this.name = name;
        this.type = null;
        this.file = null;
        this.line = NO_LINE;
        this.columnAndArtificial = NO_COLUMN;
    }

    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.TYPEDEF;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) throws DebugException {
        this.name = name;
    }

    @Override
    public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException {
        if (key == SymbolProperties.ARTIFICIAL) {
            // For the five known keys this method never throws for an unset value: each typed
            // getter falls back to the superclass. Values are boxed to Boolean or Long.
            return (T) Boolean.valueOf(getArtificial());
        } else if (key == SymbolProperties.SOURCE_COLUMN) {
            return (T) Long.valueOf(getSourceColumn());
        } else if (key == SymbolProperties.SOURCE_FILE) {
            return (T) getSourceFile();
        } else if (key == SymbolProperties.SOURCE_LINE) {
            return (T) Long.valueOf(getSourceLine());
        } else if (key == SymbolProperties.TYPE) {
            return (T) getType();
        } else {
            // Unlike the reference type symbol, unknown keys are not passed to the superclass;
            // they are rejected here.
            throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(new Object[]{key}));
        }
    }

    @Override
    public List<SymbolPropertyKey<?>> getPropertyKeys() {
        List<SymbolPropertyKey<?>> propertyKeys;

        // A new list built only from this class's five properties; no superclass keys are
        // included.
        propertyKeys = new ArrayList<SymbolPropertyKey<?>>();
        try {
            if (hasArtificial() == true) {
                propertyKeys.add(SymbolProperties.ARTIFICIAL);
            }
            if (hasSourceColumn() == true) {
                propertyKeys.add(SymbolProperties.SOURCE_COLUMN);
            }
            if (hasSourceFile() == true) {
                propertyKeys.add(SymbolProperties.SOURCE_FILE);
            }
            if (hasSourceLine() == true) {
                propertyKeys.add(SymbolProperties.SOURCE_LINE);
            }
            if (hasType() == true) {
                propertyKeys.add(SymbolProperties.TYPE);
            }
        } catch (DebugException debugException) {
            // This should never happen.
        }

        return propertyKeys;
    }

    @Override
    public <T> void setProperty(SymbolPropertyKey<T> key, T value) throws DebugException, PropertyException {
        if (key == SymbolProperties.ARTIFICIAL) {
            // Unboxing a null Boolean or Long here throws NullPointerException; Long values are
            // then narrowed to int by the typed setters.
            setArtificial((Boolean) value);
        } else if (key == SymbolProperties.SOURCE_COLUMN) {
            setSourceColumn((Long) value);
        } else if (key == SymbolProperties.SOURCE_FILE) {
            setSourceFile((ISourceFileName) value);
        } else if (key == SymbolProperties.SOURCE_LINE) {
            setSourceLine((Long) value);
        } else if (key == SymbolProperties.TYPE) {
            setType((ITypeSymbol) value);
        } else {
            throw new PropertyException(Messages.PROPERTY_CANNOT_BE_SET.format(new Object[]{key}));
        }
    }

    @Override
    public ISymbolProperties getProperties() throws DebugException {
        return this;
    }

    @Override
    public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
        if (key == SymbolProperties.ARTIFICIAL) {
            return hasArtificial();
        } else if (key == SymbolProperties.SOURCE_COLUMN) {
            return hasSourceColumn();
        } else if (key == SymbolProperties.SOURCE_FILE) {
            return hasSourceFile();
        } else if (key == SymbolProperties.SOURCE_LINE) {
            return hasSourceLine();
        } else if (key == SymbolProperties.TYPE) {
            return hasType();
        } else {
            // Unknown keys report false rather than throwing.
            return false;
        }
    }

    @Override
    public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
        if (key == SymbolProperties.ARTIFICIAL) {
            // Removing the flag or the column leaves the other intact, because the helpers each
            // mask only their own bits. Unknown keys are ignored without error.
            setArtificialFlag(false);
        } else if (key == SymbolProperties.SOURCE_COLUMN) {
            setColumn(NO_COLUMN);
        } else if (key == SymbolProperties.SOURCE_FILE) {
            this.file = null;
        } else if (key == SymbolProperties.SOURCE_LINE) {
            this.line = NO_LINE;
        } else if (key == SymbolProperties.TYPE) {
            this.type = null;
        }
    }

    /**
     * Applies the same five checks as getPropertyKeys, so it equals that list's length.
     */
    public int size() {
        int size;

        size = 0;

        try {
            if (hasArtificial() == true) {
                size++;
            }
            if (hasSourceColumn() == true) {
                size++;
            }
            if (hasSourceFile() == true) {
                size++;
            }
            if (hasSourceLine() == true) {
                size++;
            }
            if (hasType() == true) {
                size++;
            }
        } catch (DebugException e) {
            // This should never happen.
        }

        return size;
    }

    @Override
    public boolean getArtificial() throws DebugException {
        if (hasArtificial() == true) {
            return getArtificialFlag();
        } else {
            return super.getArtificial();
        }
    }

    @Override
    public long getSourceColumn() throws DebugException {
        if (hasSourceColumn() == true) {
            return getColumn();
        } else {
            return super.getSourceColumn();
        }
    }

    @Override
    public ISourceFileName getSourceFile() throws DebugException {
        if (hasSourceFile() == true) {
            return this.file;
        } else {
            return super.getSourceFile();
        }
    }

    @Override
    public long getSourceLine() throws DebugException {
        if (hasSourceLine() == true) {
            return this.line;
        } else {
            return super.getSourceLine();
        }
    }

    @Override
    public ITypeSymbol getType() throws DebugException {
        if (hasType() == true) {
            return this.type;
        } else {
            return super.getType();
        }
    }

    @Override
    public boolean hasArtificial() throws DebugException {
        // The flag doubles as its own presence test, so an explicit false reads as unset and
        // getArtificial then returns the superclass value.
        return getArtificialFlag();
    }

    @Override
    public boolean hasSourceColumn() throws DebugException {
        // Example: a packed value of 0x8000000C gives column 12, which differs from NO_COLUMN, so
        // the column counts as set.
        if (getColumn() != NO_COLUMN) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasSourceFile() throws DebugException {
        if (this.file != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasSourceLine() throws DebugException {
        if (this.line != NO_LINE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasType() throws DebugException {
        if (this.type != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setArtificial(boolean value) throws DebugException {
        setArtificialFlag(value);
    }

    @Override
    public void setSourceColumn(long value) throws DebugException {
        // Only the low 32 bits survive the cast. For the column and the flag to read back
        // unchanged, the value must lie between 0 and 0x7FFFFFFE; storing NO_COLUMN reads as
        // unset.
        setColumn((int) value);
    }

    @Override
    public void setSourceFile(ISourceFileName sourceFileName) throws DebugException {
        this.file = sourceFileName;
    }

    @Override
    public void setSourceLine(long value) throws DebugException {
        // Truncated to int; storing -1 makes the line read as unset.
        this.line = (int) value;
    }

    @Override
    public void setType(ITypeSymbol type) throws DebugException {
        this.type = type;
    }

    private boolean getArtificialFlag() {
        // Tests bit 31 alone, independent of the column bits.
        if ((this.columnAndArtificial & 0x80000000) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setArtificialFlag(boolean flag) {
        if (flag == true) {
            this.columnAndArtificial |= 0x80000000;
        } else {
            // Clears only bit 31, so the stored column is kept.
            this.columnAndArtificial &= 0x7FFFFFFF;
        }
    }

    private int getColumn() {
        // Masks off the flag. Example: 0x8000000C gives 12.
        return columnAndArtificial & 0x7FFFFFFF;
    }

    private void setColumn(int column) {
        // Keeps bit 31 and replaces the low bits. Example: with the flag set, setColumn(5) yields
        // 0x80000005.
        this.columnAndArtificial = (this.columnAndArtificial & 0x80000000) | column;
    }

    /**
     * Unlike getUnderlyingType, this does not follow the target type.
     */
    @Override
    public ITypeSymbol getUnqualifiedType() throws DebugException {
        // No type qualification.
        return this;
    }

    @Override
    public ITypeSymbol getUnderlyingType() throws DebugException {
        // Resolves through the target type; without one there is no underlying type.
        if (hasType() == true) {
            // Each typedef in a chain delegates to its target, so nested typedefs resolve
            // recursively down to a type that is not a typedef.
            return this.type.getUnderlyingType();
        }
        return this;
    }

    @Override
    public boolean isConst() throws DebugException {
        // Not const qualified.
        return false;
    }

    @Override
    public boolean isPacked() throws DebugException {
        // Not packed qualified.
        return false;
    }

    @Override
    public boolean isRestrict() throws DebugException {
        // Not restrict qualified.
        return false;
    }

    @Override
    public boolean isVolatile() throws DebugException {
        // Not volatile qualified.
        return false;
    }

    @Override
    public ITypedefSymbol asTypedefSymbol() {
        return this;
    }
}
