/*
 * Pairs a target address with the expected build-id bytes. matchesTarget reads the same number of
 * bytes from the target's data memory at that address and compares them one by one, returning
 * false at the first difference. The constructor copies the array, so later changes to the
 * caller's array do not affect the comparison.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IBuildId;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Arrays;

public class ELFBuildId implements IBuildId {
  private final IAddress address;
  private final byte[] buildId;

  public ELFBuildId(IAddress address, byte[] buildId) {
    this.address = address;
    this.buildId = Arrays.copyOf(buildId, buildId.length);
  }

  public boolean matchesTarget(IConnection connection, IExecutionContext execContext) throws DebugException {
    IMemoryAccess memAccess = connection.getDataMemoryAccess();
    // The read length matches the stored id, so the loop below reads b only within that length.
    byte[] b = memAccess.readMemory(execContext, address, buildId.length);

    for (int i = 0; i < buildId.length; i++) {
      if (buildId[i] != b[i]) {
        return false;
      }
    }
    return true;
  }
}
