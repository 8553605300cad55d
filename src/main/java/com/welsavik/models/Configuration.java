/*
 * Holds the list of locations and answers queries across it: lookups of locations by id or rid,
 * lookups of devices by rid, serial number or door, and device and door totals. Each query walks
 * the public locations list in order and, within a location, its devices list, so the first match
 * in list order wins. Counts split locations into own and shared ones by isShare, and most of them
 * count active devices only.
 */
package com.welsavik.models;

import java.util.ArrayList;

public class Configuration {

    public ArrayList<Location> locations = new ArrayList();

    /**
     * Inserts or replaces by id. A location whose id matches an existing entry, ignoring case,
     * takes that entry's place, so list order is kept. Otherwise it is appended at the end.
     */
    public void updateLocation(Location location) {
        Location aLocation = this.locationByID(location.id);
        if (aLocation == null)
            this.locations.add(location);
        else {
            int index = this.locations.indexOf(aLocation);
            this.locations.set(index, location);
        }
    }

    /**
     * Returns the last own location with at least one active device, because the loop keeps going
     * after a match, or null if none qualifies. Given shared A, own B with 0 active devices, own C
     * with 2 and own D with 1, it returns D.
     */
    public Location primaryLocation() {
        Location primary = null;
        for (Location aLocation : this.locations) {
            if (aLocation.isShare())
                continue;
            if (aLocation.activeDeviceCount() <= 0)
                continue;
            primary = aLocation;
        }

        return primary;
    }

    /**
     * A null id matches nothing, because equalsIgnoreCase returns false for null, so the result is
     * null.
     */
    public Location locationByID(String locationID) {
        for (Location aLocation : this.locations) {
            if (!aLocation.id.equalsIgnoreCase(locationID))
                continue;
            return aLocation;
        }

        return null;
    }

    public Location locationByRID(String locationRID) {
        for (Location aLocation : this.locations) {
            if (!aLocation.rid.equalsIgnoreCase(locationRID))
                continue;
            return aLocation;
        }

        return null;
    }

    /**
     * Removes only the first device with this rid, from the first location that holds one. The
     * match is removed after the inner loop, so the devices list is not changed while it is being
     * iterated. An unknown rid leaves every location unchanged.
     */
    public void removeDevice(String deviceRID) {
        Device device = null;
        for (Location aLocation : this.locations) {
            for (Device aDevice : aLocation.devices)
                if (aDevice.rid.equalsIgnoreCase(deviceRID)) {
                    device = aDevice;
                    break;
                }

            if (device != null) {
                aLocation.devices.remove(device);
                return;
            }
        }
    }

    public Device deviceByRID(String deviceRID) {
        for (Location aLocation : this.locations)
            for (Device aDevice : aLocation.devices)
                if (aDevice.rid.equalsIgnoreCase(deviceRID))
                    return aDevice;

        return null;
    }

    /**
     * Matches doors by reference, not equals, so only the exact Door instance held by a device is
     * found.
     */
    public Device deviceByDoor(Door aDoor) {
        for (Location aLocation : this.locations)
            for (Device aDevice : aLocation.devices)
                for (Door door : aDevice.doors)
                    if (door == aDoor)
                        return aDevice;

        return null;
    }

    /**
     * Shared locations are skipped, so a serial number present only in a shared location yields
     * null.
     */
    public Device deviceBySerialNumber(String serialNumber) {
        for (Location location : this.locations) {
            if (location.isShare())
                continue;
            for (Device device : location.devices)
                if (device.serial.equalsIgnoreCase(serialNumber))
                    return device;
        }

        return null;
    }

    /**
     * Returns null when no device has this rid; otherwise it returns whatever doorByIndex gives
     * for the index.
     */
    public Door doorByDeviceRID(String deviceRID, int index) {
        Device device = this.deviceByRID(deviceRID);
        if (device == null)
            return null;
        return device.doorByIndex(index);
    }

    /**
     * Counts every device, active or not, in own and shared locations alike.
     */
    public int anyDeviceCount() {
        int count = 0;
        for (Location location : this.locations) {
            count += location.devices.size();
        }
        return count;
    }

    public int activeDeviceCount() {
        int count = 0;
        for (Location location : this.locations) {
            count += location.activeDeviceCount();
        }
        return count;
    }

    /**
     * This count and shareDeviceCount split the locations by isShare, so together they add up to
     * activeDeviceCount.
     */
    public int myDeviceCount() {
        int count = 0;
        for (Location location : this.locations) {
            if (location.isShare())
                continue;
            count += location.activeDeviceCount();
        }
        return count;
    }

    public int shareDeviceCount() {
        int count = 0;
        for (Location location : this.locations) {
            if (!location.isShare())
                continue;
            count += location.activeDeviceCount();
        }
        return count;
    }

    /**
     * Sums doorCount over the active devices of every location, so two active devices with 2 and 4
     * doors give 6.
     */
    public int activeDoorCount() {
        int count = 0;
        for (Location location : this.locations) {
            for (Device device : location.activeDevices()) {
                count += device.doorCount();
            }
        }
        return count;
    }

    public int myDoorCount() {
        int count = 0;
        for (Location location : this.locations) {
            if (location.isShare())
                continue;
            for (Device device : location.activeDevices()) {
                count += device.doorCount();
            }
        }
        return count;
    }

    public int shareDoorCount() {
        int count = 0;
        for (Location location : this.locations) {
            if (!location.isShare())
                continue;
            for (Device device : location.activeDevices()) {
                count += device.doorCount();
            }
        }
        return count;
    }
}
