/*
 * Builds the concrete IDevice for one named component. It first asks the platform manager for the
 * component's device type. For some types it also asks for a finer attribute, such as AP type,
 * core macrocell, architecture or trace configuration. createDevice is the entry point, and each
 * private create method handles one family of devices. Some of these methods fall back to a
 * generic Device or MEMAP when the finer attribute matches no case. Trace sources that carry a
 * stream ID draw it from one static counter shared by every factory instance, so each such device
 * gets a new even number.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.pce.componentDB.impl.DeviceInfoNames;
import com.belbelio.pce.manager.StringBasedPlatformManager;

public class DeviceFactory implements IDeviceFactory {

	/**
	 * Source of every lookup the factory makes: device type, AP type, core, macrocell,
	 * architecture, memory accessor name and device info items.
	 */
	private StringBasedPlatformManager platformManager;
	
	/**
	 * Last stream ID handed out. It starts at 0 and is raised by 2 before each use, so the first
	 * ID is 2. Because it is static, all factories and all trace-source kinds draw from one
	 * sequence.
	 */
	private static int streamID = 0;

	public DeviceFactory(StringBasedPlatformManager platformManager) {
		this.platformManager = platformManager;
	}

	@Override
	public IDevice createDevice(IConfiguration configuration, int number, String refName) throws DTSLException {
		IDevice device;
		// The type string selects the builder below, and any type not named in a case becomes a
		// plain Device. A null type would make the String switch throw NullPointerException.
		String deviceType = platformManager.getDeviceType(refName);
		
		switch (deviceType) {
			// normal devices
			case "CSETM":
			case "CSPTM":
				// ETM and PTM types share one builder, which then refines the choice by the
				// macrocell of the source's core.
				device = createTraceSource(configuration, number, refName);
	        	break;
	        case "CSITM":
	        	device = createITM(configuration, number, refName);
	        	break;
	        case "ELA":
	        case "CSELA":
	        	device = createELA(configuration, number, refName);
	        	break;
	        case "CSSTM":
	        	device = createSTM(configuration, number, refName);
	        	break;
	        case "CSTPIU":
	    		device = createTPIU(configuration, number, refName);
	            break;
	        case "CSTFunnel":
	        	device = createFunnel(configuration, number, refName);
	        	break;
	        case "CSATBReplicator":
	        	device = createATBReplicator(configuration, number, refName);
	        	break;
	        case "CSTMC":
	        	device = createTMC(configuration, number, refName);
	        	break;
	        case "CSELA600":
	        	device = createELA600(configuration, number, refName);
	        	break;
	        case "CSCTI":
	        	device = createCTI(configuration, number, refName);
	        	break;
	        case "CSMEMAP":
	        	device = createMEMAP(configuration, number, refName);
	        	break;
	        case "ARMCS-DP":
	        	device = createDAP(configuration, number, refName);
	        	break;
	        case "SystemControl":
	        	// SystemControl gets a ConnectableDevice rather than the plain Device used by the
	        	// default branch.
	        	device = createConnectableDevice(configuration, number, refName);
	        	break;
	        default:
	        	device = createDefaultDevice(configuration, number, refName);
		}
		
		return device;
	}
	
	private IDevice createDAP(IConfiguration configuration, int number, String refName) throws DTSLException {
		return new CSDAP(configuration, number, refName);
	}

	private IDevice createDefaultDevice(IConfiguration configuration,
			int number, String refName) throws DTSLException {
		return new Device(configuration, number, refName);
	}

	private IDevice createMEMAP(IConfiguration configuration, int number, String refName) throws DTSLException {
		IDevice device = null;
		// The AP type refines a CSMEMAP device. Unrecognised AP types fall back to the generic
		// MEMAP class rather than failing.
		String apType = platformManager.getApType(refName);
		
		switch (apType) {
			case "AHB-AP-M":
			case "AHB-AP":
				// AHB-AP-M is handled as an AHB-AP
				device = new AHBAP(configuration, number, refName);
				break;
			case "AXI-AP":
				device = new AXIAP(configuration, number, refName);
				break;
			case "APB-AP":
				device = new APBAP(configuration, number, refName);
				break;
			case "APB4-AP":
				device = new APB4AP(configuration, number, refName);
				break;
			default:
				device = new MEMAP(configuration, number, refName);
				break;
		}
		return device;
	}

	private IDevice createCTI(IConfiguration configuration, int number, String refName) throws DTSLException {
		return new CSCTI(configuration, number, refName);
	}

	private IDevice createTraceSource(IConfiguration configuration, int number, String refName) throws DTSLException {
		// Two lookups happen here: first the core that this trace source belongs to, then that
		// core's macrocell. The core name is reused below to choose the M-class variant.
		String coreName = platformManager.getCoreNameForTraceSource(refName);
		String macrocell = platformManager.getMacrocellForCore(coreName);
		IDevice device;
		// Checked before the switch because switching on a null String throws
		// NullPointerException. A missing macrocell yields a plain Device.
		if (macrocell != null) {
			switch (macrocell) {
				// ETMv3_1 is the only macrocell version here built without a stream ID, so
				// creating it does not advance the counter.
				case "ETMv3_1":
					if (platformManager.isMSeriesCore(coreName))
						device = new MClassETMv3_1TraceSource(configuration, number, refName);
					else
						device = new ETMv3_1TraceSource(configuration, number, refName);
					break;
				case "ETMv3_3":
					if (platformManager.isMSeriesCore(coreName))
						device = new MClassETMv3_3TraceSource(configuration, number, getStreamID(), refName);
					else
						device = new ETMv3_3TraceSource(configuration, number, getStreamID(), refName);
					break;
				case "ETMv3_4":
					if (platformManager.isMSeriesCore(coreName))
						device = new MClassETMv3_4TraceSource(configuration, number, getStreamID(), refName);
					else
						device = new ETMv3_4TraceSource(configuration, number, getStreamID(), refName);
					break;
				case "ETMv3_5":
					if (platformManager.isMSeriesCore(coreName))
						device = new MClassETMv3_5TraceSource(configuration, number, getStreamID(), refName);
					else
						device = new ETMv3_5TraceSource(configuration, number, getStreamID(), refName);
					break;
				case "PTM":
					if (platformManager.isMSeriesCore(coreName))
						device = new MClassPTMTraceSource(configuration, number, getStreamID(), refName);
					else
						device = new PTMTraceSource(configuration, number, getStreamID(), refName);
					break;
				case "ETMv4":
					if (platformManager.isMSeriesCore(coreName))
						device = new MClassETMv4TraceSource(configuration, number, getStreamID(), refName);
					else
						device = new ETMv4TraceSource(configuration, number, getStreamID(), refName);
					break;
				// An unknown macrocell name is not an error; it produces a plain Device with no
				// stream ID.
				default:
					device = createDefaultDevice(configuration, number, refName);
					break;
			}
		} else {
			device = createDefaultDevice(configuration, number, refName);
		}
		return device;
	}

	private IDevice createITM(IConfiguration configuration, int number, String refName) throws DTSLException {

		// ITM takes the next even ID from the shared counter, just like the ETM, PTM, STM and
		// ATB-trace ELA sources.
		return new ITMTraceSource(configuration, number, getStreamID(), refName);
	}

	private IDevice createFunnel(IConfiguration configuration, int number,
			String refName) throws DTSLException {
		return new CSFunnel(configuration, number, refName);
	}

	private IDevice createTMC(IConfiguration configuration, int number,
			String refName) throws DTSLException {
		return new CSTMC(configuration, number, refName);
	}

	private IDevice createTPIU(IConfiguration configuration, int number,
			String refName) throws DTSLException {
		// True when the platform reports any M-series core. This flag is checked first in both
		// M-class branches below.
		boolean hasMSeriesCores = platformManager.getFirstMSeriesCoreType() != null;	
		
		String devInfo = platformManager
				.getDeviceInfoItem(refName, DeviceInfoNames.ARCHITECTURE);

		// M-class TPIUs are selected by architecture and need a memory accessor
		IDevice tpiu = null;
		// Because && short-circuits, the architecture string is only dereferenced when an M-series
		// core exists. Both M-class branches look up the memory accessor name from the platform
		// manager and resolve it through the configuration. Any other case gets the plain CSTPIU,
		// which needs no accessor.
		if (hasMSeriesCores && devInfo.equals("V8-M")) {
			String memAccessorParam = platformManager.getMemAccessor(refName);
			IDevice memAccessor = configuration
					.getDeviceInterface(memAccessorParam);
			tpiu = new V8M_CSTPIU(configuration, number, refName, memAccessor);
		} else if (hasMSeriesCores && devInfo.equals("V7-M")) {
			String memAccessorParam = platformManager.getMemAccessor(refName);
			IDevice memAccessor = configuration
					.getDeviceInterface(memAccessorParam);
			tpiu = new V7M_CSTPIU(configuration, number, refName, memAccessor);
		} else {

			tpiu = new CSTPIU(configuration, number, refName);
		}
		return tpiu;
	}

	private IDevice createSTM(IConfiguration configuration, int number,
			String refName) throws DTSLException {
		return new STMTraceSource(configuration, number, getStreamID(), refName);
	}

	private IDevice createELA(IConfiguration configuration, int number,
			String refName) throws DTSLException {
		// Both ELA and CSELA types map to ELA500; CSELA600 has its own builder.
		return new ELA500(configuration, number, refName);		
	}
	
	private IDevice createELA600(IConfiguration configuration, int number, String refName) throws DTSLException {
		String devInfo = platformManager.getDeviceInfoItem(refName, DeviceInfoNames.TRACE_CONFIG_TYPE);
		IDevice device;
		// Only the ATB_TRACE configuration makes this a trace source and consumes a stream ID. Any
		// other value yields a plain ELA600.
		if (devInfo.equals("ATB_TRACE")) {
			return new ELATraceSource(configuration, number, getStreamID(), refName);
		} else {
			device = new ELA600(configuration, number, refName);
		}
		return device;
	}

	private IDevice createATBReplicator(IConfiguration configuration,
			int number, String refName) throws DTSLException {
		return new CSATBReplicator(configuration, number, refName);
	}

	private IDevice createConnectableDevice(IConfiguration configuration, int number, String refName) throws DTSLException {
		return new ConnectableDevice(configuration, number, refName);
	}

	/**
	 * The counter is raised by 2 before it is returned, so calls give 2, 4, 6 and so on. For
	 * example, creating an ETMv4, an ITM and an STM in that order gives them 2, 4 and 6. Devices
	 * built without a stream ID leave the counter untouched.
	 */
	private static int getStreamID() {
	    streamID += 2;
	    return streamID;
	}
}
