/*
 * Carries the values gathered during a device setup flow: the steps, the target location, device
 * identity, network and postal settings, and the first door's index, icon and name. The device
 * model is kept privately as its digit form and converted through Device.DcmModel when set or
 * read.
 */
package com.welsavik.models;

public class PendingSetup {

    public String stepKey					= "";
    public String stepStartKey              = "";
    public String stepEndKey				= "";

    public String locationName				= "";
    public String locationID				= "";
    public String locationKey               = "";

    public String serialNumber				= "";
    public String wifiNetwork				= "";
    public String wifiPassword				= "";
    public String deviceName				= "";
    public String deviceRID                 = "";
    public String deviceKey                 = "";
    private String deviceModel                 = "";
    public String zipCode					= "";
    public String timezone                  = "";

    /**
     * The door index and icon start at 1, not 0.
     */
    public int doorIndex                    = 1;
    public int doorIcon                     = 1;
    public String doorName					= "";

    public boolean isNewSetup               = true;
    public boolean isSetupInProgress        = false;
    public boolean isSetupComplete          = false;
    public boolean shouldShowPairingSteps   = false;

    /**
     * Stores the digit string rather than the enum, so model() rebuilds the constant through
     * fromDigits on each call.
     */
    public void setModel(Device.DcmModel model ) {
        this.deviceModel = model.toDigits();
    }

    public Device.DcmModel model() {
        return Device.DcmModel.fromDigits(this.deviceModel);
    }
}
