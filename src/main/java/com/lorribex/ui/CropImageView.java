/*
 * Shows an image scaled to the view's width and placed near the bottom, lifted by a fixed offset
 * of 200 pixels. The matrix is recomputed on every setFrame and onLayout, so it follows size
 * changes. Each constructor sets the MATRIX scale type because the image matrix only takes effect
 * in that mode.
 */
package com.lorribex.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	
	//---------------------------------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------------------------------
	
    public CropImageView(Context context) {
        
    	super(context);
        this.setScaleType(ScaleType.MATRIX);
        
    }

	public CropImageView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		this.setScaleType(ScaleType.MATRIX);
		
	}
	
	public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		
		super(context, attrs, defStyleAttr);
		this.setScaleType(ScaleType.MATRIX);
		
	}

    //---------------------------------------------------------------------------------------------
	// Private Methods
    //---------------------------------------------------------------------------------------------
	
    private void computeMatrix() {
    
		// Without an image there is nothing to place.
		if (this.getDrawable() == null)
			return;

		Matrix matrix = this.getImageMatrix();

		int viewWidth = this.getMeasuredWidth();
		int viewHeight = this.getMeasuredHeight();

		int drawableWidth = this.getDrawable().getIntrinsicWidth();
		int drawableHeight = this.getDrawable().getIntrinsicHeight();

		// Float division keeps a fractional factor. For example, a view 1080 wide and a drawable
		// 720 wide give 1.5, and using it on both axes keeps the aspect ratio.
		float scale = (float) viewWidth / drawableWidth;
		// setScale replaces the whole matrix, so translations from earlier passes don't pile up.
		matrix.setScale(scale, scale, 0, 0);

		int offset = 200;
		// Uses the scaled drawable height. For example, a view height of 1920, a drawable height
		// of 400 scaled by 2.0 and the offset of 200 give y = 920.
		matrix.postTranslate(0, viewHeight - drawableHeight * scale - offset);

		this.setImageMatrix(matrix);

    }
    
    //---------------------------------------------------------------------------------------------
	// Override
    //---------------------------------------------------------------------------------------------
    
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
    	// Runs before super.setFrame, so it uses the sizes from the last measure pass; onLayout
    	// repeats it once the frame is set.
    	computeMatrix();
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    
    	super.onLayout(changed, left, top, right, bottom);
        
    	computeMatrix();
    	
    }
    
}
