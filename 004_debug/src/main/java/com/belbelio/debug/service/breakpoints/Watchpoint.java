package com.belbelio.debug.service.breakpoints;

/**
 * A {@link Watchpoint} consists of 
 * <ul>
 * <li>an id 
 * <li>the specific breakpoint properties of a watchpoint: 
 *     {@link WatchpointProperties} 
 * <li>exactly one location, which contains the 
 *     address the watch is set on: {@link WatchpointLocation}
 * </ul>
 */
public class Watchpoint {


	/**
	 * -1 when the user breakpoint carried no ID property.
	 */
	private final int id;
	private final WatchpointProperties properties;
	private final WatchpointLocation location;

	/**
	 * Package-private, so watchpoints are built inside this package, as WatchpointAdapter does.
	 */
	Watchpoint(int id, WatchpointProperties properties, WatchpointLocation location) {
		this.id = id;
		this.properties = properties;
		this.location = location;
	}

	public int getId() {
		return id;
	}

	public WatchpointProperties getProperties() {
		return properties;
	}

	public WatchpointLocation getLocation() {
		return location;
	}
}
