package com.belbelio.debug.configdatabase.internal.tcfparser;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Class to scan the database for a list of supported devices
 */
public class TargetConfigurationFactory {


	/**
	 * @param dbRoots List of directories from where to draw information about peripherals and supported architectures
	 */
	public TargetConfigurationFactory(List<File> dbRoots) {
		setDatabaseRoots(dbRoots);
	}

	private Map<String, TargetConfiguration> targetConfigurations = new HashMap<String, TargetConfiguration>();

	/**
	 * Database directories
	 */
	private List<File> databaseRoots = new ArrayList<File>();

	/**
	 *
	 * @return A Set of supported devices.
	 */
	Set<String> getTargetConfigurations() {
		// An empty map triggers a rescan, so a database without TCF files is scanned again on
		// every call.
		if (this.targetConfigurations.isEmpty()) {
			scanForTargetConfigurations();
		}
		return this.targetConfigurations.keySet();
	}

	/**
	 * Scans the database directories for SoC TCF files.
	 */
	private void scanForTargetConfigurations() {
		targetConfigurations.clear();

		// fine to not have at least one SoC directory with TCFs
		if (tcfDirectories == null) {
			return;
		}

		/*
		 * Go through TCF directories looking for TCF files
		 */
		for (File tcfDirectory : tcfDirectories) {
			FilenameFilter filenameFilter =  new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					int pos = name.lastIndexOf('.');
					if (pos == -1) {
						return false;
					}
					// Case-insensitive, so "a.TCF" matches; names without a dot were rejected
					// above.
					if (name.substring(pos).equalsIgnoreCase(".tcf")) {
						File candidate = new File(dir, name);
						if (candidate.isFile()) {
							return true;
						}
					}
					return false;
				}
			};

			// no SoC list at this location, so ignore this directory
			File[] possibleTcfFiles = tcfDirectory.listFiles(filenameFilter);
			if (possibleTcfFiles == null) {
				continue;
			}

			// go through TCF files
			for (File tcf : tcfDirectory.listFiles(filenameFilter)) {
				final String name = tcf.getName();
				// "abc.tcf" gives the id "abc". A file with the same id in a later directory
				// replaces the earlier entry.
				final String id = name.substring(0, name.lastIndexOf('.'));
				targetConfigurations.put(id, new TargetConfiguration(id, tcf, databaseRoots));
			}
		}
	}

	public TargetConfiguration getTargetConfiguration(String idName) {
		if (targetConfigurations.isEmpty()) {
			scanForTargetConfigurations();
		}
		return targetConfigurations.get(idName);
	}

	private ArrayList<File> tcfDirectories;

	/**
	 * Sets DB roots
	 * @param dbRoots database roots
	 */
	private void setDatabaseRoots(List<File> dbRoots) {
		// An empty list equals the initial empty roots, so tcfDirectories stays null and scanning
		// finds nothing.
		if (dbRoots.equals(databaseRoots)) {
			return;
		}
		// reset SoC databases
		targetConfigurations.clear();

		// update roots
		this.databaseRoots = dbRoots;

		// update directories for scanning
		tcfDirectories = new ArrayList<File>();
		for (File dbRoot : databaseRoots) {
			if (!dbRoot.exists() || !dbRoot.isDirectory()) {
				continue;
			}

			// Added even when missing; listFiles then returns null and the scan skips it.
			File socDirectory = new File(dbRoot, "SoCs");
			tcfDirectories.add(socDirectory);

			// Only readable directories directly below SoCs are scanned, not deeper levels.
			File [] socManufacturerDirs = socDirectory.listFiles(new FileFilter(){
				@Override
				public boolean accept(File file) {
					if (file.exists() && file.canRead() && file.isDirectory()) {
						return true;
					}
					return false;
				}
			});

			if (socManufacturerDirs != null) {
				tcfDirectories.addAll(Arrays.asList(socManufacturerDirs));
			}
		}
	}
}
