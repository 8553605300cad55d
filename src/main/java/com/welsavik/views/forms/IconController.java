/*
 * Labeled, non-required form field that shows an icon picked from the model value stored under the
 * field's name. createFieldView inflates an ImageView and fills it at once, and refresh repeats
 * that lookup for the existing view. setIconImage maps the value by field name: a door-icon number
 * selects a door drawable, and a battery percentage selects a coloured battery drawable. Values
 * that map to nothing leave the current image untouched.
 */
package com.welsavik.views.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lorribex.helpers.ValidationHelper;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.views.DoorEditActivity;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;

public class IconController extends LabeledFieldController {

    public IconController(Context context, String name, String label) {
        // false marks the field as not required.
        super(context, name, label, false);
    }

    @Override
    protected View createFieldView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ImageView imageView = (ImageView) inflater.inflate(R.layout.icon_field, null);
        // Filled before it is returned, so the first display already shows the model's value.
        refresh(imageView);
        return imageView;
    }

    private ImageView getImageView() {
        return (ImageView) getView().findViewById(R.id.value_image);
    }

    private void refresh(ImageView imageView) {
        // The value is read fresh from the model on each refresh.
        Object object = getModel().getValue(getName());
        // Set image, only if value exists
        if (object != null) {
            // With no value, the image from the layout stays as is.
            setIconImage(imageView, getName(), object);
        }
    }

    public void setIconImage(ImageView imageView, String name, Object object)    {
        // Zero means no drawable was chosen and is checked before the image is set.
        int resourceId = 0;
        if (ValidationHelper.isEmptyString(name))   {
            return;
        }
        // The field name selects the mapping, and the value must be a boxed Integer. A Long or a
        // String under the same name sets no image.
        if (name.equals(DoorEditActivity.DOOR_ICON) && (object instanceof Integer)) {
            int doorIconNumber = ((Integer)object).intValue();
            switch (doorIconNumber) {
                case 1: resourceId = R.drawable.door_closed_1; break;
                case 2: resourceId = R.drawable.door_closed_2; break;
                case 3: resourceId = R.drawable.door_closed_3; break;
                case 4: resourceId = R.drawable.door_closed_4; break;
                // Numbers outside 1 to 4 leave resourceId at 0, so no image is set. DoorImageView
                // instead falls back to door 4.
                default:    break;
            }
        } else if (name.equals(DoorEditActivity.BATTERY_LEVEL) && (object instanceof Integer)) {
            int batteryLevelPercentage = ((Integer)object).intValue();

            if (batteryLevelPercentage == -1)   {
                // NOTE: -1 means that the device has no battery level.
                resourceId = R.drawable.icon_battery_3_grey;
            } else if (batteryLevelPercentage < AppSettings.MIN_BATTERY_YELLOW) {
                resourceId = R.drawable.icon_battery_3_red;
            } else if (batteryLevelPercentage < AppSettings.MIN_BATTERY_GREEN)  {
                resourceId = R.drawable.icon_battery_3_yellow;
            } else {
                resourceId = R.drawable.icon_battery_3_green;
            }
        }

        // Skipping the set keeps the previous image instead of clearing it.
        if (resourceId != 0)    {
            imageView.setImageResource(resourceId);
        }
    }

    @Override
    public void refresh() {
        // Needs the element's view to exist already, because getImageView searches it for
        // R.id.value_image.
        refresh(getImageView());
    }
}
