/*
 * Image view that shows one of four closed-door drawables, chosen by a 1-based door index.
 */
package com.welsavik.views.forms;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

import com.welsavik.R;

public class DoorImageView extends AppCompatImageView {
    public DoorImageView(Context context) {
        super(context);
    }

    public void setDoorIndex(int index) {
        int resourceID;
        switch (index) {
            case 1:
                resourceID = R.drawable.door_closed_1;
                break;
            case 2:
                resourceID = R.drawable.door_closed_2;
                break;
            case 3:
                resourceID = R.drawable.door_closed_3;
                break;
            case 4:
            // Any index other than 1, 2 or 3, such as 0, 5 or -1, falls through to the fourth
            // image, so an image is always set.
            default:
                resourceID = R.drawable.door_closed_4;
                break;
        }
        setImageResource(resourceID);
    }
}
