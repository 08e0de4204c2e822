/*
 * Lets the user mark a log stack on a photo in three steps: tapping boundary points, placing two
 * stick points, then choosing a stack length and returning the result. Taps arrive through the
 * GestureDetector callbacks and become BoundaryPointView or StickPointView children of the
 * container. Each change rebuilds the convex hull drawn by StackView and refreshes the volume text
 * and the OK button. Point positions live in the container's child views, and the collect methods
 * rebuild StackPoint lists from them on every call. handleLogstackOK advances the state and, in
 * the last state, packs the points, screen resolution and length into a JSON result intent.
 */
package com.lanmelia.androidapp.logstack;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.FullScreenAnimator;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import app.dynamicui.DynamicUIManager;

import logstack.view.BoundaryPointView;
import logstack.view.StickPointView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogstackActivity extends Activity implements GestureDetector.OnGestureListener {

	// Last selected log stack length, kept between activity instances.
	private static int savedLength;

	/**
	 * Decoded once in onCreate from the file path in the intent extra, then shown by stackView.
	 */
	private Bitmap stackImage = null;
	/**
	 * Draws the image and the hull outline; it is the first child added to the container, so point
	 * views and lines added later are drawn over it.
	 */
	private StackView stackView = null;
	private android.widget.RelativeLayout container = null;
	/**
	 * The picker value is the length in tenths of a metre. It stays null until the runnable posted
	 * in onCreate runs, and getLengthValue guards against that.
	 */
	private NumberPicker lengthPicker = null;
	private TextView volumeText = null;
	
	private android.widget.ImageButton okButton = null;
	private android.widget.ImageButton cancelButton = null;
	private android.widget.ImageButton modeButton = null;
	private android.widget.ImageButton linesButton = null;
	
	/**
	 * Created on the first global layout pass, once the buttons have their size; enableOkIfReady
	 * does nothing while it is still null.
	 */
	FullScreenAnimator buttonGroup = null;
	
	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;
	/**
	 * Scale applied to the whole container; toImageCoords divides by it to map screen taps back
	 * into unscaled container coordinates.
	 */
	private float zoom = 1.0f;
	/**
	 * The pivot starts at the screen centre; updateCenter resets it there, and onTouchEvent shifts
	 * it to pan while in stick state.
	 */
	private float pivotX = AppUtils.getScreenSize().x/2;
	private float pivotY = AppUtils.getScreenSize().y/2;
	
	/**
	 * Hull vertices from the last rebuildHull, in hull order; VolumeCalculator is given this list
	 * rather than the raw boundary points.
	 */
	private ArrayList boundaryPoints = null;
	
	// Keep track of the touch location to offset the movement when moving a stick point.
	private float[] downPoint = {0.0f, 0.0f};

	// The image processing runs through three states: setting the stack boundaries, placing the sticks
	// and showing the results together with the log stack length selection.
	
	public int state = 0;
	/**
	 * A hull with area needs at least three boundary points; the OK button logic and the
	 * boundaryPoints entry of the result both test against this.
	 */
	private int minBoundaryCount = 3;
	/**
	 * addStickPoint refuses more than this many sticks, and the volume is only calculated when
	 * exactly this many exist.
	 */
	private int requiredStickCount = 2;
	/**
	 * While true, the stick step can be confirmed with fewer sticks, and the result is still sent,
	 * just without stickPoints.
	 */
	private boolean stickOptional = true;
	
	private int stateBounds = 0; // Set the boundaries and press ok.
	public int stateStick = 1; // Set the sticks and press ok.
	private int stateDone = 2; // Show results and log stack length selection menu.
	
	/**
	 * Fixed ids given to the left and right guide line views so findViewById can find and remove
	 * them later.
	 */
	private final int boundaryLeftId = 2131296559;
	private final int boundaryRightId = 2131296560;	
	/**
	 * Selects which guide line is meant: addBoundaryLine maps any value other than leftRequestCode
	 * to the right line, and removeBoundaryLine maps anything other than rightRequestCode to the
	 * left line.
	 */
	private final int leftRequestCode = 1001;	
	private final int rightRequestCode = 1002;
	
	// Default mode when the image is displayed.
	private String inputMode = "stackbounds";
	
	// Keep track if we are showing the vertical lines or not.
	private boolean verticalLinesShown = false;
	
	/**
	 * True between ACTION_DOWN and ACTION_UP, and cleared when a second finger goes down, so a
	 * pinch does not also pan.
	 */
	boolean touching = false;
	boolean scrolling = false;
	/**
	 * Previous finger position for panning; a zero on either axis counts as no previous position.
	 */
	float lastTouch[] = {0.0f, 0.0f};
	
	/**
	 * Copies the list into an array sized to it, so the sort inside ConvexHull reorders only this
	 * array and not the list.
	 */
	private StackPoint[] toHullArray( ArrayList list )
	{
		StackPoint p[] = null;
		p = new StackPoint[list.size()];
		p = (StackPoint[]) list.toArray( p );
			
		return p;
	}
	
	/**
	 * Reads the boundary points back from the views, keeps only the hull vertices, hands them to
	 * StackView and repositions the guide lines. For example, four corner taps plus one tap inside
	 * leave four hull vertices; the inner point's view stays on screen but is not part of the
	 * outline. With zero or one point, ConvexHull returns the input as it is.
	 */
	private void rebuildHull()
	{
		StackPoint added[] = null;
		
		ArrayList bp = collectBoundaryPoints();
				
		added = ConvexHull.convexHull( toHullArray(bp) );
		
		this.boundaryPoints = new ArrayList();
		for ( int i=0; i<added.length; i++ ) {
			if ( added[i] != null ) {
				this.boundaryPoints.add( added[i] );
			}
		}
		
		this.stackView.setPoints( boundaryPoints );
		updateVerticalLines();
	}
	
	/**
	 * Only in the boundary state does this turn full screen on for the button group; in other
	 * states it does nothing.
	 */
	private void enableOkIfReady() {
		
		if ( this.state == this.stateBounds ) {
			if ( this.buttonGroup != null )
				this.buttonGroup.enableFullScreen(true);
		}
	}
	
	/**
	 * Recomputed from the current screen size before each programmatic zoom change in
	 * handleLogstackOK.
	 */
	private void updateCenter() {
		
		Point p = AppUtils.getScreenSize();
		this.pivotX = p.x/2;
		this.pivotY = p.y/2;
	}
	
    // Initialises the button group used by fullscreenanimator after the buttons have been sized and
    // layed out.
    private void initButtonGroup() {

        if ( this.buttonGroup == null ) {
            this.buttonGroup = new FullScreenAnimator();
            ArrayList arr = new ArrayList();
            arr.add(cancelButton);
            arr.add(okButton);
            arr.add( this.modeButton);
            arr.add( this.linesButton );
            this.buttonGroup.setViews( arr );
        }
    }
	
	/**
	 * Calculates the volume only when there are exactly requiredStickCount sticks, at least
	 * minBoundaryCount boundary points and a hull list; otherwise it shows 0.0. It then sets the
	 * OK button for the current state.
	 */
	private void updateVolumeUi() {
		
		float volume = 0.0f;
		ArrayList sp = collectStickPoints();
		ArrayList bp = collectBoundaryPoints();
		
		if ( sp.size() == requiredStickCount && bp.size() >= minBoundaryCount ) {
			if ( this.boundaryPoints != null ) {
				volume = VolumeCalculator.calculateVolume( sp, this.boundaryPoints, this.getLengthValue() );
				
				DebugLog.log("", "logstackactivity volume:"+volume );				
			}
		}
		
		// Update the number before the unit.
		NumberFormat f = new DecimalFormat("0.0");
	    
		// One decimal is shown, so a volume of 12.36 with picker value 50 reads "12.4 m³ / 5.0 m".
		this.volumeText.setText( Html.fromHtml( f.format(volume) +" m<sup><small>3</small></sup>" + " / "+ this.getLengthValue() + " m" ) );
		
		// Show the OK button once enough boundary points are set.
		if ( bp.size() >= this.minBoundaryCount && this.state==this.stateBounds ) {
			this.okButton.setVisibility(View.VISIBLE);
			this.okButton.setEnabled( true );
		}
		// Show the OK button in the stick state when sticks are optional or all of them are set.
		else if ( ( this.stickOptional == true || sp.size() == this.requiredStickCount ) && this.state==this.stateStick ) {
			this.okButton.setVisibility(View.VISIBLE);
			this.okButton.setEnabled( true );
		}
		// Show the OK button again in the result state.
		else if ( ( this.stickOptional == true || sp.size() == this.requiredStickCount ) && bp.size() >= this.minBoundaryCount && this.state==this.stateDone ) {
			this.okButton.setVisibility(View.VISIBLE);
			this.okButton.setEnabled( true );
		}
		else {
			this.okButton.setVisibility(View.INVISIBLE);
			this.okButton.setEnabled( false );
		}
	}

    /**
     * Scales the container and everything in it around the given pivot, so stored point positions
     * stay in unscaled container coordinates.
     */
    private void applyZoom( float zoom, float pivotx, float pivoty )
    {
    	this.container.setPivotX( pivotx );
    	this.container.setPivotY( pivoty );
    	
        this.container.setScaleX( zoom  );
        this.container.setScaleY( zoom  );
    }
    
    // Add a boundary point of the stack. A point snapped to a guide line is given in image
    // coordinates already.
    private void addBoundaryPoint( float x, float y, boolean calculate_coords ) {
    	
        // Points snapped to a guide line already use container coordinates (the line's x and a
        // converted touch y), so only raw taps are converted.
        float image_coords[] = {x, y};
        if ( calculate_coords ) {
            image_coords = this.toImageCoords( x, y );
        }
        float px = image_coords[0];
        float py = image_coords[1];
    	
    	// The view must be in the container before rebuildHull, because rebuildHull reads
    	// positions from the container's children.
    	BoundaryPointView pv = new BoundaryPointView( this, this );
    	pv.moveCenterTo(px, py);

        this.container.addView( pv );
        this.rebuildHull();
        this.enableOkIfReady();
    }
    
    // Add a point on a stick.
    private void addStickPoint( float x, float y, boolean calculate_coords ) {
    	
    	ArrayList sp = this.collectStickPoints();
    	DebugLog.log( "logs", "sp size: "+sp.size() );
    	
    	// Taps beyond requiredStickCount sticks are ignored.
    	if ( sp.size() < this.requiredStickCount ) {
    		
	        float image_coords[] = {x, y};
	        
	        // Normal taps on the image, but when dragging a stick in place, we don't need to calculate coordinates.
	        // The view is already sized/zoomed, this is just moving to another location.
	        if ( calculate_coords ) {
	        	image_coords = toImageCoords( x, y );	
	        }

	        float px = image_coords[0];
	        float py = image_coords[1];
	        
	    	StickPointView sv = new StickPointView( this, this );
	    	sv.moveCenterTo(px, py);
	    	this.container.addView( sv );    		
    	}
    }    
    
    /**
     * Undoes the container scale around the pivot: a screen point d pixels from the pivot lies
     * d/zoom pixels from it in the layout. Example: pivot 540, zoom 2 and a tap at 740 give 540 +
     * 200/2 = 640.
     */
    private float[] toImageCoords( float x, float y ) 
    {
    	float px = x;
    	px = this.pivotX + ((x-this.pivotX) / this.zoom);
    	
    	float py = y;
    	py = this.pivotY + ((y-this.pivotY) / this.zoom);
    	
    	float pa[] = {px, py};
    	
    	return pa;
    }
    
    /**
     * Converts density-independent pixels to pixels using the application's display metrics.
     */
    private int dpToPx( float dp ) 
    {
    	Resources r = LanmeliaApp.getAppContext().getResources();
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
    
    /**
     * Builds new StackPoints from every BoundaryPointView in child order and truncates posX/posY
     * to int. Visibility is not checked, so points hidden in the stick state are still collected.
     */
    private ArrayList collectBoundaryPoints() 
    {   	
    	ArrayList result = new ArrayList();
     	
    	int child_view_count =this.container.getChildCount();
    	
    	for ( int i=0; i<child_view_count; i++ ) {
    		View child = this.container.getChildAt( i );

    		if ( child instanceof BoundaryPointView ) {
    			BoundaryPointView pv = (BoundaryPointView)child;
    			StackPoint np = new StackPoint();
    			np.x = (int) pv.posX;
    			np.y = (int) pv.posY;
    			result.add( np );
    		}
    	}
    	
    	return result;
    }

	/**
	 * Returns the picker maximum in tenths of a metre: the last entry of the "logical_values"
	 * array of the "logstack_length" selection times ten, so 12.5 becomes 125. It falls back to 80
	 * (8.0 m) when there is no dynamic UI manager or reading the JSON throws.
	 */
	private int getMaxLogLength()
	{
		int max = 8*10;

		if(LanmeliaApp.appState != null && LanmeliaApp.appState.dynamicUIManager != null) {
			try {
				JSONObject sources = DynamicUIManager.getSelectionContent("logstack_length");
				JSONArray values = sources.getJSONArray("logical_values");
				return (int) (values.getDouble(values.length() - 1) * 10);
			} catch (Exception e) {
				LogSender.logMessage("getMaxLogLength exception:" + e.toString());
			}
		}

		return max;
	}

    /**
     * Returns metres, for example picker value 50 gives 5.0, or 0 while the picker is not set up
     * yet.
     */
    private float getLengthValue() 
    {
    	float val = 0.0f;
    	
    	if ( this.lengthPicker != null ) {
    		val = this.lengthPicker.getValue() / 10.0f;
    	}
    	
    	return val;
    }
    
	/**
	 * Works like collectBoundaryPoints, but collects StickPointView children.
	 */
	private ArrayList collectStickPoints() 
	{
		ArrayList result = new ArrayList();
		
    	int child_view_count =this.container.getChildCount();
    	
    	for ( int i=0; i<child_view_count; i++ ) {
    		View child = this.container.getChildAt( i );

    		if ( child instanceof StickPointView ) {
    			StickPointView pv = (StickPointView)child;
    			StackPoint np = new StackPoint();
    			np.x = (int) pv.posX;
    			np.y = (int) pv.posY;
    			result.add( np );
    		}
    	}

        return result;
	}
	
    /**
     * Called by a StickPointView with mode "down", "up" or any other value for a move. A down
     * stores the touch, and a move shifts the view by the distance from that stored touch. An up
     * replaces the view with a new stick at the dragged view's centre and recalculates the volume.
     */
    public void onStickDrag( StickPointView stick, float coords[], String mode ) {
    	
    	for ( int i=0; i<this.container.getChildCount(); i++ ) {	
    		
    		View view = this.container.getChildAt( i );
    
    		if ( view == stick ) {
    			
    			View stickview = this.container.getChildAt( i );
				// The view's top-left position before this move.
				float[] sticktouch = {stickview.getX(), stickview.getY()};
    			
    			if ( mode.equals("down") ) {
    				this.downPoint[0] = coords[0];
    				this.downPoint[1] = coords[1];
    			}
    			else if (mode.equals("up") ) {
    				removeStickPoint( stick );
    				// The stick is removed first so the count drops below requiredStickCount and
    				// addStickPoint accepts the new one. false is passed because getX/getY are
    				// already in container coordinates.
    				this.addStickPoint( stickview.getX()+(stickview.getWidth()/2), stickview.getY()+(stickview.getHeight()/2), false );
    				this.updateVolumeUi();
    			}
    			else {
    				// A coordinate of exactly zero on either axis counts as no position, and the
    				// move is skipped.
    				if ( coords[0] != 0.0f && coords[1] != 0.0f ) {
	    				// New position is the old position plus the touch offset since down, for
	    				// example a view at 100, down at 10 and touch now at 25 give 115.
	    				stickview.setX( sticktouch[0] - this.downPoint[0] + coords[0] );
	    				stickview.setY( sticktouch[1] - this.downPoint[1] + coords[1] );
	    				}
    			}

	    		this.container.invalidate();
            }
        }
    }

    // Keep track of max and min point locations and position vertical lines there.
    public void updateVerticalLines() 
    {
    	ArrayList bp = collectBoundaryPoints();  
    	StackPoint[] arr = toHullArray( bp );
    	
    	// 10000 and 0 act as "nothing seen", so with no boundary points neither line is added.
    	// Example: x values 120, 480 and 300 put the lines at 120 and 480.
    	int min = 10000;
    	int max = 0;
    	
    	// A simple search for min and max coordinates based on their x coordinate.
    	for ( int i=0; i<bp.size(); i++ ) {
    		int x = arr[i].x;
    		if ( x < min )
    			min = x;
    		if ( x > max )
    			max = x;
    	}
    	
    	// Both lines are removed first and added back only while lines are shown, so each call
    	// leaves at most one line of each kind.
    	this.removeBoundaryLine(this.leftRequestCode );
    	this.removeBoundaryLine(this.rightRequestCode );
    	
    	if ( min != 10000 && this.verticalLinesShown ) {
    		this.addBoundaryLine( min, this.leftRequestCode );
    	}
    		
    	if ( max != 0 && this.verticalLinesShown )
    		this.addBoundaryLine( max, this.rightRequestCode );
    }

    /**
     * The hull is rebuilt from the remaining children before the volume and the OK button are
     * refreshed.
     */
    public void removeBoundaryPoint( BoundaryPointView bp ) {
    	this.container.removeView( bp );
    	this.rebuildHull();
    	this.updateVolumeUi();
    	this.enableOkIfReady();
    }
    
    public void removeStickPoint( StickPointView sp ) {
    	this.container.removeView( sp );
    	this.updateVolumeUi();
    }
    
	public void removeBoundaryLine( int requestcode ) 
	{
		int view_id = this.boundaryLeftId;
		
		if ( requestcode == this.rightRequestCode )
			view_id = this.boundaryRightId;
		
		View line = this.container.findViewById( view_id );
		
		if ( line != null ) {
			this.container.removeView( line );
		}
	}
    
    public void handleLogstackCancel(View view) {
    	DebugLog.log( "", "logstackactivity CANCEL pressed" );
    	this.finish();
    }
    
    /**
     * Toggles between "stackbounds" and "stick" and swaps the mode button icon; from "none", set
     * in the result state, it switches to "stackbounds".
     */
    public void handleLogstackInputMode(View view) {
    	
		ImageView iv = (ImageButton)this.findViewById( R.id.imageButtonInput );
    	String mode = "stick";
    	
    	if ( this.inputMode.equals("stackbounds") )
    		mode = "stick";
    	else 
    		mode = "stackbounds";

    	this.inputMode = mode;
    	
    	if ( this.inputMode.equals("stackbounds") )
    		iv.setImageResource(R.drawable.crosshair);
    	else 
    		iv.setImageResource(R.drawable.red_match);
 	
    }
    
    /**
     * Advances bounds → stick → done, and on the third press returns the result and finishes. The
     * boundary point views are only hidden, not removed, so they are still counted and sent later.
     */
    public void handleLogstackOK(View view) {
    	
		DebugLog.log( "", "logstackactivity OK pressed" );
    	
    	View child = null;
    	
    	if ( this.state == this.stateBounds ) {
    		this.state = this.stateStick;
    		// Hidden here until updateVolumeUi below decides whether the stick state allows OK.
    		this.okButton.setVisibility( View.INVISIBLE );
    		this.okButton.setEnabled( false );
    		this.modeButton.setImageResource(R.drawable.red_match);
    		
    		this.updateCenter();
        	// A fixed 1.7x zoom around the screen centre, within the 3x limit that onScale allows
        	// in the stick state.
        	this.zoom = 1.7f;
        	this.applyZoom(this.zoom, this.pivotX, this.pivotY );
    		
    		this.inputMode = "stick";
    		
    		this.hideBoundaryLines();
    		this.linesButton.setVisibility(View.GONE);
    		
    		// Hide boundary points.
        	int child_view_count =this.container.getChildCount();       	
        	for ( int i=0; i<child_view_count; i++ ) {
        		child = this.container.getChildAt( i );
        		if ( child instanceof BoundaryPointView ) {
        			child.setVisibility(View.GONE);
        		}
        	}
        	
        	this.updateVolumeUi();
    	}
    	else if ( this.state == this.stateStick ) {
    		this.state = this.stateDone;
    		this.modeButton.setImageResource(R.drawable.green_match);
    		this.okButton.setImageResource(android.R.drawable.ic_menu_send);

    		// Half alpha dims the image and the points behind the picker and the volume text.
    		this.container.setAlpha(0.5f);
        	this.lengthPicker.setVisibility(View.VISIBLE);
        	this.inputMode = "none";
        	
	    	this.volumeText.setVisibility( View.VISIBLE );
	    	
	        this.zoom = 1.0f;
	        this.updateCenter();
	        this.applyZoom(this.zoom, this.pivotX, this.pivotY );
        	
	        this.updateVolumeUi();
    	}
    	else {
    		// The result JSON has resolution {X,Y} of the screen, boundaryPoints as [x,y] pairs,
    		// stickPoints only with exactly requiredStickCount sticks, and logstack_length in
    		// metres when it is above zero.
    		Intent i = new Intent();
    		
    		JSONObject payload = new JSONObject();
    		JSONArray boundary_points = new JSONArray();
    		JSONArray stick_points = new JSONArray();
    		JSONObject resolution = null;
    		
        	int child_view_count =this.container.getChildCount();
        	for ( int j=0; j<child_view_count; j++ ) {
        		child = this.container.getChildAt( j );
        		
        		if ( child instanceof BoundaryPointView ) {
        			 
        			BoundaryPointView bp = (BoundaryPointView)child;
        			JSONArray ja = new JSONArray();
        			ja.put( (int) bp.posX );
        			ja.put( (int) bp.posY );
        			
        			boundary_points.put( ja );
        		}
        		else if ( child instanceof StickPointView ) {
        			
        			StickPointView sp = (StickPointView)child;
        			JSONArray ja = new JSONArray();
        			ja.put( (int) sp.posX );
        			ja.put( (int) sp.posY );
        				
        			stick_points.put( ja );
	        	}
        	}
        	
   			resolution = new JSONObject();

    		try {
    			resolution.put("X", AppUtils.getScreenSize().x );
    			resolution.put("Y", AppUtils.getScreenSize().y );
    			
    			payload.put( "resolution", resolution );
    			
    			boolean has_mandatory_data = false;
    					
	    		// Only record data if we have at least 3 points.
	    		if ( boundary_points.length() >= this.minBoundaryCount ) {
	    			payload.put("boundaryPoints", boundary_points );
	    			has_mandatory_data = true;
	    		}
	    			
	    		if ( stick_points.length() == this.requiredStickCount ) {
	    			payload.put("stickPoints", stick_points );	
	    		}
	    		
	    		if ( this.getLengthValue() > 0.0f )
	    			payload.put("logstack_length", this.getLengthValue() );

	    		i.putExtra( "logstackData", payload.toString() );
	    		
	    		// Without the mandatory data the result is reported as cancelled.
	    		if ( has_mandatory_data ) {
	    	    	i.putExtra( "logstackStatus", "ok" );
	    	    	setResult( RESULT_OK, i );
	    		}
	    		else {
	    			LogSender.logMessage("logstack mandatory data not available (skipping send)");
	    			// Overwrites the payload put just above, so a cancelled result carries
	    			// "missing_data" instead of the JSON.
	    			i.putExtra( "logstackData", "missing_data" );
	    	    	setResult( RESULT_CANCELED, i );
	    		}
    		}
    		catch( Exception e )
    		{
    			// The exceptions come from the JSON puts, which run before setResult, so in that
    			// case this branch finishes without setting a result.
    			LogSender.logMessage("handleLogstackOK error:"+ e.getMessage() );
    		}
    		
    		this.finish();
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_logstack);
    	
		DebugLog.log( "", "logstackactivity onCreate" );
    	
        // BitmapFactory.decodeFile returns null if the file cannot be decoded.
        this.stackImage = BitmapFactory.decodeFile( this.getIntent().getStringExtra("logStackImageFullpath"));
    	
        this.okButton = (ImageButton) findViewById(R.id.ImageButton03);
        this.okButton.setVisibility(View.INVISIBLE); 
        this.okButton.setEnabled(false); 
        
        this.modeButton = (ImageButton) findViewById(R.id.imageButtonInput);
        this.cancelButton = (ImageButton) findViewById(R.id.ImageButton01);
        this.linesButton = (ImageButton) findViewById(R.id.imageButtonLines);
        
        // Resize the buttons a bit on small screen (diagonal < 8 inch).
        if ( AppUtils.getScreenDiagonal() < 8.0 ) {
	        // Example: a 1080 px wide screen gives 90 px buttons and a 103 px lines button
	        // (1.15x).
	        int buttonsize = AppUtils.getScreenSize().x/12;
	    	
	    	android.view.ViewGroup.LayoutParams params = this.okButton.getLayoutParams();
	    	params.height = buttonsize;
	    	params.width = buttonsize;
	    	this.okButton.setLayoutParams(params);
	    	
	    	params = this.modeButton.getLayoutParams();
	    	params.height = buttonsize;
	    	params.width = buttonsize;
	    	this.modeButton.setLayoutParams(params);
	    	
	    	params = this.cancelButton.getLayoutParams();
	    	params.height = buttonsize;
	    	params.width = buttonsize;
	    	this.cancelButton.setLayoutParams(params);
	    	
	    	params = this.linesButton.getLayoutParams();
	    	int linesbuttonsize = (int)(buttonsize * 1.15);
	    	params.height = linesbuttonsize;
	    	params.width = linesbuttonsize;
	    	this.linesButton.setLayoutParams(params);
        }
        
        this.container = (android.widget.RelativeLayout)this.findViewById( R.id.container );
		// Added before any point views, so the image and the hull are drawn beneath them.
		this.stackView = new StackView( this );
		this.stackView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT ));
		this.stackView.setImageBitmap( this.stackImage );
		this.container.addView( this.stackView );
		
		// The scale detector only sees events that the gesture detector did not consume; see
		// onTouchEvent.
		this.scaleDetector = new ScaleGestureDetector(this, new ScaleListener() );
		this.gestureDetector = new GestureDetector( this, this );
	
		// Initialise stages.
		this.state = this.stateBounds;		
		
		this.volumeText = (TextView) this.findViewById( R.id.textViewVolume );
		this.volumeText.setVisibility( View.GONE );
		
		// Posting defers the picker setup until after onCreate returns. Until then lengthPicker is
		// null and getLengthValue returns 0.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				lengthPicker = (NumberPicker) LogstackActivity.this.findViewById(R.id.numberPicker1);
				int maxLength = getMaxLogLength();

				// Label i shows i/10, so a maximum of 80 gives 81 labels from "0.0" to "8.0".
				String [] values = new String[maxLength + 1];
				for (int i = 0; i < values.length; i++) {
					values[i] = Float.toString( (float) i / 10 );
				}
				lengthPicker.setMinValue(0);
				lengthPicker.setMaxValue(maxLength);
				lengthPicker.setWrapSelectorWheel(false);
				lengthPicker.setDisplayedValues(values);
				// savedLength is static, so the last choice carries over to later instances in the
				// same process. 0 means nothing has been chosen yet.
				if (savedLength == 0) {
					// Set default value to 5.0m.
					lengthPicker.setValue(50);
				} else {
					lengthPicker.setValue(savedLength);
				}
				// Blocks the picker's text field, so values can only be chosen by scrolling.
				lengthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				lengthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						savedLength = newVal;
						updateVolumeUi();
					}
				});
				lengthPicker.clearFocus();
				// Stays hidden until handleLogstackOK reaches the result state.
				lengthPicker.setVisibility(View.GONE);
			}
		});

		this.updateCenter();
		
	     // The listener runs on every layout pass; initButtonGroup only creates the group once.
	     ViewTreeObserver viewTreeObserver = this.findViewById( R.id.layout0 ).getViewTreeObserver();
         viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
             public void onGlobalLayout() {
            	 LogstackActivity.this.initButtonGroup();
             }
         });
     }
        	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.activity_logstack, menu);
      return true;
    }

    	////////////////////////////////////////////////////////////////////////////////////////
    	//
    	// GestureDetectorListener implementation.
    	//
    	////////////////////////////////////////////////////////////////////////////////////////
    	
	@Override
	public boolean onDown(MotionEvent event) {
        DebugLog.log( "", "logstackactivity onDown coordinates:"+event.getX()+","+event.getY());
		// Returning false lets the down event fall through to the scale detector in onTouchEvent.
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		DebugLog.log( "", "logstackactivity onShowPress coordinates:"+event.getX()+","+event.getY());		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {

        DebugLog.log( "", " logstackactivity onSingleTapUp coordinates:"+event.getX()+","+event.getY());
        // Create and add a boundary point, either to the left or right border line area, or anywhere on
        // the image if no border line is present yet.

		if ( this.inputMode.equals("stackbounds") ) {
			
			// In boundary mode a tap near a shown guide line snaps to the line's x, the left line
			// checked first; otherwise the point goes where the tap is.
			View left = this.container.findViewById( this.boundaryLeftId );
			// The lines sit in image coordinates, so the touch is compared there, and the 20 dp
			// reach on the screen shrinks with the zoom.
			float touch[] = this.toImageCoords( event.getX(), event.getY() );
			// Example: 20 dp at density 3 is 60 px, and at zoom 2 that is 30 px in container
			// coordinates.
			float reach = this.dpToPx(20.0f) / this.zoom;
			
			// Add point to a line also when touching close to the line
			if ( left != null && Math.abs( left.getX() - touch[0] ) < reach ) {
				// The snapped point takes the line's x and the converted touch y, both already
				// container coordinates.
				this.addBoundaryPoint( left.getX(), touch[1], false );
			}
			else {
				
				View right = this.container.findViewById( this.boundaryRightId );
				
				// Add point to a line also when touching close to the line
				if ( right != null && Math.abs( right.getX() - touch[0] ) < reach ) {
					this.addBoundaryPoint( right.getX(), touch[1], false );
				}
				else {
					this.addBoundaryPoint( event.getX(), event.getY(), true );
				}
			}
		}
		else if ( this.inputMode.equals("stick") ) {
			this.addStickPoint(event.getX(), event.getY(), true );
		}
		
    	// Runs after every tap, including in mode "none", so the volume text and OK button stay
    	// current.
    	this.updateVolumeUi();
			
        return true;
	}


   	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
	     // ACTION_DOWN and ACTION_UP are compared with getAction, which has no pointer index,
	     // while the second finger case uses getActionMasked.
	     if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	 this.touching = true;
	     }
	     else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ) {
	    	 this.touching = false;
	     }
	     else if (event.getAction() == MotionEvent.ACTION_UP) {
		     this.touching = false;
	     }
	     
	     // In the stick state a one-finger drag pans by moving the pivot the opposite way to the
	     // finger, scaled from screen to container size. With a container as wide as the screen, a
	     // 30 px move to the right moves the pivot 30 px left, and the zoomed content follows the
	     // finger.
	     if ( this.touching && this.state == this.stateStick ) {
	    	 
	    	 if ( event.getAction() == MotionEvent.ACTION_MOVE && this.lastTouch[0] != 0.0f && this.lastTouch[1] != 0.0f ) {
	    		 float dx = (this.lastTouch[0] - event.getX()) * this.container.getWidth() / AppUtils.getScreenSize().x;
	    		 float dy = (this.lastTouch[1] - event.getY()) * this.container.getHeight() / AppUtils.getScreenSize().y;
	    		 
	    		 this.pivotX += dx; 
	    		 this.pivotY += dy; 
	    		 this.container.setPivotX( this.pivotX );
	    		 this.container.setPivotY( this.pivotY );
	    	 }
	    	 // The DOWN event also stores its position, so the first MOVE of a new drag is
	    	 // measured from it.
	    	 this.lastTouch[0] = event.getX();
	    	 this.lastTouch[1] = event.getY();
	     }
	    	 
		
	     // A tap the gesture detector consumes never reaches the scale detector. Returning true
	     // while a scale is in progress keeps the pinch events claimed.
	     if( this.gestureDetector.onTouchEvent( event ) ) {
	    	 return true;
	     }
	     else {
	    	 this.scaleDetector.onTouchEvent( event );
	    	 // Check if a scale gesture is in progress so we don't create points while zooming.
	    	 if ( this.scaleDetector.isInProgress() )
	    		 return true;
	    	 else
	    		 return false;
	     }
    } 
   	
    /**
     * Toggles the flag and icon, then redraws or removes both lines through updateVerticalLines.
     */
    public void toggleVerticalLines( View view ) 
    {
    	if ( this.verticalLinesShown ) {
    		this.verticalLinesShown = false;
    		this.linesButton.setImageResource( R.drawable.lines_light );
    	}
    	else {
    		this.verticalLinesShown = true;
    		this.linesButton.setImageResource( R.drawable.lines_dark );
    	}
    	
    	this.updateVerticalLines();
    }
    
    public void addBoundaryLine( float linex, int requestcode )
    {
    	RelativeLayout.LayoutParams params = null;

    	// A 6 px wide, full-height strip whose left margin places it at the given x in container
    	// coordinates.
    	params = new RelativeLayout.LayoutParams( 6, RelativeLayout.LayoutParams.MATCH_PARENT);
    	
		params.setMargins( Math.round(linex), 0, 0, 0);
		
		RelativeLayout line = new RelativeLayout( this );
		if ( requestcode == this.leftRequestCode )
			line.setId( boundaryLeftId );
		else
			line.setId( boundaryRightId );
			
		line.setLayoutParams( params );
		line.setBackgroundColor( Color.RED );
		line.setAlpha(0.6f);
		
		this.container.addView( line );
    }
    
    /**
     * Only makes the lines invisible; the next updateVerticalLines removes them and adds them back
     * only if lines are shown.
     */
    public void hideBoundaryLines() 
    {
		View left = this.container.findViewById( this.boundaryLeftId );
		if ( left != null ) {
			left.setVisibility(View.INVISIBLE);
			this.container.findViewById( this.boundaryRightId ).setVisibility(View.INVISIBLE);
		}
    }

    /**
     * Pinch zoom works only before the result state. It is clamped to 1–3x in the stick state and
     * 1–2x otherwise, so zoom 1.7 times a factor of 1.2 gives 2.04, which is allowed in the stick
     * state.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	
        @Override
        public boolean onScale( ScaleGestureDetector detector ) {

        	if ( state < LogstackActivity.this.stateDone ) {
        		
	            DebugLog.log("", "logstackactivity onScale:"+detector.getScaleFactor() );
	            DebugLog.log("", "logstackactivity onScale focus:"+detector.getFocusX() );

	            zoom *= detector.getScaleFactor();
	    
	            // Let the user zoom images up to 3x for sticks (selection) and up to 2x on the (zoomed) stack view.
	            if ( state == stateStick)
	            	zoom = Math.max(1.0f, Math.min(zoom, 3.0f));
	            else
	            	zoom = Math.max(1.0f, Math.min(zoom, 2.0f));

	            // Only while the zoom is below 1.05 does the pinch focus become the pivot; beyond
	            // that the pivot stays where it is unless panning moves it.
	            if ( zoom < 1.05f ) {
	        		pivotX = detector.getFocusX();
	        		pivotY = detector.getFocusY();
	        	}

	            applyZoom( zoom, pivotX, pivotY );
	            enableOkIfReady(); 
        	}
        	
            return true;
        }
    }	


}
