package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;

/**
 * An expression evaluation exception thrown if the location of an expression
 * value doesn't support either reading or writing. 
 *
 */
public class ExpressionValueAccessNotSupportedException extends DebugException {

    private static final long serialVersionUID = -4567867257785009075L;
    /**
     * The reason is held apart from the message so callers can show why access is impossible
     * separately from what failed.
     */
    private IFormattedMessage reason;

    public ExpressionValueAccessNotSupportedException(IFormattedMessage message, IFormattedMessage reason) {
        super(message);
        this.reason = reason;        
    }
    
    public IFormattedMessage getReason(){
        return reason;
    }
}
