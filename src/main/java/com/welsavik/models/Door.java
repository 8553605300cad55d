/*
 * Holds one door of a device and how it is shown: its name, icon, last-contact times, link, door,
 * desired and fault states, and two lists of timestamped values. Doors are identified by the
 * device rid, compared ignoring letter case, plus the door index. compareTo, equals and hashCode
 * all use that same pair, so sorted lists, sets and map keys agree on which doors are the same.
 * Each nested enum carries an explicit integer value. Its fromOrdinal lookup maps a raw number
 * back to a constant and falls back to a default when nothing matches.
 */
package com.welsavik.models;

import com.lorribex.helpers.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Door implements Comparable<Door> {

    public Device device		= null;
    public int index			= 0;
    public String name			= "";
    public int icon				= 0;
    public Date lastContact     = null;
    public Date lastDoorStatusDate = null;

    /**
     * The two histories start null and must be assigned before userForStatusHistoryEvent runs,
     * since that method iterates desiredStatusUserHistory without a null check.
     */
    public ArrayList<DatasourceValue> doorStatusHistory         = null;
    public ArrayList<DatasourceValue> desiredStatusUserHistory  = null;

    public Door.LinkStatus linkStatus           = Door.LinkStatus.Unknown;
    public Door.DoorStatus doorStatus           = Door.DoorStatus.Unknown;
    public Door.DesiredStatus desiredStatus     = Door.DesiredStatus.None;

    public Door.DoorFault doorFault             = Door.DoorFault.None;

    /**
     * A door counts as included only when it has a non-null, non-empty name, so the default ""
     * gives false.
     */
    public boolean isIncluded() {
        boolean isIncluded = false;
        if (this.name != null) {
            isIncluded = !this.name.isEmpty();
        }
        return isIncluded;
    }


    /**
     * Only Paired and Connected give true; Unknown and NotConfig both give false.
     */
    public boolean isActive() {
        boolean isActive = false;
        if (this.linkStatus != Door.LinkStatus.Unknown) {
            isActive = this.linkStatus != Door.LinkStatus.NotConfig;
        }

        return isActive;
    }


    public Door() {
    }

    /**
     * Each wider constructor chains to the narrower one, so index, then name, then device are set
     * in that order.
     */
    public Door(int dcmIndex) {
        this();
        index = dcmIndex;
    }

    public Door(int dcmIndex, String name) {
        this(dcmIndex);
        this.name = name;
    }

    public Door(int dcmIndex, String name, Device device) {
        this(dcmIndex, name);
        this.device = device;
    }

    /**
     * Scans desiredStatusUserHistory in list order and returns the first entry whose difference
     * lies strictly between 0 and 90 seconds. A difference of exactly 0 or 90 does not match.
     * Later entries are never examined once one matches, and the result is null when none match.
     */
    public DatasourceValue userForStatusHistoryEvent(Date eventDate) {
        DatasourceValue userForEvent = null;
        Iterator<DatasourceValue> iterator = desiredStatusUserHistory.iterator();
        while (iterator.hasNext()) {
            DatasourceValue dsv = iterator.next();
            long diffInSeconds = DateHelper.secondsDifferent(dsv.dataValueDate, eventDate);
            if (diffInSeconds > 0 && diffInSeconds < 90) {		// the event must follow the user's command by less than 90 seconds
                userForEvent = dsv;
                break;
            }
        }

        return userForEvent;
    }


    public int compareTo(Door doorToCompare) {
        // Doors sort by device rid first, ignoring letter case as equals does, then by index in
        // ascending order within the same device.
        int compareRes = this.device.rid.compareToIgnoreCase(doorToCompare.device.rid);
        if (compareRes == 0) {
            if (this.index == doorToCompare.index) {
                return 0;
            } else if (this.index > doorToCompare.index) {
                return 1;
            } else {
                return -1;
            }
        }

        return compareRes;
    }

    public int hashCode() {
        // The key is the lower-case rid followed by the index, so rid "AB" with index 2 hashes the
        // string "ab2", as equals ignores letter case.
        String hashCodeString = this.device.rid.toLowerCase() + this.index;
        return hashCodeString.hashCode();
    }

    /**
     * Matches the compareTo key: rid "AB" with index 2 equals rid "ab" with index 2. A non-Door
     * argument, including null, gives false.
     */
    public boolean equals(Object doorToCompare) {
        if (!(doorToCompare instanceof Door)) {
            return false;
        }
        Door targetDoor = (Door)doorToCompare;

        if (this.device.rid.compareToIgnoreCase(targetDoor.device.rid) != 0) {
            return false;
        }
        if (this.index == targetDoor.index) {
            return true;
        }
        return false;
    }


    public enum DoorStatus {
        Unknown			(0) { @Override public String toString() { return "Unknown"; } },
        Open			(1) { @Override public String toString() { return "Open"; } },
        Opening			(2) { @Override public String toString() { return "Opening"; } },
        TimeoutOpening	(3) { @Override public String toString() { return "Timeout Opening"; } },
        Closed			(4) { @Override public String toString() { return "Closed"; } },
        Closing			(5) { @Override public String toString() { return "Closing"; } },
        TimeoutClosing	(6) { @Override public String toString() { return "Timeout Closing"; } },
        NotConfig       (7) { @Override public String toString() { return "Not Configured"; } };

        /**
         * The wire number stays separate from the Java ordinal; here the values happen to equal
         * declaration order 0 to 7.
         */
        public int value;
        private static DoorStatus[] allValues = values();


        private DoorStatus(int value) {
            this.value = value;
        }

        /**
         * Matches on the value field, not the Java ordinal; any unmatched number, such as 9,
         * yields Unknown.
         */
        public static DoorStatus fromOrdinal(int n) {
            for (DoorStatus status : allValues) {
                if (status.value == n) {
                    return status;
                }
            }
            return Unknown;
        }
    }


    public enum LinkStatus {
        Unknown		(0) { @Override public String toString() { return "Unknown"; } },
        NotConfig	(1) { @Override public String toString() { return "Not Paired"; } },
        Paired		(2) { @Override public String toString() { return "Paired but Not Connected"; } },
        Connected	(3) { @Override public String toString() { return "Connected"; } };

        public int value;
        private static LinkStatus[] allValues = values();


        private LinkStatus(int value) {
            this.value = value;
        }

        /**
         * Same lookup as DoorStatus; for example 5 has no match and returns Unknown.
         */
        public static LinkStatus fromOrdinal(int n) {
            for (LinkStatus status : allValues) {
                if (status.value == n) {
                    return status;
                }
            }
            return Unknown;
        }
    }


    /**
     * None uses 99 rather than 2, so fromOrdinal(2) finds no match and falls back to None.
     */
    public enum DesiredStatus {
        Closed		(0)		{ @Override public String toString() { return "Closed"; } },
        Open		(1)		{ @Override public String toString() { return "Open"; } },
        None	    (99)	{ @Override public String toString() { return "None"; } };

        public int value;
        private static DesiredStatus[] allValues = values();


        private DesiredStatus(int value) {
            this.value = value;
        }

        public static DesiredStatus fromOrdinal(int n) {
            for (DesiredStatus status : allValues) {
                if (status.value == n) {
                    return status;
                }
            }
            return None;
        }
    }


    public enum DoorFault {
        None		(0) { @Override public String toString() { return "None"; } },
        ULLockout	(1)	{ @Override public String toString() { return "UL Lockout"; } },
        MoveAbort   (2) { @Override public String toString() { return "Move Abort"; } };


        public int value;
        private static DoorFault[] allValues = values();


        private DoorFault(int value) {
            this.value = value;
        }

        /**
         * Unmatched numbers fall back to None, not to an error.
         */
        public static DoorFault fromOrdinal(int n) {
            for (DoorFault fault : allValues) {
                if (fault.value == n) {
                    return fault;
                }
            }
            return None;
        }
    }

    public enum MaintReq {
        None	(0) { @Override public String toString() { return "None"; } },
        TBD		(1)	{ @Override public String toString() { return "TBD"; } };

        public int value;
        private static MaintReq[] allValues = values();


        private MaintReq(int value) {
            this.value = value;
        }

        /**
         * Only 0 and 1 match; every other number returns None.
         */
        public static MaintReq fromOrdinal(int n) {
            for (MaintReq req : allValues) {
                if (req.value == n) {
                    return req;
                }
            }
            return None;
        }
    }


}
