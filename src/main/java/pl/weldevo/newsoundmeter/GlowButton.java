/*
 * Compound view that inflates the glow_button layout into itself and keeps its two ImageViews.
 * Visibility changes, view focus and window focus each add the glow image to the BlinkManager
 * singleton or remove it, so the latest of these events decides whether it blinks.
 */
package pl.weldevo.newsoundmeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GlowButton extends RelativeLayout {

	private ImageView glowImage;
	private ImageView srcImage;

	/**
	 * Built without attributes, so neither image gets a drawable.
	 */
	public GlowButton(Context context) {
		super(context);
		initializeViews(context);
	}

	public GlowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        initializeViews(context, attrs);
	}

	public GlowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context, attrs);
	}

	@SuppressLint("NewApi")
	public GlowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initializeViews(context, attrs);
	}

    private void initializeViews(Context context, AttributeSet attrs) {
    	initializeViews(context);

        // Needs the views from initializeViews(context) first. Styleable index 0 holds the source
        // drawable and index 1 the glow drawable; the TypedArray is recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GlowButton);
        glowImage.setImageDrawable(typedArray.getDrawable(1));
        srcImage.setImageDrawable(typedArray.getDrawable(0));
        typedArray.recycle();
    }
    
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.glow_button, this);
        
        glowImage = findViewById(R.id.glow_image);
        srcImage = findViewById(R.id.src_image);
    }
    
    @Override
    public boolean hasOverlappingRendering() {
    	// Return false to optimize the rendering a little bit
    	return false;
    }
    
	// Stop the animation of all GlowButtons while not in focus
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Losing view focus removes the glow image even while the window keeps focus, until
		// another event adds it back.
		setBlinking(gainFocus);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		setBlinking(hasWindowFocus);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		setBlinking(visibility);
	}
	
	private void setBlinking(int visibility) {
		// Only VISIBLE turns blinking on; INVISIBLE, GONE and any other value turn it off.
		switch (visibility) {
		case View.VISIBLE:
			setBlinking(true);
			break;

		case View.INVISIBLE:
		case View.GONE:
		default:
			setBlinking(false);
			break;
		}
	}
	
	private void setBlinking(boolean on) {
		if (on) {
			BlinkManager.getInstance().addGlowImage(glowImage);
		} else {
			BlinkManager.getInstance().removeGlowImage(glowImage);
		}
	}
	
	public ImageView getGlowImage() {
		return glowImage;
	}

	public ImageView getSrcImage() {
		return srcImage;
	}
}
