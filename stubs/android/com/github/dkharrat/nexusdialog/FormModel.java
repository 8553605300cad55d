// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The form's values by element name. Setting a different value fires a change event at once.
 */
public class FormModel {

    private final Map<String, Object> values = new HashMap<>();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        Object oldValue = values.put(name, value);
        if (!Objects.equals(oldValue, value)) {
            changeSupport.firePropertyChange(new PropertyChangeEvent(this, name, oldValue, value));
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(name, listener);
    }
}
