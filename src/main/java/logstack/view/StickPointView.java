/*
 * A draggable bottom-left corner marker. Touches act only while the activity is in its stick
 * state. Each event sends a position and a type to onStickDrag. An up within 200 ms of its down
 * also removes the point before that call.
 */
package logstack.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.logstack.LogstackActivity;

/**
 * Draggable corner point view (bottom left point)
 *
 */
public class StickPointView extends LogstackPointView implements View.OnTouchListener{
	
	private LogstackActivity activity2;

	public StickPointView(Context context,LogstackActivity act) {
		super(context, act);
		this.activity2=act;
		
		imageRes = R.drawable.corner_bottomleft;
		Drawable cornerImg = getResources().getDrawable(this.imageRes);
		
		// Truncated to an int and used for both sides, so the view is square.
		double ratioCornerSizeSrc = AppUtils.getScreenRatio()/2.8;
		
		int cornerSize = (int)ratioCornerSizeSrc;
		
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(cornerSize,cornerSize);
		int hs  = cornerSize/2;
		// The bounds are centred on the origin, spanning from minus half to plus half the corner
		// size on each axis.
		Rect bounds = new Rect(-hs,-hs,hs,hs);
		
		cornerImg.setBounds(bounds);
		
		this.setImageDrawable(cornerImg);
		this.setLayoutParams(params);
		this.setAlpha(0.4f);
		
		
		this.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		long t = -1;
		
		if(this.activity2.state==this.activity2.stateStick){
		float[] pos={0,0};
		String type="";
		DebugLog.log(type, "onTouch: "+v+" "+event);
		// A move whose x is exactly 0 falls through, as do actions other than move, down and up.
		// They still reach onStickDrag, with position {0,0} and an empty type.
		if(event.getX()!=0 && event.getAction() ==MotionEvent.ACTION_MOVE){
			pos[0]=event.getX();
			pos[1]=event.getY();
		}else if(event.getAction() ==MotionEvent.ACTION_DOWN){
			pos[0]=event.getX();
			pos[1]=event.getY();
			type="down";
			
		}else if(event.getAction() ==MotionEvent.ACTION_UP){
			type="up";
			pos[0]=event.getX();
			pos[1]=event.getY();
			t = event.getEventTime() -event.getDownTime(); 
			// a short touch counts as a click
			if(t<200){
				DebugLog.log("", "logstackactivity stick point CLICKED!");
				this.activity2.removeStickPoint(this);
			}
			
		}
		// The coordinates are relative to this view. The call runs even after a click removed the
		// point.
		this.activity2.onStickDrag(this,pos,type);
		}
		// Always true, so every touch on this view is consumed, including ones ignored outside the
		// stick state.
		return true;
	}
}
