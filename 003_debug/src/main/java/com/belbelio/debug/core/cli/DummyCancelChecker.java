package com.belbelio.debug.core.cli;

import com.belbelio.debug.core.interfaces.ICancelChecker;

/**
 * A dummy cancel checker, provided in case a cli operation is not to be cancelled
 *
 */
public class DummyCancelChecker implements ICancelChecker {

    @Override
    public boolean isCanceled() {
        // Always false, so a cancel check against this checker never asks the operation to stop.
        return false;
    }

}
