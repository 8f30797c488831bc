package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.sources.ISourcePosition;

/**
 * A source statement at an engine source position. Positions carry no end column, so the
 * statement ends where it starts.
 */
public class SourcePositionAdapter extends SourceLocation implements ISourceStatement {

    public SourcePositionAdapter(ISourcePosition position) {
        super(position);
    }

    @Override
    public int getEndColumnNumber() {
        return getColumnNumber();
    }
}
