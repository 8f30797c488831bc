package com.belbelio.debug.configdatabase.internal.remote.api;

/**
 * One file of a file parameter, for one host operating system and architecture, e.g. "linux" and
 * "x86_64"; "all" stands for any.
 */
public class RemotePlatformFile {

	private String os;

	private String architecture;

	private String file;

	public String getOs() {
		return os;
	}

	public String getArchitecture() {
		return architecture;
	}

	public String getFile() {
		return file;
	}
}
