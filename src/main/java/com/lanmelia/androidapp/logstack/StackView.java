/*
 * Image view stretched with FIT_XY to fill its bounds, which draws the hull polygon from setPoints
 * over the image with a half-transparent red 10 px stroke. setPoints stores the list and
 * invalidates the view, so onDraw repaints with the new outline.
 */
package com.lanmelia.androidapp.logstack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.lanmelia.androidapp.DebugLog;

import java.util.ArrayList;

public class StackView extends ImageView {

	ArrayList points = null;
	Paint paint = null;
	
	public StackView( Context context ) 
	{
		 super(context);
		 
	     this.paint = new Paint( Paint.ANTI_ALIAS_FLAG);
	        paint.setAntiAlias(true);
	        paint.setDither(true);
	        paint.setColor(Color.RED);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeJoin(Paint.Join.ROUND);
	        paint.setStrokeCap(Paint.Cap.ROUND);
	        paint.setStrokeWidth(10);
	        paint.setAlpha(128);
	        
	     this.setScaleType( ScaleType.FIT_XY );
	}
	
	public void setPoints( ArrayList points )
	{
		this.points = points;
		this.invalidate();
	}

	// Draws the hull outline as a closed polygon over the image.
	@Override
	protected void onDraw( Canvas canvas ) 
	{
	    DebugLog.log( "", "logstackactivity draw()" );
	    
	    super.onDraw(canvas);
	    // Joins each consecutive pair of points, then joins the last point back to the first to
	    // close the polygon; with a single point, both ends of each line are the same point.
	    if ( this.points != null && this.points.size() > 0 ) 
	    {
	        StackPoint p0, p1;

	        for ( int i=1; i<this.points.size(); i++ ) {
		        p0 = (StackPoint) this.points.get(i-1);
		        p1 = (StackPoint) this.points.get(i);
		        canvas.drawLine( p0.x, p0.y, p1.x, p1.y, this.paint);
	        }
	        
	        p0 = (StackPoint) this.points.get(0);
	        p1 = (StackPoint) this.points.get(this.points.size()-1);
	        canvas.drawLine( p0.x, p0.y, p1.x, p1.y, this.paint);
	    }
	}	
}
