/*
 * Groups several locations that each hold a copy of the same value. Reads come from the first
 * entry only, and getContainerEndian also follows the first entry, while writes go to every entry
 * in list order. The list passed in is kept without copying, and listLocations returns that same
 * list.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Platform;

import java.util.List;

public class LocationList extends AbstractLocation implements ILocation {

	/**
	 * This is the caller's list object, so later changes made through it show up here.
	 */
	private List<ILocation> locations;

	/**
	 * The symbol context and type are accepted but not used.
	 */
	public LocationList(ISymbolContext context, ISymbol type, long containerSizeInBits, long sizeInBits, long offsetInBits, List<ILocation> locations) {
		this(containerSizeInBits, sizeInBits, offsetInBits, locations);
	}
	public LocationList(long containerSizeInBits, long sizeInBits, long offsetInBits, List<ILocation> locations) {
		super(containerSizeInBits, sizeInBits, offsetInBits);
		this.locations = locations;
	}
	
	@Override
	public byte[] readTyped(IExecutionContext execContext, int wordSize) throws DebugException, TargetException {
		return locations.get(0).readTyped(execContext, wordSize);
	}
	
	@Override
	public ByteOrder getContainerEndian() {
		return locations.get(0).getContainerEndian();
	}
	
	@Override
	public void writeTyped(IExecutionContext execContext, byte [] data, int wordSize) throws DebugException, TargetException {
		// If a write to one entry throws, the entries after it keep their old contents.
		for(ILocation location : locations) {
			location.writeTyped(execContext, data, wordSize);
		}
	}
	
	@Override
	public List<ILocation> listLocations() throws DebugException, IllegalAccessError {
		return locations;
	}

	@Override
	public LocationKind getKind() {
		return LocationKind.LOCATION_LIST;
	}
	
	@Override
	public String toString() {
		 StringBuilder b = new StringBuilder();
		 
		 b.append("Locations { ");
		 String separator = "";
		 for(ILocation v : locations) {
			 b.append(separator);
			 b.append(v.toString());
			 // Entries are split by the platform line separator here but by commas in
			 // getLocationAsString; both use each entry's toString.
			 separator = Platform.LS;
		 }
		 b.append("}");
		 return b.toString(); 
	}
	@Override
	public String getLocationAsString() throws DebugException, TargetException {
	    StringBuilder b = new StringBuilder();
         
        String separator = "";
        for(ILocation v : locations) {
            b.append(separator);
            b.append(v.toString());
            separator = ",";
        }
        return b.toString(); 
	}
}
