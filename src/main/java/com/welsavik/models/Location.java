/*
 * Groups devices under one location with an id, key, name, rid and email. It adds, replaces,
 * removes and looks up devices by rid or key, ignoring letter case, and counts those reporting
 * active.
 */
package com.welsavik.models;

import java.util.ArrayList;

public class Location {
	
	public ArrayList<Device> devices	= new ArrayList<Device>();

	public String id		= "";
	public String key		= "";
	public String name		= "";
    public String rid       = "";

	public String email		= "";

	/**
	 * A location whose key is null or empty is treated as a share; any non-empty key makes it an
	 * owned location.
	 */
	public boolean isShare() {
        if (this.key == null) {
            return true;
        }
		return this.key.isEmpty();
	}

	public Location() {
	
	}
	
	public Location(String id, String rid, String key, String name, String email) {
		this();
		
		this.id = id;
        this.rid = rid;
		this.key = key;
		this.name = name;
		this.email = email;
	}
	
	
	/**
	 * The device is pointed back at this location first. An existing device with the same rid is
	 * then replaced at its current position, keeping list order; otherwise the new device is
	 * appended.
	 */
	public void updateDevice(Device theDevice) {
		theDevice.location = this;
		Device existingDevice = deviceByRID(theDevice.rid);
		if (existingDevice == null) {
			this.devices.add(theDevice);
			
		} else {
			int deviceIndex = devices.indexOf(existingDevice);
			this.devices.set(deviceIndex, theDevice);
			
		}
	}
	
	public void removeDevice(String deviceRID) {
		Device removeDevice = deviceByRID(deviceRID);
		if (removeDevice != null) {
			this.devices.remove(removeDevice);
		}
	}
	
	public void removeDevices(ArrayList<Device> removeDevices) {
		for (Device device : removeDevices) {
			removeDevice(device.rid);
		}
	}

	
	/**
	 * Returns the first device whose rid matches ignoring case, or null when none does.
	 */
	public Device deviceByRID(String deviceRID) {
		Device result = null;
		for (Device device : this.devices) {
			if (device.rid.equalsIgnoreCase(deviceRID)) {
				result = device;
				break;
			}
		}
		return result;
	}


	public Device deviceByKey(String deviceKey) {
		Device result = null;
		for (Device device : this.devices) {
			if (device.key.equalsIgnoreCase(deviceKey)) {
				result = device;
				break;
			}
		}
		return result;
	}

	
	/**
	 * Gives the same count as activeDevices().size() without building a list.
	 */
	public int activeDeviceCount() {
		int result = 0;
		for (Device device : this.devices) {
			if (device.isActive() == false) {
				continue;
			}
			
			result += 1;
		}
		return result;
	}

	
	public ArrayList<Device> activeDevices() {
		ArrayList<Device> result = new ArrayList<Device>();
		for (Device device : this.devices) {
			if (device.isActive() == false) {
				continue;
			}
			
			result.add(device);
		}
		return result;
	}
	
	

	
}
