/*
 * Plain holder for one register in a snapshot, with its value stored as an array of ints.
 */
package com.belbelio.debug.dtsl.snapshot;

/**
 * Class describing a register value in the snapshot
 */
public class RegisterValue {
	public String name;
	public int id;
	public int size;
	public int[] value;
	
	public RegisterValue(String name, int id, int size, int[] value) {
		this.name = name;
		this.id = id;
		this.size = size;
		this.value = value;
	}

	public RegisterValue(String name, int id, int size, int value) {
		this(name, id, size, new int[] {value});
	}
	
	public RegisterValue(String name, int size, int value) {
		// With no id given, the id is set to -1.
		this(name, -1, size, new int[] {value});
	}
}
