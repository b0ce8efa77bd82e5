/*
 * Describes where a pickup happens, with its instructions held as a list of string lists.
 */
package com.elvetro.nElvetro.model;

import java.util.List;

public class PickupLocation {

	public static final String LOCATION_UNKNOWN = "unknown";
	public String location;
	public String displayLocation;
	public String description;
	public List<List<String>> instructions;

}
