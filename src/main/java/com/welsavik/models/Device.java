/*
 * Holds one device's identity, its three doors and a list of Datasource entries, and keeps the
 * fields and doors in step with those entries. Incoming values pass through updateDatasource,
 * which merges each one into the list by rid, or by alias if no rid matches, and then calls
 * updateModelValueFromDatasource to copy known aliases into fields such as zipCode, model and
 * status or into a door. updateDatasourceFromModel goes the other way for a few writable aliases.
 * Door aliases rely on the three doors the constructor creates, which doorByIndex reaches by
 * 1-based position. Static helpers derive the model from a serial and give per-model names, icons,
 * ad hoc network names and network security option lists.
 */
package com.welsavik.models;

import com.lorribex.helpers.ValidationHelper;
import com.welsavik.AppController;
import com.welsavik.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import trikita.log.Log;

public class Device {

    /**
     * Log tag passed to every Log.d call in this class.
     */
    public static final String TAG = "Device";

    /**
     * Action codes with a wire value; fromOrdinal matches on value, not on the enum's declared
     * position.
     */
    public enum ActionReq {
        None (0) {
            @Override
            public String toString() {
                return "None";
            }
        },
        FlashLED (1) {
            @Override
            public String toString() {
                return "Flash LED";
            }
        },
        Enunciate (2) {
            @Override
            public String toString() {
                return "Enunciate";
            }
        }

        ;
        public int value;
        private static ActionReq[] allValues = values();

        ActionReq(int value) { this.value = value; }

        /**
         * Scans for the constant whose value equals n; any unknown code, for example 7, falls back
         * to None rather than throwing.
         */
        public static ActionReq fromOrdinal(int n) {
            for (ActionReq x : allValues) {
                if (x.value == n) {
                    return x;
                }
            }
            return None;
        }
    }

    /**
     * Device error codes; they decode the same way as ActionReq, with None as the fallback.
     */
    public enum DeviceErrorCode {
        None (0) {
            @Override
            public String toString() {
                return "None";
            }
        },
        IPCFail (1) {
            @Override
            public String toString() {
                return "IPC Fail";
            }
        },
        FileError (2) {
            @Override
            public String toString() {
                return "File Error";
            }
        }

        ;
        public int value;
        private static DeviceErrorCode[] allValues = values();

        DeviceErrorCode(int value) { this.value = value; }

        public static DeviceErrorCode fromOrdinal(int n) {
            for (DeviceErrorCode x : allValues) {
                if (x.value == n) {
                    return x;
                }
            }
            return None;
        }
    }

    /**
     * Commands that can be sent to a device. None uses 99 rather than the next number in sequence.
     */
    public enum DeviceCommand {
        Deactivate (0) {
            @Override
            public String toString() {
                return "Deactivate";
            }
        },
        Reboot (1) {
            @Override
            public String toString() {
                return "Reboot";
            }
        },
        FactoryReset (2) {
            @Override
            public String toString() {
                return "Factory Reset";
            }
        },
        Download (3) {
            @Override
            public String toString() {
                return "Download";
            }
        },
        UnpairDoor (4) {
            @Override
            public String toString() {
                return "Unpair Door";
            }
        },
        ModeStation (5) {
            @Override
            public String toString() {
                return "Station Mode";
            }
        },
        ModeAP (6) {
            @Override
            public String toString() {
                return "AP Mode";
            }
        },
        ModeSmartConfig (7) {
            @Override
            public String toString() {
                return "Smart Config Mode";
            }
        },
        None (99) {
            @Override
            public String toString() {
                return "None";
            }
        }

        ;
        public int value;
        private static DeviceCommand[] allValues = values();

        DeviceCommand(int value) { this.value = value; }

        /**
         * Because None is 99, both fromOrdinal(99) and any unmatched code, such as 8, return None.
         */
        public static DeviceCommand fromOrdinal(int n) {
            for (DeviceCommand x : allValues) {
                if (x.value == n) {
                    return x;
                }
            }
            return None;
        }
    }

    /**
     * Results reported for a command. None is 99 here as well and is the fallback.
     */
    public enum DeviceCommandStatus {
        Failure (0) {
            @Override
            public String toString() {
                return "Failure";
            }
        },
        Success (1) {
            @Override
            public String toString() {
                return "Success";
            }
        },
        TimedOut (2) {
            @Override
            public String toString() {
                return "Timed Out";
            }
        },
        Expired (3) {
            @Override
            public String toString() {
                return "Expired";
            }
        },
        Repeat (4) {
            @Override
            public String toString() {
                return "Repeat";
            }
        },
        Lockout (5) {
            @Override
            public String toString() {
                return "Lockout";
            }
        },
        /**
         * The constant name and its toString text differ; callers matching on the name must use
         * the constant as declared.
         */
        Budy (6) {
            @Override
            public String toString() {
                return "Busy";
            }
        },
        None (99) {
            @Override
            public String toString() {
                return "None";
            }
        }

        ;
        public int value;
        private static DeviceCommandStatus[] allValues = values();

        DeviceCommandStatus(int value) { this.value = value; }

        public static DeviceCommandStatus fromOrdinal(int n) {
            for (DeviceCommandStatus x : allValues) {
                if (x.value == n) {
                    return x;
                }
            }
            return None;
        }
    }

    /**
     * Link state of the device, decoded from the dcm.status datasource in
     * updateModelValueFromDatasource.
     */
    public enum DeviceStatus {
        Offline (0) {
            @Override
            public String toString() {
                return "Offline";
            }
        },
        Online (1) {
            @Override
            public String toString() {
                return "Online";
            }
        }

        ;
        public int value;
        private static DeviceStatus[] allValues = values();

        DeviceStatus(int value) { this.value = value; }

        /**
         * Unknown codes map to Offline, so a bad status value shows the device as offline rather
         * than failing.
         */
        public static DeviceStatus fromOrdinal(int n) {
            for (DeviceStatus x : allValues) {
                if (x.value == n) {
                    return x;
                }
            }
            return Offline;
        }
    }

    /**
     * Hardware model of the device. value is the enum code, while toDigits and fromDigits use a
     * separate two-digit string form that also appears in serial numbers.
     */
    public enum DcmModel {
        EDCM(0) {
            @Override
            public String toString() {
                return "EDCM";
            }

        },

        IDCM(1) {
            @Override
            public String toString() {
                return "IDCM";
            }

        },

        IDCM_NGX(2) {
            @Override
            public String toString() {
                return "IDCM-NGX";
            }

        }
        ;

        public int value;
        private static DcmModel[] allValues = values();

        DcmModel(int value) {
            this.value = value;
        }

        /**
         * Matches on value and falls back to EDCM for unknown codes.
         */
        public static DcmModel fromOrdinal(int n) {
            for (DcmModel x : allValues) {
                if (x.value == n) {
                    return x;
                }
            }
            return EDCM;
        }

        /**
         * Gives the two-digit form that fromDigits reads back, so EDCM → "01" → EDCM, IDCM → "02"
         * → IDCM and IDCM_NGX → "06" → IDCM_NGX.
         */
        public String toDigits() {
            if (this == EDCM) {
                return "01";
            } else if (this == IDCM) {
                return "02";
            } else if (this == IDCM_NGX) {
                return "06";
            } else {
                return "01";
            }
        }

        /**
         * Delegates to DcmModelFamily.fromDcmModel, so IDCM and IDCM_NGX share a family.
         */
        public DcmModelFamily family() {
            return DcmModelFamily.fromDcmModel(this);
        }

        /**
         * digits must be non-null, because compareTo is called on it. The empty string and any
         * unknown text, for example "03", both give EDCM.
         */
        public static DcmModel fromDigits(String digits) {
            if (digits.compareTo("") == 0) {
                return EDCM;
            } else if (digits.compareTo("01") == 0) {
                return EDCM;
            } else if (digits.compareTo("02") == 0) {
                return IDCM;
            } else if (digits.compareTo("06") == 0) {
                return IDCM_NGX;
            } else {
                return EDCM;
            }
        }
    }

    /**
     * Groups models so the network security helpers need only two branches.
     */
    public enum DcmModelFamily {
        EDCMfamily(0) {
            @Override
            public String toString() {
                return "EDCMfamily";
            }

        },

        IDCMfamily(1) {
            @Override
            public String toString() {
                return "IDCMfamily";
            }

        }
        ;

        public int value;
        private static DcmModelFamily[] allValues = values();

        DcmModelFamily(int value) {
            this.value = value;
        }

        public static DcmModelFamily fromOrdinal(int n) {
            for (DcmModelFamily x : allValues) {
                if (x.value == n) {
                    return x;
                }
            }
            return EDCMfamily;
        }

        /**
         * IDCM and IDCM_NGX both return IDCMfamily; EDCM and any other value return EDCMfamily.
         */
        public static DcmModelFamily fromDcmModel(DcmModel model) {
            if (model == DcmModel.EDCM) {
                return EDCMfamily;
            } else if (model == DcmModel.IDCM) {
                return IDCMfamily;
            } else if (model == DcmModel.IDCM_NGX) {
                return IDCMfamily;
            } else {
                return EDCMfamily;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public Location location = null;
    /**
     * Record identifier of the device; no method in this class reads it.
     */
    public String rid = "";
    public String key = "";
    public String name = "";
    /**
     * Stays EDCM until a dcm.serial or dcm.model datasource is applied. Whichever of the two
     * arrives last sets the final value.
     */
    public DcmModel model = DcmModel.EDCM;
    /**
     * Set in upper case by the four-argument constructor but stored as received when it comes from
     * the dcm.serial datasource.
     */
    public String serial = "";
    public String zipCode = "";
    public String timezone = "";
    /**
     * Updated from the dcm.status datasource through DeviceStatus.fromOrdinal.
     */
    public DeviceStatus status = DeviceStatus.Offline;
    /**
     * Independent of isActive(), which looks only at serial.
     */
    public boolean isActivated = true;

    /**
     * Filled with three doors numbered 1 to 3 by the constructor; the door aliases in
     * updateModelValueFromDatasource reach them by position through doorByIndex.
     */
    public ArrayList<Door> doors = new ArrayList<>();
    /**
     * Shared store that updateDatasource merges into. Lookups scan it in order and return the
     * first case-insensitive match.
     */
    public ArrayList<Datasource> datasources = new ArrayList<>();

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Initializers
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public Device() {
        // Each door gets its number, an empty name and a back-reference to this device. The
        // three-door layout is needed because the dps1 to dps3 aliases index into this list.
        doors.add(new Door(1, "", this));
        doors.add(new Door(2, "", this));
        doors.add(new Door(3, "", this));
        // Repeats the field default so a new device always starts offline.
        status = DeviceStatus.Offline;
    }

    public Device(String rID, String deviceKey, String deviceName, String deviceSerial) {
        // Runs the no-argument constructor first so the three doors exist before any field is set.
        this();
        rid = rID;
        key = deviceKey;
        name = deviceName;
        // deviceSerial must be non-null. The model is not worked out from the serial here; it
        // keeps its default until a datasource updates it.
        serial = deviceSerial.toUpperCase();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isActive() {
        // A device counts as active once it has any serial, e.g. "" → false and "ABC" → true.
        return !serial.isEmpty();
    }

    /**
     * Counts only the doors whose isActive and isIncluded both return true, so a device with door
     * 3 excluded reports 2.
     */
    public int doorCount() {
        int c = 0;
        for (Door d : doors) {
            if (d.isActive() && d.isIncluded()) {
                c += 1;
            }
        }
        return c;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Datasource methods
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public void updateDatasource(Datasource datasource) {
        // An entry with neither an rid nor an alias, as ValidationHelper judges emptiness, cannot
        // be matched later, so it is dropped.
        if (ValidationHelper.isEmptyString(datasource.rid) && ValidationHelper.isEmptyString(datasource.alias)) {
            return;
        }

        // The rid is tried first; the alias is used only when no entry has that rid.
        Datasource existingDatasource = this.datasourceByRID(datasource.rid);

        if (existingDatasource == null) {
            // maybe found in alias
            existingDatasource = this.datasourceByAlias(datasource.alias);
        }

        // A new entry is stored as the given object itself, so later changes made through the
        // caller's reference show in the list.
        if (existingDatasource == null) {
            // create new datasource
            Log.d(TAG, "adding new datasource; idx=" + this.datasources.size() +
                    ", rid=" + datasource.rid +
                    ", alias=" + datasource.alias +
                    ", value=" + datasource.dataValue);
            this.datasources.add(datasource);
            // If the alias is null, datasourceByAlias finds nothing and this call does nothing.
            updateModelValueFromDatasource(datasource.alias);
        } else {
            // update existing datasource
            Log.d(TAG, "updating existing datasource; rid=" + datasource.rid +
                    ", alias=" + datasource.alias +
                    ", value=" + datasource.dataValue);
            // Only non-empty values replace stored rid, alias and dataType, so a partial update
            // keeps the identifiers already known.
            if (datasource.rid != null) {
                if (!datasource.rid.isEmpty()) {
                    existingDatasource.rid = datasource.rid;
                }
            }
            if (datasource.alias != null) {
                if (!datasource.alias.isEmpty()) {
                    existingDatasource.alias = datasource.alias;
                }
            }
            if (datasource.dataType != null) {
                if (!datasource.dataType.isEmpty()) {
                    existingDatasource.dataType = datasource.dataType;
                }
            }
            // The value is replaced only when non-null, so a null update keeps the old value
            // instead of clearing it.
            if (datasource.dataValue != null) {
                existingDatasource.setDataValue(datasource.dataValue);
            }
            if (datasource.dataValueDate != null) {
                existingDatasource.dataValueDate = datasource.dataValueDate;
            }
            // Uses the stored alias, which may have just been filled in above, so an update that
            // matched by rid alone still reaches the model fields.
            updateModelValueFromDatasource(existingDatasource.alias);
        }
    }

    /**
     * Wraps the values in a Datasource typed "object". Since that type is non-empty, merging into
     * an existing entry also overwrites its dataType with "object".
     */
    public void updateDatasourceValue(String rid, String alias, Object dataValue) {
        Log.d(TAG, "updateDatasourceValue; rid=" + rid +
                ", alias=" + alias +
                ", value=" + dataValue);
        updateDatasource(new Datasource(rid, alias, "object", dataValue));
    }

    /**
     * Same as the three-argument form but also passes the value date, which replaces the stored
     * date when non-null.
     */
    public void updateDatasourceValue(String rid, String alias, Object dataValue, Date dataValueDate) {
        Log.d(TAG, "updateDatasourceValue; rid=" + rid +
                ", alias=" + alias +
                ", value=" + dataValue +
                ", date=" + dataValueDate);
        updateDatasource(new Datasource(rid, alias, "object", dataValue, dataValueDate));
    }

    /**
     * Passes a timestamp in seconds to the Datasource constructor instead of a Date.
     */
    public void updateDatasourceValue(String rid, String alias, Object dataValue, long seconds) {
        Log.d(TAG, "updateDatasourceValue; rid=" + rid +
                ", alias=" + alias +
                ", value=" + dataValue +
                ", timestamp=" + seconds);
        updateDatasource(new Datasource(rid, alias, "object", dataValue, seconds));
    }

    /**
     * Copies one datasource's value into the matching field or door. Aliases match
     * case-insensitively, and unknown aliases change nothing. Numeric aliases cast the value to
     * Integer, so a value of any other type, such as a String, throws ClassCastException.
     */
    public void updateModelValueFromDatasource(String alias) {
        Datasource datasource = datasourceByAlias(alias);
        if (datasource == null) {
            return;
        }
        Object value = datasource.dataValue;
        // A null value leaves the model as it is, so clearing a datasource never blanks a field.
        if (value == null) {
            return;
        }

        if (alias.equalsIgnoreCase("dcm.zip_code")) {
            zipCode = value.toString();
        } else if (alias.equalsIgnoreCase("dcm.timezone")) {
            timezone = value.toString();
        } else if (alias.equalsIgnoreCase("dcm.serial")) {
            // A serial update also resets the model from the serial's digits, overriding any
            // earlier dcm.model value.
            serial = value.toString();
            model = Device.modelForSerial(serial);
        } else if (alias.equalsIgnoreCase("dcm.model")) {
            model = DcmModel.fromDigits(value.toString());
        } else if (alias.equalsIgnoreCase("dcm.status")) {
            status = DeviceStatus.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps1.link_status")) {
            // doorByIndex returns null for positions outside the door list, so this relies on the
            // three doors made in the constructor.
            doorByIndex(1).linkStatus = Door.LinkStatus.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps2.link_status")) {
            doorByIndex(2).linkStatus = Door.LinkStatus.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps3.link_status")) {
            doorByIndex(3).linkStatus = Door.LinkStatus.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps1.door_status")) {
            // The door status and its date are taken together from the same datasource, so the
            // date always belongs to the status shown.
            doorByIndex(1).doorStatus = Door.DoorStatus.fromOrdinal((Integer)value);
            doorByIndex(1).lastDoorStatusDate = datasource.dataValueDate;
        } else if (alias.equalsIgnoreCase("dps2.door_status")) {
            doorByIndex(2).doorStatus = Door.DoorStatus.fromOrdinal((Integer)value);
            doorByIndex(2).lastDoorStatusDate = datasource.dataValueDate;
        } else if (alias.equalsIgnoreCase("dps3.door_status")) {
            doorByIndex(3).doorStatus = Door.DoorStatus.fromOrdinal((Integer)value);
            doorByIndex(3).lastDoorStatusDate = datasource.dataValueDate;
        } else if (alias.equalsIgnoreCase("dps1.door_status_changed")) {
            // The changed alias stores only its date into lastContact; its value is checked for
            // null above but is otherwise unused.
            doorByIndex(1).lastContact = datasource.dataValueDate;
        } else if (alias.equalsIgnoreCase("dps2.door_status_changed")) {
            doorByIndex(2).lastContact = datasource.dataValueDate;
        } else if (alias.equalsIgnoreCase("dps3.door_status_changed")) {
            doorByIndex(3).lastContact = datasource.dataValueDate;
        } else if (alias.equalsIgnoreCase("dps1.desired_status")) {
            doorByIndex(1).desiredStatus = Door.DesiredStatus.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps2.desired_status")) {
            doorByIndex(2).desiredStatus = Door.DesiredStatus.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps3.desired_status")) {
            doorByIndex(3).desiredStatus = Door.DesiredStatus.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps1.fault")) {
            doorByIndex(1).doorFault = Door.DoorFault.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps2.fault")) {
            doorByIndex(2).doorFault = Door.DoorFault.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps3.fault")) {
            doorByIndex(3).doorFault = Door.DoorFault.fromOrdinal((Integer)value);
        } else if (alias.equalsIgnoreCase("dps1.name")) {
            doorByIndex(1).name = value.toString();
        } else if (alias.equalsIgnoreCase("dps2.name")) {
            doorByIndex(2).name = value.toString();
        } else if (alias.equalsIgnoreCase("dps3.name")) {
            doorByIndex(3).name = value.toString();
        } else if (alias.equalsIgnoreCase("dps1.icon")) {
            // The icon value is cast to Integer and unboxed into the door's icon field.
            doorByIndex(1).icon = (Integer)value;
        } else if (alias.equalsIgnoreCase("dps2.icon")) {
            doorByIndex(2).icon = (Integer)value;
        } else if (alias.equalsIgnoreCase("dps3.icon")) {
            doorByIndex(3).icon = (Integer)value;
        }
    }

    /**
     * Writes current field or door values back into an existing datasource. The only aliases
     * handled are the zip code, the timezone and the three desired-status entries; others, and
     * aliases with no stored entry, are ignored.
     */
    public void updateDatasourceFromModel(String alias) {
        Datasource ds = datasourceByAlias(alias);
        if (ds == null) {
            return;
        }

        if (alias.equalsIgnoreCase("dcm.zip_code")) {
            ds.setDataValue(zipCode);
        } else if (alias.equalsIgnoreCase("dcm.timezone")) {
            ds.setDataValue(timezone);
        } else if (alias.equalsIgnoreCase("dps1.desired_status")) {
            // Stores the DesiredStatus int value, as updateModelValueFromDatasource reads it.
            ds.setDataValue(doorByIndex(1).desiredStatus.value);
        } else if (alias.equalsIgnoreCase("dps2.desired_status")) {
            // Writes the int code, not the enum, matching what the reverse mapping decodes.
            ds.setDataValue(doorByIndex(2).desiredStatus.value);
        } else if (alias.equalsIgnoreCase("dps3.desired_status")) {
            ds.setDataValue(doorByIndex(3).desiredStatus.value);
        }
    }

    /**
     * Appends characters 7 to 12 of the serial to the ad hoc SSID resource, so a non-empty serial
     * shorter than 12 characters throws StringIndexOutOfBoundsException. For example,
     * "ABCDEF123456X" gives the SSID, a dash, then "123456".
     */
    public static String adhocNetworkNameForSerial(String serial) {
        String ssid = AppController.sharedInstance().getResources().getString(R.string.ADHOC_SSID);

        // With no serial, the bare SSID resource is returned.
        if (serial.isEmpty()) {
            return ssid;
        } else {
            String s = serial.substring(6, 6+6);
            return ssid + "-" + s;
        }
    }

    /**
     * Same rule as adhocNetworkNameForSerial but built on the older SSID resource.
     */
    public static String adhocOldNetworkNameForSerial(String serial) {
        String ssid = AppController.sharedInstance().getResources().getString(R.string.ADHOC_SSID_OLD);

        if (serial.isEmpty()) {
            return ssid;
        } else {
            String s = serial.substring(6, 6+6);
            return ssid + "-" + s;
        }
    }

    /**
     * Works out the two-digit model code from the serial's length. Null, empty and 13-character
     * serials give "01", and any length other than 13 or 15 also gives "01".
     */
    public static String modelDigitsForSerial(String serial) {
        if ((serial == null) || serial.isEmpty()) {
            return "01";
        } else {
            if (serial.length() == 13) {
                return "01";
            } else if (serial.length() == 15) {
                // For 15-character serials, characters 13 and 14 hold the code. For example,
                // "XXXXXXXXXXXX06Y" gives "06", while an unrecognised pair such as "09" gives
                // "02".
                String itemNumber = serial.substring(12, 12+2);
                if (itemNumber.compareTo("01") == 0) {
                    return "01";
                } else if (itemNumber.compareTo("02") == 0) {
                    return "02";
                } else if (itemNumber.compareTo("06") == 0) {
                    return "06";
                } else {
                    return "02";
                }
            } else {
                return "01";
            }
        }
    }

    /**
     * Chains modelDigitsForSerial and DcmModel.fromDigits, so a 15-character serial with "06" at
     * positions 13 and 14 yields IDCM_NGX.
     */
    public static DcmModel modelForSerial(String serial) {
        String modelDigits = modelDigitsForSerial(serial);
        return DcmModel.fromDigits(modelDigits);
    }

    /**
     * Reads a string resource through the AppController singleton, so the application must be
     * initialised first. EDCM and any other model use the _01 name.
     */
    public static String defaultNameForModel(DcmModel model) {
        switch (model) {
            case IDCM:
                return AppController.sharedInstance().getResources().getString(R.string.DEFAULT_DEVICE_NAME_02);
            case IDCM_NGX:
                return AppController.sharedInstance().getResources().getString(R.string.DEFAULT_DEVICE_NAME_06);
            default:
                return AppController.sharedInstance().getResources().getString(R.string.DEFAULT_DEVICE_NAME_01);
        }
    }

    /**
     * Same lookup as defaultNameForModel, lower-cased with the default locale.
     */
    public static String descriptiveNameForModel(DcmModel model) {
        switch (model) {
            case IDCM:
                return AppController.sharedInstance().getResources().getString(R.string.DEFAULT_DEVICE_NAME_02).toLowerCase();
            case IDCM_NGX:
                return AppController.sharedInstance().getResources().getString(R.string.DEFAULT_DEVICE_NAME_06).toLowerCase();
            default:
                return AppController.sharedInstance().getResources().getString(R.string.DEFAULT_DEVICE_NAME_01).toLowerCase();
        }
    }

    /**
     * Returns the icon resource string for the model; EDCM and any other model use the _01 icon.
     */
    public static String iconImageForModel(DcmModel model) {
        switch (model) {
            case IDCM:
                return AppController.sharedInstance().getResources().getString(R.string.DEVICE_ICON_02);
            case IDCM_NGX:
                return AppController.sharedInstance().getResources().getString(R.string.DEVICE_ICON_06);
            default:
                return AppController.sharedInstance().getResources().getString(R.string.DEVICE_ICON_01);
        }
    }

    /**
     * The IDCM-family list has five entries and the other has four, matching the lengths of the
     * type and value lists below, so callers can pair the three lists by index.
     */
    public static ArrayList<String> networkSecurityTipsForModel(DcmModel model) {
        DcmModelFamily modelFamily = model.family();
        if (modelFamily == DcmModelFamily.IDCMfamily) {
            return new ArrayList<String>(Arrays.asList(
                    "8-32 char password",
                    "most common, 8-32 char password",
                    "8-32 char password",
                    "5 or 13 char password",
                    "no password (do not advise)"
            ));
        } else {
            return new ArrayList<String>(Arrays.asList(
                    "most common, 8-32 char password",
                    "5 or 13 char password",
                    "10 or 26 char password",
                    "no password (do not advise)"
            ));
        }
    }

    /**
     * Labels for the security types, in the same order as the tips and the values.
     */
    public static ArrayList<String> networkSecurityTypesForModel(DcmModel model) {
        DcmModelFamily modelFamily = model.family();
        if (modelFamily == DcmModelFamily.IDCMfamily) {
            return new ArrayList<String>(Arrays.asList(
                    "WPA2/WPA Mixed ASCII 8-32 char",
                    "WPA2 ASCII 8-32 char",
                    "WPA ASCII 8-32 char",
                    "WEP ASCII 5 or 13 char",
                    "OPEN"
            ));
        } else {
            return new ArrayList<String>(Arrays.asList(
                    "WPA2 ASCII 8-32 char",
                    "WEP ASCII 5 or 13 char",
                    "WEP HEX 10 or 26 char",
                    "OPEN"
            ));
        }
    }

    /**
     * Codes sent for each security type, in the same order as networkSecurityTypesForModel. For
     * example, the IDCM-family "4" sits at index 1, beside "WPA2 ASCII 8-32 char".
     */
    public static ArrayList<String> networkSecurityValuesForModel(DcmModel model) {
        DcmModelFamily modelFamily = model.family();
        if (modelFamily == DcmModelFamily.IDCMfamily) {
            return new ArrayList<String>(Arrays.asList(
                    "5",
                    "4",
                    "3",
                    "1",
                    "0"
            ));
        } else {
            return new ArrayList<String>(Arrays.asList(
                    "2",
                    "1",
                    "1h",
                    "0"
            ));
        }
    }

    /**
     * These defaults are index 1 of the IDCM-family values and index 0 of the others, which are
     * the WPA2 entries in both lists.
     */
    public static String networkSecurityDefaultValueForModel(DcmModel model) {
        DcmModelFamily modelFamily = model.family();
        if (modelFamily == DcmModelFamily.IDCMfamily) {
            return "4";
        } else {
            return "2";
        }
    }

    /**
     * Finds the entry by rid, then removes by that entry's alias. The entry actually removed is
     * the first one whose alias matches, case-insensitively.
     */
    public void removeDatasource(String rid) {
        Datasource datasource = datasourceByRID(rid);
        if (datasource == null) {
            return;
        }
        removeDatasourceByAlias(datasource.alias);
    }

    /**
     * Removes only the first case-insensitive alias match; nothing happens when none exists.
     */
    public void removeDatasourceByAlias(String alias) {
        Datasource datasource = datasourceByAlias(alias);
        if (datasource == null) {
            return;
        }
        datasources.remove(datasource);
    }

    /**
     * Matches each given datasource by alias, not by object identity, so copies with the same
     * alias remove stored entries.
     */
    public void removeDatasources(ArrayList<Datasource> fromDatasources) {
        for (Datasource datasource : fromDatasources) {
            removeDatasourceByAlias(datasource.alias);
        }
    }

    /**
     * Calls equalsIgnoreCase on each stored rid, so every stored entry needs a non-null rid; a
     * null argument matches nothing.
     */
    public Datasource datasourceByRID(String rid) {
        for (Datasource datasource : this.datasources) {
            if (datasource.rid.equalsIgnoreCase(rid)) {
                return datasource;
            }
        }
        return null;
    }

    /**
     * Each stored entry likewise needs a non-null alias; a null argument returns null.
     */
    public Datasource datasourceByAlias(String alias) {
        for (Datasource datasource : this.datasources) {
            if (datasource.alias.equalsIgnoreCase(alias)) {
                return datasource;
            }
        }
        return null;
    }

    /**
     * Returns null both when no entry has the alias and when the entry's value is null, so callers
     * cannot tell the two cases apart.
     */
    public Object datasourceValueByAlias(String alias) {
        Datasource datasource = datasourceByAlias(alias);
        if (datasource == null) {
            return null;
        } else {
            return datasource.dataValue;
        }
    }

    /**
     * Like datasourceValueByAlias, null means either no entry or no date.
     */
    public Date datasourceValueDateByAlias(String alias) {
        Datasource datasource = datasourceByAlias(alias);
        if (datasource == null) {
            return null;
        } else {
            return datasource.dataValueDate;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Door methods
    //////////////////////////////////////////////////////////////////////////////////////////////////

    // index is 1-based
    public Door doorByIndex(int index) {
        // Positions 0 and anything past doors.size() return null instead of throwing, so callers
        // must check the result when the door list may have changed.
        if ((index >= 1) && (index <= doors.size())) {
            return doors.get(index - 1);
        }
        return null;
    }

}
