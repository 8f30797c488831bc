/*
 * Stands in for a DWARF type symbol that is known here only by its section offset, and forwards
 * every ITypeSymbol query and setter to the type returned by the inherited resolveSymbol(). The
 * offset and the demand-load parser go to the base class. This class supplies two hooks to that
 * base class: fixUpType narrows a found ISymbol to a type symbol, and fixupReference writes a type
 * into the owning symbol's property under the stored key. Each forwarding method calls
 * resolveSymbol() first, so a lookup failure surfaces as a DebugException from whichever method
 * runs, except isBaseTypeSymbol, which answers false.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.demand;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;

class UnresolvedTypeSymbol extends AbstractUnresolvedSymbol<ITypeSymbol> implements ITypeSymbol
{
    /**
     * Key of the owner's property that refers to this type; fixupReference stores the type under
     * this key and toString prints it.
     */
    private final SymbolPropertyKey<ITypeSymbol> property;
    /**
     * Symbol whose properties hold the reference; its property map is the one changed by
     * fixupReference.
     */
    private final ISymbol symbol;

    /**
     * The offset and parser are handed to the base class; only the owner and key are kept here.
     */
    UnresolvedTypeSymbol(ISymbol symbol, SymbolPropertyKey<ITypeSymbol> property, long offset, DwarfDemandLoadParser parser)
    {
        super(offset, parser);

        this.property = property;
        this.symbol = symbol;
    }

    @Override
    public String toString()
    {
        // Prints the offset in hex, so an offset of 4660 shows as "offset=0x1234" next to the
        // property key.
        return "Unresolved DWARF type symbol(property=" + this.property + " offset=" + //$NON-NLS-1$ //$NON-NLS-2$
               "0x" + Long.toHexString(this.offset) + ")"; //$NON-NLS-1$
    }

    /**
     * Stores the given type in the owner's property map under the same key, so later reads of that
     * property on the owner get that type rather than going through this object.
     */
    @Override
    protected void fixupReference(ITypeSymbol s) throws DebugException
    {
        this.symbol.getProperties().setProperty(this.property, s);
    }

    /**
     * Converts a symbol found for the offset into the type view through asTypeSymbol; the base
     * class works on the typed result.
     */
    @Override
    protected ITypeSymbol fixUpType(ISymbol s) throws DebugException
    {
        return s.asTypeSymbol();
    }

    /**
     * Like every accessor below, this resolves first and returns the resolved type's answer
     * unchanged, so its value and any DebugException come from the resolved symbol.
     */
    @Override
    public ITypeSymbol getUnqualifiedType() throws DebugException
    {
        return this.resolveSymbol().getUnqualifiedType();
    }

    @Override
    public ITypeSymbol getUnderlyingType() throws DebugException
    {
        return this.resolveSymbol().getUnderlyingType();
    }

    @Override
    public boolean isConst() throws DebugException
    {
        return this.resolveSymbol().isConst();
    }

    @Override
    public boolean isPacked() throws DebugException
    {
        return this.resolveSymbol().isPacked();
    }

    @Override
    public boolean isRestrict() throws DebugException
    {
        return this.resolveSymbol().isRestrict();
    }

    @Override
    public boolean isVolatile() throws DebugException
    {
        return this.resolveSymbol().isVolatile();
    }

    /**
     * The interface method declares no DebugException, so a failed resolution is swallowed here
     * and the method falls through to the false below; callers cannot tell a failed lookup from a
     * non-base type.
     */
    @Override
    public boolean isBaseTypeSymbol()
    {
        try
        {
            return this.resolveSymbol().isBaseTypeSymbol();
        }
        catch (DebugException e) {}

        return false;
    }

    @Override
    public boolean isAggregate() throws DebugException
    {
        return this.resolveSymbol().isAggregate();
    }

    @Override
    public boolean hasSizeInBits() throws DebugException
    {
        return this.resolveSymbol().hasSizeInBits();
    }

    /**
     * The symbol context is passed through untouched, so the size is computed by the resolved type
     * in the caller's context.
     */
    @Override
    public IExpressionValue getSizeInBits(ISymbolContext symctx) throws DebugException
    {
        return this.resolveSymbol().getSizeInBits(symctx);
    }

    /**
     * Setters also go through resolution, so the value is written to the resolved type, and this
     * object itself keeps no copy.
     */
    @Override
    public void setSizeInBits(IExpressionDescription sizeInBits) throws DebugException
    {
        this.resolveSymbol().setSizeInBits(sizeInBits);
    }

    @Override
    public boolean hasContainerSizeInBits() throws DebugException
    {
        return this.resolveSymbol().hasContainerSizeInBits();
    }

    @Override
    public IExpressionValue getContainerSizeInBits(ISymbolContext symctx) throws DebugException
    {
        return this.resolveSymbol().getContainerSizeInBits(symctx);
    }

    @Override
    public void setContainerSizeInBits(IExpressionDescription sizeInBits) throws DebugException
    {
        this.resolveSymbol().setContainerSizeInBits(sizeInBits);
    }

    @Override
    public boolean hasOffsetInBits() throws DebugException
    {
        return this.resolveSymbol().hasOffsetInBits();
    }

    @Override
    public IExpressionValue getOffsetInBits(ISymbolContext symctx) throws DebugException
    {
        return this.resolveSymbol().getOffsetInBits(symctx);
    }

    @Override
    public void setOffsetInBits(IExpressionDescription offsetInBits) throws DebugException
    {
        this.resolveSymbol().setOffsetInBits(offsetInBits);
    }

    /**
     * The declaration flag has separate has, get, set and remove calls, and all four read or
     * change the resolved type's flag.
     */
    @Override
    public boolean hasDeclaration() throws DebugException
    {
        return this.resolveSymbol().hasDeclaration();
    }

    @Override
    public boolean getDeclaration() throws DebugException
    {
        return this.resolveSymbol().getDeclaration();
    }

    @Override
    public void setDeclaration(boolean declaration) throws DebugException
    {
        this.resolveSymbol().setDeclaration(declaration);
    }

    @Override
    public boolean hasSourceColumn() throws DebugException
    {
        return this.resolveSymbol().hasSourceColumn();
    }

    @Override
    public boolean hasSourceFile() throws DebugException
    {
        return this.resolveSymbol().hasSourceFile();
    }

    @Override
    public boolean hasSourceLine() throws DebugException
    {
        return this.resolveSymbol().hasSourceLine();
    }

    @Override
    public long getSourceColumn() throws DebugException
    {
        return this.resolveSymbol().getSourceColumn();
    }

    @Override
    public ISourceFileName getSourceFile() throws DebugException
    {
        return this.resolveSymbol().getSourceFile();
    }

    @Override
    public long getSourceLine() throws DebugException
    {
        return this.resolveSymbol().getSourceLine();
    }

    @Override
    public void setSourceColumn(long column) throws DebugException
    {
        this.resolveSymbol().setSourceColumn(column);
    }

    /**
     * The parameter holds a line number despite its name; it is passed on as given.
     */
    @Override
    public void setSourceLine(long column) throws DebugException
    {
        this.resolveSymbol().setSourceLine(column);
    }

    @Override
    public void setSourceFile(ISourceFileName file) throws DebugException
    {
        this.resolveSymbol().setSourceFile(file);
    }

    @Override
    public boolean hasStartScope() throws DebugException
    {
        return this.resolveSymbol().hasStartScope();
    }

    @Override
    public IAddress getStartScope() throws DebugException
    {
        return this.resolveSymbol().getStartScope();
    }

    @Override
    public void setStartScope(IAddress startScope) throws DebugException
    {
        this.resolveSymbol().setStartScope(startScope);
    }

    /**
     * Clears the flag on the resolved type, after which hasDeclaration on this object reflects
     * that change.
     */
    @Override
    public void removeDeclaration() throws DebugException
    {
        this.resolveSymbol().removeDeclaration();
    }
}
