/*
 * Breakpoint option whose values are longs; it creates LongUserBreakpointParameter instances that
 * evaluate the parameter's expression text.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointParameter;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class LongBreakpointOption extends BreakpointOption<Long> {

    public LongBreakpointOption(String uniqueId, IMessage optionHelp, PropertyKey<Long> optionKey,
            IFormattedMessage invalidMessage) {
        super(uniqueId, optionHelp, optionKey, invalidMessage);
    }

    /**
     * The initial value is passed on as the new parameter's expression.
     */
    public IUserBreakpointParameter<Long> createParameter(String initialValue) {
        return new LongUserBreakpointParameter(this, initialValue);
    }
}
