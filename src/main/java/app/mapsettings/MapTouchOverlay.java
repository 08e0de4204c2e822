/*
 * Lets the user measure map distances with two fingers. While two pointers are down, each event
 * turns both finger positions into map coordinates and hands them to the inner RulerDrawer. When
 * one finger lifts and the first finger barely moved, the drawer puts a dashed line, a shadow line
 * and a distance label on the map. It also turns zoom and scroll gestures off, then schedules them
 * back on after 250 ms and the ruler's removal after 15 s. Every event is still passed on, so the
 * map keeps handling its own gestures.
 */
package app.mapsettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.Action;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.DelayedTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapTouchOverlay extends FrameLayout{
	
	
	/**
	 * Set only through setMap. While it or its map is null, touches pass straight through and
	 * nothing is measured or drawn.
	 */
	private com.lanmelia.androidapp.map.MapHandler mapView=null;
	private RulerDrawer ruler = new RulerDrawer();
	private Context context = null;
	private Point screenSize=null;
	
	// timers for restoring map gestures and clearing the ruler
	DelayedTask restoreTimer = new DelayedTask();
	DelayedTask clearTimer = new DelayedTask();
	
	public MapTouchOverlay(Context context) {
		super(context);
		// Read once at construction. Its width scales the snapping radius, the dash pattern and
		// the line widths of the ruler.
		this.screenSize=AppUtils.getScreenSize();
		this.context=context;
	}
	
	/**
	 * One recorded event: the raw action and the position of the first pointer, since getX() and
	 * getY() without an index refer to pointer 0.
	 */
	private class TouchSample{
		public float touchX;
		public float touchY;
		public int action;
		public String toString(){
			return "x:"+touchX+" y:"+touchY+", type:"+action;
		}
	}
	
	

	/**
	 * Receives only ACTION_MOVE samples from two-pointer events and is cleared at every
	 * pointer-up, so it covers just the current gesture. The 20 is only the starting capacity.
	 */
	private ArrayList touchSamples = new ArrayList(20);
	
	

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		if(mapView==null || mapView.getMap()==null)return super.dispatchTouchEvent(ev);
		try{
		int pointerCount = ev.getPointerCount();
		
		DebugLog.log("maptouch", "action:"+ev.getAction()+", pointerCount:"+pointerCount);
		
		// Every two-pointer event overwrites the ruler's end points, so they follow the fingers,
		// but nothing is drawn until a pointer lifts.
		if(pointerCount==2){ // you are measuring
			
			// samples for detecting movement
			TouchSample sample = new TouchSample();
			sample.action=ev.getAction();
			sample.touchX=ev.getX();
			sample.touchY=ev.getY();
			if(sample.action== MotionEvent.ACTION_MOVE)touchSamples.add(sample);
			
			Point ps1=null,ps2=null;
			LatLng pt1=null,pt2=null;
			// Each pointer's pixel is converted through the current map projection. setPoints is
			// reached only on index 1, once both ends are known, so both ends always come from the
			// same event.
			for(int index = 0;index<pointerCount;index++){
				
				Point pixel = new Point((int)ev.getX(index),(int)ev.getY(index));
				if(index==0){
					pt1 = this.mapView.getMap().getProjection().fromScreenLocation(pixel);
					ps1 = pixel;
				}
				if(index==1){
					pt2 = this.mapView.getMap().getProjection().fromScreenLocation(pixel);
					ps2 = pixel;
				}

				if( pt1!=null && pt2!=null){
					ruler.setPoints(pt1,pt2,ps1,ps2);
				}
			}
			
		}
		
		// The first or the second pointer lifting ends the measurement, so the ruler is drawn when
		// one finger is raised.
		if(ev.getAction()==MotionEvent.ACTION_POINTER_1_UP || ev.getAction()==MotionEvent.ACTION_POINTER_2_UP){ // measurement end
			
			
			float moveDistance = computeMovement();
			touchSamples.clear();
			DebugLog.log("maptouch", "pointerCount:"+pointerCount+" movement:"+moveDistance);
			// A threshold of 20 pixels separates a held two-finger touch from a pinch or drag,
			// which should stay a map gesture. For example, 30 pixels of total movement skips the
			// ruler.
			if(moveDistance<20){ // no movement
				ruler.drawRuler();
			}
		}
		
		}catch(Exception e){
			DebugLog.log("maptouch", "maptouch EXCEPTION:"+e.toString());
			DebugLog.log("maptouch", Log.getStackTraceString(e));
		}finally{
		// Returning from finally passes every event on, even one that threw, so the overlay never
		// consumes touches itself.
		return super.dispatchTouchEvent(ev);
		}

	}

	/** computes movement distance from the move samples
	 *
	 * @return movement distance in pixels
	 */
	private float computeMovement(){
		// Sums the absolute x and y steps between consecutive samples separately, then takes the
		// hypotenuse. For example, x 10, 13, 15 and y 5, 5, 9 give moveX 5 and moveY 4, so the
		// result is sqrt(41), about 6.4. An empty list gives 0.
		float moveX=0,moveY=0;
		int moveActionCount=0;
			for(int i = 0; i < touchSamples.size(); i++) { 
				TouchSample sample = (TouchSample)touchSamples.get(i);
				if(sample.action== MotionEvent.ACTION_MOVE) {
					moveActionCount++;
					if(i>0){
						TouchSample samplePrev = (TouchSample)touchSamples.get(i-1);
						float xdiff=0, ydiff=0;
						
						xdiff = Math.abs(samplePrev.touchX - sample.touchX);
						ydiff = Math.abs(samplePrev.touchY - sample.touchY);
						moveX+=xdiff;
						moveY+=ydiff;
					}
				}
			}
			DebugLog.log("maptouch", "moveX:"+moveX+", moveY:"+moveY+", moveActionCOunt:"+moveActionCount);
			
			return (float)Math.sqrt(moveX*moveX+moveY*moveY);

	}
	
	/**
	 * The 0.5 anchors centre the label bitmap on the given position, which drawRuler sets to the
	 * midpoint of the line.
	 */
	private Marker addLabelMarker(GoogleMap map, LatLng position, String label, Context context){
		Bitmap bm = createLabelBitmap(label,context);
		
		
		MarkerOptions options = new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(bm));
		Marker marker =  map.addMarker(options);
		marker.setAnchor(0.5f, 0.5f);
		marker.setClusterGroup(-1);
		
		return marker;
	}

	
	/**
	 * creates bitmap containing measurement label
	 * 
	 * @param message
	 * @param context
	 * @return
	 */
	static Bitmap createLabelBitmap(String message,Context context){
		
		// For example, a diagonal of 24 and a ratio of 100 give hyp 20 and (0.2 + 0.2) * 100 = 40.
		// The cast truncates, so textSize is always a whole number.
		float hyp = (float) AppUtils.getScreenDiagonal()-4;
		float scaler = 0.01f;
	    float textSize = (int) ((0.2f+scaler*hyp)*AppUtils.getScreenRatio());
		Typeface face = Typeface.create("Helvetica",Typeface.NORMAL);

	    // Get the required text dimensions
	    Paint paint = new Paint();
	   
	    // The label is three times as wide as it is tall, so 40 gives a 120 by 40 bitmap.
	    int labelHeight = (int)(textSize);
	    int labelWidth = labelHeight*3;
	    
	    Bitmap bitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
	    
	    
	    Rect bounds = new Rect();
	    paint.getTextBounds(message, 0, message.length (), bounds);
	    // Create the canvas on the target bitmap
	    Canvas canvas = new Canvas(bitmap );
	    
	    // Shrinks very long text. The bounds are at the default text size, so they are scaled to the
	    // size the text is drawn with; the smaller size also sets the y position.
	    float labelTextSize = textSize/2;
	    if(bounds.width()*labelTextSize/paint.getTextSize() >= canvas.getWidth()-2){
		    labelTextSize = textSize/2.5f;
		    paint.setTextSize(labelTextSize);
	    }
	    
	    int x = (canvas.getWidth() / 2)-2;
	    
	    
	    // Subtracting half of descent plus ascent puts the text's vertical centre on the bitmap's
	    // centre line. The extra textSize/6 moves the baseline slightly lower.
	    int y = (int) ((int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2))+(textSize/6));
	    RectF rect = new RectF(0,0,canvas.getWidth(),canvas.getHeight());
	    
	    paint.setStyle(Paint.Style.FILL);
	    paint.setTypeface(face);
	    paint.setTextAlign(Paint.Align.CENTER);  
	    
	    paint.setTextSize(labelTextSize);
	    paint.setStrokeWidth(textSize/12);
	    paint.setStyle(Paint.Style.FILL);
	    // The box is black at alpha 100 of 255, so the map shows through. setColor then sets all
	    // four channels, so the text is drawn in opaque white.
	    paint.setColor(0xff000000);
	    paint.setAlpha(100);
	    canvas.drawRoundRect(rect, textSize/4, textSize/4, paint);

	    paint.setAlpha(0);
	    paint.setColor(0xffffffff);

	    canvas.drawText(message, x, y, paint);

	    return bitmap;
		
	}
	
	/**
	 * Holds at most one ruler on the map: the end points from the last two-finger event and the
	 * three overlays currently shown.
	 */
	private class RulerDrawer{
		
		private Polyline shadowLine=null,dashedLine=null;
		private Marker distanceLabel=null;
		private LatLng startPoint=null,endPoint=null;
		private Point startScreen=null,endScreen=null;
		
		private double distanceBetween(Point p1, Point p2){
			return Math.sqrt(Math.pow(Math.abs(p1.x-p2.x),2)+Math.pow(Math.abs(p1.y-p2.y),2));
		}
		
		/**
		 * Nulling the references makes a second call do nothing, for example when the 15 s timer
		 * fires after the overlays were already replaced.
		 */
		void clearOverlays(){
			if(dashedLine!=null)dashedLine.remove();
			if(shadowLine!=null)shadowLine.remove();
			if(distanceLabel!=null)distanceLabel.remove();
			dashedLine=null;shadowLine=null;distanceLabel=null;
		}
		
		void setPoints(LatLng startPoint, LatLng endPoint, Point screenStart, Point screenEnd){
			this.startPoint=startPoint;
			this.endPoint=endPoint;
			this.startScreen=screenStart;
			this.endScreen=screenEnd;
		}
		
		/**
		 * draws the ruler line and measurement text to map
		 */
		void drawRuler(){
			if(mapView==null || mapView.getMap()==null)return;
			if(startPoint==null|| endPoint==null)return;
			// Zoom and scroll stay off while the ruler is built. restoreGestures at the end turns
			// them back on after 250 ms.
			mapView.getMap().getUiSettings().setZoomGesturesEnabled(false);
			mapView.getMap().getUiSettings().setScrollGesturesEnabled(false);
			
			Location locStart = new Location("Map touch loc 1");
			Location locEnd = new Location("Map touch loc 2");
			
			LatLng myLocation = mapView.getCurrentLocation();
			
			// snap the ruler ends to my location when they are close to it
			if(myLocation!=null){
				Point myPointScreen = mapView.getMap().getProjection().toScreenLocation(myLocation);
				double myDistToStart = this.distanceBetween(myPointScreen, this.startScreen);
				double myDistToEnd = this.distanceBetween(myPointScreen, this.endScreen);
				// An end snaps to the current location when it lies within screen width / 30
				// pixels of it. On a 1080-pixel-wide screen that is 36 pixels.
				if(myDistToStart<screenSize.x/30) startPoint=myLocation;
				if(myDistToEnd<screenSize.x/30) endPoint=myLocation;
				
			}
			// Copied after the snapping, so the label measures the line as drawn.
			locStart.setLatitude(startPoint.latitude); locEnd.setLatitude(endPoint.latitude);
			locStart.setLongitude(startPoint.longitude); locEnd.setLongitude(endPoint.longitude);
			
			// distanceTo gives metres along the earth's surface. The label format rounds this to
			// whole metres.
			float distance = locStart.distanceTo(locEnd);
			
			// Any earlier ruler is removed first, so a new measurement replaces the old one.
			this.clearOverlays();
			
			// The midpoint is the plain average of latitudes and longitudes, which places the
			// label over the middle of the drawn line.
			LatLng midPoint = new LatLng((startPoint.latitude+endPoint.latitude)/2, (startPoint.longitude+endPoint.longitude)/2);
			// Integer division comes first, so a 1080-pixel width gives gaps of 8 and dashes of
			// about 12.7.
			float dashSize = screenSize.x/128;
			List<PatternItem> pattern = Arrays.asList(new Dot(), new Gap(dashSize),
	                new Dash(screenSize.x/128.0f*1.5f), new Gap(dashSize));
			
			// The white dashed line at z 101 lies over the translucent black shadow at z 100,
			// which is a little wider and outlines it. The label at z 99 sits below both.
			dashedLine = mapView.getMap().addPolyline(new PolylineOptions().add(startPoint,endPoint).color(0xffffffff).zIndex(101).width(screenSize.x/180));
			dashedLine.setPattern(pattern);
			shadowLine = mapView.getMap().addPolyline(new PolylineOptions().add(startPoint,endPoint).color(0x33000000).zIndex(100).width(screenSize.x/160));
			distanceLabel = addLabelMarker(mapView.getMap(), midPoint,String.format("%.0f m", distance),context);
			distanceLabel.setZIndex(99);
			
			restoreGestures();
			scheduleRulerClear();
			
		}
	} // ruler
	
	/**
	 * Does nothing without a map. Otherwise the Action re-enables the gestures that drawRuler
	 * turned off, 250 ms later.
	 */
	void restoreGestures(){
		if(mapView==null || mapView.getMap()==null)return;
		Action restore = new Action(){
			@Override
			public void execute() {
				
					mapView.getMap().getUiSettings().setZoomGesturesEnabled(true);
					mapView.getMap().getUiSettings().setScrollGesturesEnabled(true);
				
			}
		};
		restoreTimer.schedule(restore,250);
	}
	
	
	/**
	 * Removes the ruler 15 seconds after it is drawn.
	 */
	void scheduleRulerClear(){
		Action clear = new Action() {
			@Override
			public void execute() {
				ruler.clearOverlays();
				
				
			}
		};
		clearTimer.schedule(clear, 15*1000);
	}



	/**
	 * Must be called before any measuring happens. Until then dispatchTouchEvent only passes
	 * events through.
	 */
	public void setMap(com.lanmelia.androidapp.map.MapHandler mapView) {
		this.mapView=mapView;
		
	}
	
	
}
