/*
 * A text field that shows a clear button at its right edge while it has focus and holds text, and
 * that flags itself dirty on any text change. Each constructor calls init, which sizes the button
 * and installs a touch listener, a text watcher and a focus listener. All three call
 * handleClearButton, so the button follows the text and focus. Releasing a touch over the button's
 * area empties the field.
 */
package com.lorribex.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class CustomEditText extends EditText {
    
    //---------------------------------------------------------------------------------------------
	// Variables
    //---------------------------------------------------------------------------------------------
    
	private final Drawable clearButton = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
    /**
     * These initializers run after the superclass constructor and before init, so the icon and its
     * size are ready when init sets the bounds.
     */
    private final int clearButtonWidth = clearButton.getIntrinsicWidth();
    private final int clearButtonHeight = clearButton.getIntrinsicWidth();
    
    private String originalValue = "";
    /**
     * Set by every text change, including the clear button and any setText call; nothing here sets
     * it back to false.
     */
    public boolean isDirty = false;
    
    //---------------------------------------------------------------------------------------------
	// Constructors
    //---------------------------------------------------------------------------------------------
    
    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CustomEditText(Context context) {
        super(context);
        init();
    }
    
    //---------------------------------------------------------------------------------------------
	// Public Methods
    //---------------------------------------------------------------------------------------------
    
	public void init() {
		
        // setCompoundDrawables draws with each drawable's own bounds, so they are set before the
        // first handleClearButton call. A second call to init would add another text watcher and
        // replace the touch and focus listeners.
        clearButton.setBounds(0, 0, clearButtonWidth, clearButtonHeight);
        
        handleClearButton();
        
        setOnTouchListener(new OnTouchListener() {
        	
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            
            	final CustomEditText editText = CustomEditText.this;
            	
            	// Index 2 is the right drawable. While the clear button is hidden, touches fall
            	// through to normal EditText handling.
            	if (editText.getCompoundDrawables()[2] == null) {
                    return false;
                }
                
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                
                // Only a release inside the rightmost strip, one icon wide inside the right
                // padding, counts. For example, width 600, right padding 16 and a 48-pixel icon
                // accept x from 536.
                if (event.getX() < editText.getWidth() - editText.getPaddingRight() - clearButtonWidth) {
                    return false;
                }
        		
                // Clearing fires onTextChanged, which also refreshes the button and marks the
                // field dirty; returning true keeps the release from reaching the EditText.
                editText.setText("");
                handleClearButton();
                                
                return true;
                
            }
            
        });
		
		addTextChangedListener(new TextWatcher() {
			
        	@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
        		handleClearButton();
        		isDirty = true;
            }
            
        	@Override
            public void afterTextChanged(Editable s) {}
            
        	@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
        });
		
        
        setOnFocusChangeListener(new OnFocusChangeListener() {
            
        	@Override
            public void onFocusChange(View view, boolean hasFocus) {
                handleClearButton();
            }
        
        });
        
    }
    
    //---------------------------------------------------------------------------------------------
	// Private Methods
    //---------------------------------------------------------------------------------------------
    
    private void handleClearButton() {
        
    	Drawable rightDrawable;
        
    	// Hidden when the field is empty or unfocused; the other three compound drawables are
    	// passed back unchanged.
    	if (getText().length() <= 0 || !hasFocus()) 
            rightDrawable = null;
        else 
            rightDrawable = clearButton;
        
        Drawable[] drawables = getCompoundDrawables();
                
        setCompoundDrawables(drawables[0], drawables[1], rightDrawable, drawables[3]);
    
    }

}
