/*
 * Entry point to the remote config database: one object per server address. It builds a single
 * client and shares it among the vendor, taxonomy, debug, flash and image services. Remote objects
 * call back through getApi() to reach these services; RemoteActivity, for example, uses the debug
 * and taxonomy services while resolving ids. The server address is also kept so file-parameter
 * URLs can be built from it.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.internal.remote.api.services.DebugService;
import com.belbelio.debug.configdatabase.internal.remote.api.services.FlashService;
import com.belbelio.debug.configdatabase.internal.remote.api.services.ImageService;
import com.belbelio.debug.configdatabase.internal.remote.api.services.TaxonomyService;
import com.belbelio.debug.configdatabase.internal.remote.api.services.VendorService;

import java.net.URL;

public class RemoteDBAPI {

	private VendorService vendorService;
	private TaxonomyService taxonomyService;
	private DebugService debugService;
	private FlashService flashService;
	private ImageService imageService;
	
	private URL serverAddress;
	
	public RemoteDBAPI(URL serverAddress) {
		this.serverAddress = serverAddress;
		// The client gets a reference to this API before any service field is assigned, so the
		// services are not usable from the client's constructor.
		RemoveDBClient client = new RemoveDBClient(this, serverAddress);
		vendorService = new VendorService(client);
		taxonomyService = new TaxonomyService(client);
		debugService = new DebugService(client);
		flashService = new FlashService(client);
		imageService = new ImageService(client);
	}
	
	public VendorService getVendorService() {
		return vendorService;
	}
	
	public TaxonomyService getTaxonomyService() {
		return taxonomyService;
	}
	
	public DebugService getDebugService() {
		return debugService;
	}
	
	public URL getServerAddress() {
		return serverAddress;
	}

	public ImageService getImageService() {
		return imageService;
	}

	public FlashService getFlashService() {
		return flashService;
	}
}
