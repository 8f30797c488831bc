package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The ConnectableDevice class provides the default implementation of
 * the IDeviceConnection interface.
 */
public class ConnectableDevice extends Device implements IDeviceConnection {

    /**
     * connected is the public state. rddiConnected is set only when this device opened its own
     * RDDI connection, so a proxy-backed device is connected with rddiConnected false.
     */
    private boolean connected = false;
    private boolean rddiConnected = false; // internal RDDI connect flag
    /**
     * Empty for devices built with the public constructor.
     */
    private final Optional<ConnectableDevice> proxyDevice;

    /**
     * Constructor. Creates a ConnectableDevice with given name and id.
     * @param configuration	Processing Engine configuration interface.
     * @param deviceNo			Id to be used in top-level memory map.
     *
     * @param name				Name
     *
     * @throws DTSLException
     */
    public ConnectableDevice(IConfiguration configuration,
                             int deviceNo, String name) throws DTSLException {
        super(configuration, deviceNo, name);
        proxyDevice = Optional.empty();
    }

    /**
     * Constructor, creates a ConnectableDevice which uses the connection
     * provided by the proxy device.
     *
     * @param configuration  Processing Engine configuration interface.
     * @param deviceNo       Id to be used in top-level memory map.
     * @param name           Device name
     * @param proxyDevice    The ConnectableDevice whose connection is used
     * @param baseAddress    The device's base address.
     * @throws DTSLException if the proxyDevice is null.
     */
    ConnectableDevice(IConfiguration configuration,
                      int deviceNo,
                      String name,
                      @Nonnull ConnectableDevice proxyDevice,
                      long baseAddress) throws DTSLException {
        super(configuration, deviceNo, name);

        // @Nonnull is not enforced at run time, so null is checked here.
        if (proxyDevice == null) {
            // invalid proxy device
            throw new DTSLException(
                    Messages.PROXY_DEVICE_IS_NULL.getLocalisedValue(name)
            );
        }

        this.proxyDevice = Optional.of(proxyDevice);
        // Register access goes through the proxy. Memory access is filtered by the proxy's device
        // ID.
        m_register_access_wrapper = new ProxyRegisterAccessWrapper(proxyDevice, baseAddress);
        m_memAccWrapper = new Device.MemoryAccessWrapper(m_debugConnection, new AddressFilterAdapter(m_debugConnection, proxyDevice.getID()));
    }

    /**
     * A second connect throws. The flag is set and the device registered with the configuration
     * only after the proxy or RDDI connect succeeds.
     */
    @Override
    public synchronized void connect() throws DTSLException {
        if (connected) {
            throw new DTSLException(Messages.ALREADY_CONNECTED.format(getName()));
        }
        if (usingProxy()) {
            connectProxy();
        } else {
            connectRDDI();
        }
        connected = true;
        m_configuration.addConnectedDevice(this);
    }

    /**
     * Never throws: a closeConn failure is ignored and the state is cleared anyway. A proxy is
     * left connected.
     */
    @Override
    public synchronized void disconnect() {
        try {
            if (rddiConnected) {
                closeConn();
            }
        } catch (DTSLException ignored) {
            // Can't throw an exception here!
        }

        connected = false;
        rddiConnected = false;
        m_configuration.removeConnectedDevice(this);
    }

    @Override
    public synchronized boolean isConnected() {
        return connected;
    }


    @Override
    public void postConnect() throws DTSLException {
    }

    @Override
    public void preDisconnect() throws DTSLException {
    }

    protected boolean usingProxy() {
        return proxyDevice.isPresent();
    }

    protected boolean isRDDIConnected() {
        return rddiConnected;
    }

    /**
     * Connects the device via the RDDI debug connection.
     *
     * @throws DTSLException Thrown if the connection fails
     */
    protected void connectRDDI() throws DTSLException {
        // Guards separately from connected so subclasses calling this directly cannot open twice.
        if (rddiConnected) {
            throw new DTSLException(Messages.ALREADY_CONNECTED.format(getName()));
        }

        try {
            // rddiConnected is set only after openConn returns, so a failed open leaves it false.
            openConn(null, null, null);
        } catch (DTSLException e) {
            throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()), e);
        }
        rddiConnected = true;
    }

    /**
     * Several devices may share one proxy; only the first to connect opens it.
     */
    private void connectProxy() throws DTSLException {
        // This device uses the proxy's connection, so connect the proxy if needed.
        try {
            if (proxyDevice.isPresent() && !proxyDevice.get().isConnected()) {
                proxyDevice.get().connect();
            }
        } catch (DTSLException e) {
            throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()), e);
        }
    }

}
