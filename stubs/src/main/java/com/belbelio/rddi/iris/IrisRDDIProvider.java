package com.belbelio.rddi.iris;

import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.IRDDIProvider;
import com.belbelio.rddi.RDDI;

/*
 * Stand-in for the provider of RDDI connections to simulation models over the Iris interface,
 * which this machine lacks: its connections have no target behind them (see RDDI).
 */
public class IrisRDDIProvider implements IRDDIProvider {
    @Override
    public String[] getSupportedRDDITypes() {
        return new String[] { "iris" };
    }

    @Override
    public IRDDI create() {
        return new RDDI("Iris RDDI stand-in");
    }
}
