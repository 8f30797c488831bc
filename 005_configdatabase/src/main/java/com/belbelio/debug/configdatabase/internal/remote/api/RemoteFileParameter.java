/*
 * A file parameter as returned by the server, with variants for different platforms.
 * getPlatformFile picks one variant by walking the host's preferred platform keys in order and
 * returning the first file whose "os-architecture" matches. ParameterHelper uses that name to
 * build download URLs and script temp files.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.util.HostInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RemoteFileParameter extends RemoteObject {
	
	@SerializedName("name")
	private RemoteTranslation dbName;
	
	@SerializedName("description")
	private RemoteTranslation dbDescription;
	
	/**
	 * These fields have no SerializedName, so Gson fills them under their own field names.
	 */
	private boolean visible;
	private String paramId;
	private String arguments;
	
	@SerializedName("files")
	private RemotePlatformFile[] files;
	
	private String paramType;
	

	public String getName() {
		return dbName.getValue("en");
	}

	public String getDescription() {
		return dbDescription.getValue("en");
	}

	public boolean isVisible() {
		return visible;
	}

	public String getParamId() {
		return paramId;
	}

	@Override
	public String toString() {
		return "RemoteFileParameter [ paramId=" +paramId + "]";
	}

	public String getArguments() {
		return arguments;
	}
	
	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getParamType() {
		return paramType;
	}


	/**
	 * Reads the JVM data-model property first; only when it is absent does it fall back to os.arch
	 * names for 64-bit machines.
	 */
	private final static boolean is64Bit() {
		String model = System.getProperty("sun.arch.data.model");
		if(model!=null)
			return "64".equals(model);
		String arch = System.getProperty("os.arch").toLowerCase();
		if("x86_64".equals(arch) || "ppc64".equals(arch) || "sparcv9".equals(arch))
			return true;
		if("amd64".equals(arch))
			return true;
		return false;
	}
	
	/**
	 * The order is the priority. On 64-bit Linux the list is all-all, linux-x86_64, all-x86_64,
	 * linux-all, linux-x86_32, all-x86_32. Any non-Linux host counts as windows, and the opposite
	 * word size comes last as a fallback.
	 */
	public List<String> getPreferedPlatforms() {
		String os = "windows";
		if (HostInfo.isLinux()) {
			os = "linux";
		}
		
		String architecture = "x86_32";
		if (is64Bit()) {
			architecture = "x86_64";
		}
		
		List<String> platforms = new ArrayList<>();
		platforms.add("all-all");
		platforms.add(os + "-" + architecture);
		platforms.add("all-" + architecture);
		platforms.add(os + "-all");
		if (architecture.equals("x86_32")) {
			architecture = "x86_64";
		} else if (architecture.equals("x86_64")) {
			architecture = "x86_32";
		}
		platforms.add(os + "-" + architecture);
		platforms.add("all-" + architecture);
		
		return platforms;
	}
	
	/**
	 * Returns null when files is absent or no variant matches any key. An "all-all" variant beats
	 * a host-specific one because it is tried first.
	 */
	public String getPlatformFile() {
		for (String platform : getPreferedPlatforms()) {
			if (files != null) {
				for (RemotePlatformFile file : files) {
					String platformName = file.getOs() + "-" + file.getArchitecture();
					if (platform.equals(platformName)) {
						return file.getFile();
					}
				}
			}
		}
		return null;
	}
}
