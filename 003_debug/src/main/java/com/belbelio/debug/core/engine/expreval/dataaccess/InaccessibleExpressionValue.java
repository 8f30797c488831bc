/*
 * A location for data that cannot be accessed. It keeps container size, size and offset through
 * AbstractLocation and reports LOCATION_UNREADABLE. Every read or write throws
 * ExpressionValueAccessNotSupportedException, carrying a message built from the name plus the
 * stored reason. An ExpressionValue built on it therefore fails only when readTyped or writeTyped
 * is called, not when it is created.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

/**
 * An ILocation object which has no read or write operations and instead always throws exceptions with the given reason
 *
 */
public class InaccessibleExpressionValue extends AbstractLocation implements ILocation {

    private String name;
    private IFormattedMessage reason;
    
    /**
     * The context and type are ignored.
     */
    public InaccessibleExpressionValue(String name, IFormattedMessage reason, ISymbolContext context, ISymbol type, long containerSize, long size, long offset) {
        this(name, reason, containerSize, size, offset);
    }
    
    public InaccessibleExpressionValue(String name, IFormattedMessage reason, long containerSize, long size, long offset) {

        super(containerSize, size, offset);
        this.name = name;
        this.reason = reason;
    }

    /**
     * The word size is ignored because no data is ever produced.
     */
    @Override
    public byte[] readTyped(IExecutionContext execContext, int wordSize) throws ExpressionValueAccessNotSupportedException, DebugException {
        throw new ExpressionValueAccessNotSupportedException(Messages.CANT_READ_UNALIGNED_STRUCT_MEMBER.format(name), reason);
    }

    @Override
    public LocationKind getKind() {
        return LocationKind.LOCATION_UNREADABLE;
    }

    @Override
    public void writeTyped(IExecutionContext execContext, byte[] data, int wordSize) throws DebugException, TargetException {

        throw new ExpressionValueAccessNotSupportedException(Messages.CANT_WRITE_UNALIGNED_STRUCT_MEMBER.format(name), reason);
    }

    public String getName() {
        return this.name;
    }

    public IFormattedMessage getReason() {
        return reason;
    }
}
