/*
 * Base for the point views: it keeps the owning activity and the point's centre position.
 */
package logstack.view;

import android.content.Context;
import android.widget.ImageView;

import com.lanmelia.androidapp.logstack.LogstackActivity;

/**
 * common base class for the point views of the logstack screen
 *
 */
public abstract class LogstackPointView extends ImageView{
	public float posX = -1, posY=-1;
	protected int imageRes = 0;
	protected LogstackActivity activity;
	
	public LogstackPointView(Context context, LogstackActivity act) {
		super(context);
		activity=act;
		
		
	}
	
	/**
	 * setX and setY place the top-left corner, so half the layout size is subtracted. The layout
	 * params must be set first, which both subclasses do in their constructors.
	 */
	public void moveCenterTo(float x, float y){
		this.posX=x;
		this.posY=y;
		x = x - this.getLayoutParams().width/2;
		y = y - this.getLayoutParams().height/2;
		
		this.setX(x);
		this.setY(y);
	}
	

}
