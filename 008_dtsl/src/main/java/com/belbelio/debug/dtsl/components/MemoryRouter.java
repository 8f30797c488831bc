/*
 * Wraps a device and sends each memory operation to one of several memory accessors, picked by the
 * upper 16 bits of the rule argument. Index 0 is the wrapped device itself, and indexes 1 to n are
 * the accessors passed in, in list order. Each forwarded call receives the rule with the upper
 * bits cleared. Every accessor is paired with an address space whose ID equals its index, and
 * getAddressSpaces publishes all of them except index 0. A download sequence is tied to a single
 * accessor from the first memDownload until memDownloadEnd.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IAddressSpace;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IMemoryParametersInfo;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This Device routes its memory accesses to the accessor selected by the upper bits of the rule
 * (the wrapped device by default), and registers all the additional address spaces
 */
@Deprecated
public class MemoryRouter extends DeviceWrapper implements IAddressSpaceProvider
{

    // represents a memory accessor and associates it with an address space
    static class MemoryAccessor implements IAddressSpace
    {
        /**
         * All IAddressSpace methods of this class answer from space; memory is what the router
         * calls for transfers.
         */
        private IAddressSpace space;
        private IMemoryAccess memory;

        public MemoryAccessor(IAddressSpace space, IMemoryAccess acc)
        {
            this.memory = acc;
            this.space = space;
        }

        @Override
        public String getPrefix()
        {
            return space.getPrefix();
        }

        @Override
        public long getMinimumAddress()
        {
            return space.getMinimumAddress();
        }

        @Override
        public long getMaximumAddress()
        {
            return space.getMaximumAddress();
        }

        /**
         * Used by every routed memory method to get the target of the forwarded call.
         */
        IMemoryAccess getMemoryInterface()
        {
            return memory;
        }

        @Override
        public int getID()
        {
            return space.getID();
        }

        @Override
        public String getDescription()
        {
            return space.getDescription();
        }

        @Override
        public boolean isVerifiableOnWrite()
        {
            return space.isVerifiableOnWrite();
        }

        @Override
        public boolean getHardwareBreakpointAccess()
        {
            return space.getHardwareBreakpointAccess();
        }

        @Override
        public boolean getSoftwareBreakpointAccess()
        {
            return space.getSoftwareBreakpointAccess();
        }

        @Override
        public boolean getCanReadWhileExecuting()
        {
            return space.getCanReadWhileExecuting();
        }

        @Override
        public boolean getCanWriteWhileExecuting()
        {
            return space.getCanWriteWhileExecuting();
        }

        @Override
        public int getAddressWidth()
        {
            return space.getAddressWidth();
        }

        @Override
        public IMemoryParametersInfo getAdditionalParameters()
        {
            return space.getAdditionalParameters();
        }
    }

    /**
     * One factory is created per router, so IDs start at 0 for each router.
     */
    static class AddressSpaceFactory
    {
        private AddressSpaceFactory()
        {
        }

        /**
         * The next ID to hand out. Each getAddressSpace call takes the current value and
         * increments it.
         */
        int lastIndex = 0;

        /**
         *
         * @param accessor a null accessor will represent the CPU memory address space
         *
         * @return the Address space
         */
        private IAddressSpace getAddressSpace(final IMemoryAccess accessor)
        {
            // Apart from the ID, the minimum address and the maximum address, the returned space
            // reads every property from accessor on each call.
            return new IAddressSpace()
            {
                // The ID is fixed when the space is created. The default space is created first
                // and gets 0, and the nth passed accessor gets n, which matches its index in
                // accessors and in the rule's upper bits.
                private int index = lastIndex++;

                @Override
                public String getPrefix()
                {
                    return accessor.getPrefix();
                }

                @Override
                public long getMinimumAddress()
                {
                    return 0;
                }

                @Override
                public long getMaximumAddress()
                {
                    // Example: a width of 40 gives 0xFFFFFFFFFF. Any width other than 64 or 40
                    // gives the 32-bit maximum.
                    int busWidth = accessor.getAddressWidth();
                    switch (busWidth) {
                        case 64:
                            return 0xFFFFFFFFFFFFFFFFL;
                        case 40:
                            return 0xFFFFFFFFFFL;
                        case 32:
                            return 0xFFFFFFFFL;
                        default:
                            return 0xFFFFFFFFL;
                    }
                }

                @Override
                public int getID()
                {
                    return index;
                }

                @Override
                public String getDescription()
                {
                    return accessor.getDescription();
                }

                @Override
                public boolean isVerifiableOnWrite()
                {
                    return accessor.isVerifiableOnWrite();
                }

                @Override
                public boolean getHardwareBreakpointAccess()
                {
                    return accessor.getHardwareBreakpointAccess();
                }

                @Override
                public boolean getSoftwareBreakpointAccess()
                {
                    return accessor.getSoftwareBreakpointAccess();
                }

                @Override
                public boolean getCanReadWhileExecuting()
                {
                    return accessor.getCanReadWhileExecuting();
                }

                @Override
                public boolean getCanWriteWhileExecuting()
                {
                    return accessor.getCanWriteWhileExecuting();
                }

                @Override
                public int getAddressWidth()
                {
                    return accessor.getAddressWidth();
                }

                @Override
                public IMemoryParametersInfo getAdditionalParameters()
                {
                    return accessor.getAdditionalParameters();
                }
            };
        }
    }

    /**
     * Index 0 is the wrapped device, and later entries follow memAccessors order. The upper 16
     * bits of a rule are an index into this list.
     */
    private List<MemoryAccessor> accessors;

    /**
     * Constructor
     *
     * @param memAccessors the memory access components, list should be unmodifiable by the caller
     * @param device The device to wrap
     */
    public MemoryRouter(List<IMemoryAccess> memAccessors, IDevice device)
    {
        // The wrapper is set up first, because the default accessor added below forwards to the
        // wrapper's memory methods.
        super(device);

        // Used only to track prefixes for the assert in the loop below.
        Set<String> prefixes = new HashSet<String>(memAccessors.size());
        accessors = new ArrayList<MemoryAccessor>(memAccessors.size());

        AddressSpaceFactory addressSpaceFactory = new AddressSpaceFactory();

        // add the device as the main/default accessor
        accessors.add(new MemoryAccessor(addressSpaceFactory.getAddressSpace(null), new IMemoryAccess()
            {

                // Each method here calls MemoryRouter.super, which is the wrapper's method, not
                // the router's override. Calling the router's own method would route the stripped
                // rule back to index 0 and recurse without end.
                @Override
                public void memWrite(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check,
                        int count, byte[] pDataIn) throws DTSLException
                {
                    MemoryRouter.super.memWrite(page, address, size, rule, check, count, pDataIn);
                }

                @Override
                public void memReadList(int rule, IDebug.MemReadOp[] memList) throws DTSLException
                {
                    MemoryRouter.super.memReadList(rule, memList);
                }

                @Override
                public void memReadListEx(int rule, IDebug.MemReadOpEx[] memList) throws DTSLException
                {
                    MemoryRouter.super.memReadListEx(rule, memList);
                }

                @Override
                public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule, int count,
                        byte[] pDataOut) throws DTSLException
                {
                    MemoryRouter.super.memRead(page, address, size, rule, count, pDataOut);
                }

                @Override
                public void memFill(long page, long addr, RDDI_ACC_SIZE accessSize, int rule, boolean check,
                        int iterations, long pattern) throws DTSLException
                {
                    MemoryRouter.super.memFill(page, addr, accessSize, rule, check, iterations, pattern);
                }

                @Override
                public void memDownloadEnd(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr,
                        long[] pErrorOffset) throws DTSLException
                {
                    MemoryRouter.super.memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
                }

                @Override
                public void memDownload(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check,
                        int count, byte[] pDataIn) throws DTSLException
                {
                    MemoryRouter.super.memDownload(page, address, size, rule, check, count, pDataIn);
                }

                @Override
                public void memCopy(long sourcePage, long sourceAddr, RDDI_ACC_SIZE accessSize, int rule,
                        boolean check, int byteCopySize, long destPage, long destAddr) throws DTSLException
                {
                    MemoryRouter.super.memCopy(sourcePage, sourceAddr, accessSize, rule, check, byteCopySize,
                                               destPage, destAddr);
                }

                @Override
                public String getPrefix()
                {
                    // These fixed answers describe the wrapped device's default space, which
                    // getAddressSpaces leaves out.
                    return null; // cannot be overriden
                }

                @Override
                public String getDescription()
                {
                    return ""; //$NON-NLS-1$// cannot be overriden
                }

                @Override
                public boolean isVerifiableOnWrite()
                {
                    return true; // cannot be overriden
                }

                @Override
                public boolean getHardwareBreakpointAccess()
                {
                    return true; // cannot be overriden
                }

                @Override
                public boolean getSoftwareBreakpointAccess()
                {
                    return true; // cannot be overriden
                }

                @Override
                public boolean getCanReadWhileExecuting()
                {
                    return false; // cannot be overriden
                }

                @Override
                public boolean getCanWriteWhileExecuting()
                {
                    return false;
                }

                // These setters have no @Override and do nothing, so the read and write
                // while-executing answers stay false.
                public void setCanReadWhileExecuting(boolean v)
                {
                }
                
                public void setCanWriteWhileExecuting(boolean v)
                {
                }

                @Override
                public int getAddressWidth()
                {
                    return 32; // cannot be overriden
                }

                @Override
                public IMemoryParametersInfo getAdditionalParameters()
                {
                    // A new empty parameter object is built on each call.
                    return new BlankMemoryParameterInfo();
                }
            }));

        // The loop keeps list order, so the accessor at memAccessors position i is reached with
        // upper rule bits i + 1.
        for (IMemoryAccess accessor : memAccessors)
        {
            //ensure the uniqueness of prefixes
            assert !prefixes.contains(accessor.getPrefix());
            // The check above runs only when assertions are enabled. Without them, a duplicate
            // prefix is still added as its own accessor and space.
            prefixes.add(accessor.getPrefix());
            // then add it to the accessors
            accessors.add(new MemoryAccessor(addressSpaceFactory.getAddressSpace(accessor), accessor));
        }

    }

    /**
     * Example: rule 0x00020005 sends this write to accessors index 2 with rule 5.
     */
    @Override
    public void memWrite(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count,
            byte[] pDataIn) throws DTSLException
    {
        // An index with no accessor throws a DTSLException before anything is written.
        IMemoryAccess acc = getMemAccessorFromRule(rule).getMemoryInterface();
        // forward to the right accessor
        acc.memWrite(page, address, size, getRDDIRule(rule), check, count, pDataIn);
    }

    @Override
    public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule, int count, byte[] pDataOut)
            throws DTSLException
    {
        IMemoryAccess acc = getMemAccessorFromRule(rule).getMemoryInterface();
        // forward to the right accessor
        acc.memRead(page, address, size, getRDDIRule(rule), count, pDataOut);
    }

    @Override
    public void memReadList(int rule, IDebug.MemReadOp[] memList) throws DTSLException
    {
        IMemoryAccess acc = getMemAccessorFromRule(rule).getMemoryInterface();
        // forward to the right accessor
        acc.memReadList(getRDDIRule(rule), memList);
    }

    @Override
    public void memReadListEx(int rule, IDebug.MemReadOpEx[] memList) throws DTSLException
    {
        IMemoryAccess acc = getMemAccessorFromRule(rule).getMemoryInterface();
        // forward to the right accessor
        acc.memReadListEx(getRDDIRule(rule), memList);
    }

    /**
     * The accessor that owns the download in progress, or null when none has started or the last
     * one has ended.
     */
    IMemoryAccess currentDownloader = null;

    @Override
    public void memDownload(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count,
            byte[] pDataIn) throws DTSLException
    {
        IMemoryAccess acc = getMemAccessorFromRule(rule).getMemoryInterface();

        // A download that targets a different accessor before memDownloadEnd fails. Repeated calls
        // to the same accessor are allowed.
        if (currentDownloader != null && currentDownloader != acc)
            throw new DTSLException(Messages.MULTI_DOWNLOAD_ERROR.format(getName()));

        // Set before forwarding, so the owner stays recorded even if the forwarded call throws. It
        // is only released by memDownloadEnd.
        currentDownloader = acc;
        // forward to the right accessor
        acc.memDownload(page, address, size, getRDDIRule(rule), check, count, pDataIn);
    }

    @Override
    public void memDownloadEnd(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset)
            throws DTSLException
    {
        // With no download in progress, the call returns without touching the error arrays.
        if (currentDownloader != null)
        {
            try
            {
                currentDownloader.memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
            }
            finally
            {
                // Cleared in finally, so a failing end still frees the router for a download to a
                // different accessor.
                currentDownloader = null;
            }
        }
    }

    @Override
    public void memFill(long page, long addr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int iterations,
            long pattern) throws DTSLException
    {
        IMemoryAccess acc = getMemAccessorFromRule(rule).getMemoryInterface();
        // forward to the right accessor
        acc.memFill(page, addr, accessSize, getRDDIRule(rule), check, iterations, pattern);
    }


    @Override
    public void memCopy(long sourcePage, long sourceAddr, RDDI_ACC_SIZE accessSize, int rule, boolean check,
            int byteCopySize, long destPage, long destAddr) throws DTSLException
    {
        IMemoryAccess acc = getMemAccessorFromRule(rule).getMemoryInterface();
        // forward to the right accessor
        acc.memCopy(sourcePage, sourceAddr, accessSize, getRDDIRule(rule), check, byteCopySize, destPage, destAddr);
    }

    /**
     * The shift is signed, so a rule with bit 31 set gives a negative index. For example,
     * 0x80000001 gives -32768, which get rejects and which is reported as a DTSLException.
     */
    private MemoryAccessor getMemAccessorFromRule(int rule) throws DTSLException
    {
        // get the index of the memory accessor from the upper 16 bits of the rule.
        // the returned index is the index in the accessors list, the wrapped device is first.
        int index = (rule & 0xFFFF0000) >> 16;
        // A bad index is reported as a DTSLException, so callers see the same exception type as
        // for device failures.
        try
        {
            return accessors.get(index);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new DTSLException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Example: 0x00030012 gives 0x0012. This is the value every forwarded call receives in place
     * of the caller's rule.
     */
    private int getRDDIRule(int rule)
    {
        // the rule is the lower 16th bits
        return (rule & 0x0000FFFF);
    }

    /**
     * Position i in the returned list is the space for upper rule bits i + 1, because index 0 is
     * skipped.
     */
    @Override
    public List<IAddressSpace> getAddressSpaces()
    {
        // The list is copied into a new list before wrapping, so the caller cannot change
        // accessors through it, and a router built with no extra accessors returns an empty list.
        List<IAddressSpace> addressSpaces = new ArrayList<IAddressSpace>(accessors.subList(1, accessors.size()));
        return Collections.unmodifiableList(addressSpaces);
    }

}
