package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.flashprogrammer.data.IDataSource;
import com.belbelio.debug.flashprogrammer.data.VirtualDataSource;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps an input image onto one or more flash devices.
 * 
 */
public class DeviceImageMapper
{
    /**
     * One programming step: write data starting offset bytes into region regionIndex of a device.
     * The mapper fills the fields directly, and so does the raw byte-array path in
     * FlashProgrammer.
     */
    static class DeviceOps
    {
        int regionIndex;
        long offset;
        IDataSource data;
    }

    /** A number of hex digits to log for addresses. */
    private static final int NUMBER_OF_DIGITS = 8;

    /** List of flash devices to be programmed. */
    private final Collection<IFlashDeviceInfo> mDevices;

    /** The set of operations for each device. */
    private final Map<IFlashDeviceInfo, List<DeviceOps>> mDeviceOps = new HashMap<IFlashDeviceInfo, List<DeviceOps>>();

    /** The client. */
    private IFlashClient mClient;

    /**
     * Constructs a new instance.
     * 
     * @param devices the flash devices.
     * @param client the client to receive progress and log messages.
     */
    DeviceImageMapper(Collection<IFlashDeviceInfo> devices, IFlashClient client)
    {
        mDevices = devices;
        mClient = client;
    }

    /**
     * Constructs a new instance.
     * 
     * @param device the flash device.
     * @param client the client to receive progress and log messages.
     */
    DeviceImageMapper(IFlashDeviceInfo device, IFlashClient client)
    {
        this(Collections.singleton(device), client);
    }

    /**
     * Returns the list of operations to be performed on a device.
     * <p>
     * The list is an ordered collection of determined by the regions and
     * sections of the image reader and the regions and sections on the device.
     * <p>
     * For each image section the image data will be split so it only covers the
     * sections defined in each device.
     * 
     * @param device the flash device information.
     * @return the list of operations to be performed. May be empty, but never
     *         <tt>null</tt>.
     */
    public List<DeviceOps> getDeviceOperations(IFlashDeviceInfo device)
    {
        List<DeviceOps> ops = mDeviceOps.get(device);
        if (ops == null)
        {
            ops = Collections.emptyList();
        }
        // The view is read-only, so callers cannot alter the mapper's state. A device that
        // received no operations gets an empty list rather than null.
        return Collections.unmodifiableList(ops);
    }

    /**
     * Adds the content of an image to be mapped to the flash devices.
     * <p>
     * The image will be mapped to all of the devices specified at construction.
     * More sections from other images can be mapped by making repeated calls to
     * this method.
     * 
     * @param imageReader the image reader providing the data to be mapped.
     * @throws FlashProgrammerException if the image cannot be read or mapped.
     */
    public void addImage(IImageReader imageReader) throws FlashProgrammerException
    {
        // Each image has 0 or more load regions
        for (ILoadRegion loadRegion : imageReader.getLoadRegions())
        {
            // Counts the bytes of this load region mapped across every device and region. The
            // total is compared with the region size below to warn about regions that were skipped
            // or only partly mapped.
            long loaded = 0;

            // Map this region to each device
            for (IFlashDeviceInfo dev : mDevices)
            {
                // Each flash device has 1 or more flash regions
                for (int regionIndex = 0; regionIndex < dev.getRegions().size(); regionIndex++)
                {
                    // A single load region may intersect one or more flash
                    // regions.
                    IFlashRegion devRegion = dev.getRegions().get(regionIndex);
                    DeviceOps op = processDeviceRegion(loadRegion, devRegion);

                    if (op != null)
                    {
                        // processDeviceRegion does not know the index, so it is set here. It must
                        // be the position in dev.getRegions(), because that index identifies the
                        // region to the flash method's program call.
                        op.regionIndex = regionIndex;
                        addOp(dev, op);
                        loaded += op.data.getSize();

                        // Logged per operation, so a load region spanning several flash regions
                        // produces several messages.
                        logWrittenRegion(op, devRegion);
                    }
                }
            }

            if (loaded == 0)
            {
                logSkippedRegion(loadRegion);
            }
            else if (loaded < loadRegion.getData().getSize())
            {
                logIncompleteRegion(loadRegion);
            }
        }
    }

    private DeviceOps processDeviceRegion(ILoadRegion loadRegion, IFlashRegion devRegion)
            throws FlashProgrammerException
    {
        DeviceOps op = null;
        // Overlap of the two address ranges. For example, a flash region at 0x1000 of size 0x1000
        // and a load region at 0x1800 of size 0x1000 overlap from 0x1800 to 0x2000, giving a size
        // of 0x800.
        long intersectionStart = Math.max(devRegion.getAddress(), loadRegion.getAddress());
        long intersectionEnd = Math.min(devRegion.getAddress() + devRegion.getSize(), loadRegion.getAddress()
                + loadRegion.getData().getSize());
        long intersectionSize = intersectionEnd - intersectionStart;

        // A zero or negative size means the ranges do not overlap or only touch, and null is
        // returned.
        if (intersectionSize > 0)
        {
            // We have an intersection
            op = new DeviceOps();

            // Calculate offset from the start of the flash region to the start
            // of the image, and from the start of the image to the first
            // intersecting address.
            long imgOffset;
            // The intersection begins at the later of the two starts, so only one offset can be
            // non-zero. In the example above, op.offset is 0x800 and imgOffset is 0.
            if (devRegion.getAddress() < loadRegion.getAddress())
            {
                op.offset = loadRegion.getAddress() - devRegion.getAddress();
                imgOffset = 0;
            }
            else
            {
                op.offset = 0;
                imgOffset = devRegion.getAddress() - loadRegion.getAddress();
            }

            // Create the data source that will be programmed
            op.data = new VirtualDataSource(loadRegion.getData(), imgOffset, intersectionSize);
        }

        return op;
    }

    /**
     * The list for a device is created on first use. Operations are appended in load-region order,
     * then region order, and that is the order in which they are programmed.
     */
    private void addOp(IFlashDeviceInfo dev, DeviceOps op)
    {
        // Add op to image list
        List<DeviceOps> devOps = mDeviceOps.get(dev);
        if (devOps == null)
        {
            devOps = new ArrayList<DeviceOps>();
            mDeviceOps.put(dev, devOps);
        }
        devOps.add(op);
    }

    private void logSkippedRegion(ILoadRegion region)
    {
        mClient.message(IFlashClient.MessageLevel.WARNING, Messages.SKIPPED_REGION
                .format(HexNumberHelper.longToHexString(region.getAddress(), NUMBER_OF_DIGITS),
                        HexNumberHelper.longToHexString(region.getAddress() + region.getData().getSize(),
                                NUMBER_OF_DIGITS)).getLocalisedValue());
    }

    private void logIncompleteRegion(ILoadRegion region)
    {
        mClient.message(IFlashClient.MessageLevel.WARNING, Messages.PARTIAL_REGION
                .format(HexNumberHelper.longToHexString(region.getAddress(), NUMBER_OF_DIGITS),
                        HexNumberHelper.longToHexString(region.getAddress() + region.getData().getSize(),
                                NUMBER_OF_DIGITS)).getLocalisedValue());
    }

    /**
     * Addresses are logged as absolute values: the region base plus the operation offset.
     */
    private void logWrittenRegion(DeviceOps op, IFlashRegion devRegion)
    {
        mClient.message(IFlashClient.MessageLevel.INFO, Messages.WRITTEN_REGION.format(
                HexNumberHelper.longToHexString(op.offset + devRegion.getAddress(), NUMBER_OF_DIGITS),
                HexNumberHelper
                        .longToHexString(op.offset + devRegion.getAddress() + op.data.getSize(), NUMBER_OF_DIGITS),
                HexNumberHelper.longToHexString(op.data.getSize())).getLocalisedValue());
    }
}
