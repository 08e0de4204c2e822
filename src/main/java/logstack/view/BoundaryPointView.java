/*
 * A semi-transparent aim marker for one boundary point. A tap asks the activity to remove that
 * point.
 */
package logstack.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.logstack.LogstackActivity;

public class BoundaryPointView extends LogstackPointView implements View.OnClickListener{

	
	public BoundaryPointView(Context context,LogstackActivity activity) {
		super(context,activity);
		
		setImageResource(R.drawable.aim);
		imageRes = R.drawable.aim;
		// The size is the screen ratio divided by 5.3 and truncated. The same value is used for
		// width and height, so the marker is square.
		int cornerSize =  (int)(AppUtils.getScreenRatio() /5.3); 
			
		setLayoutParams(new ViewGroup.LayoutParams(cornerSize,cornerSize));
		
		this.setAlpha(0.60f);
		setOnClickListener(this);
		
	}
	

	@Override
	public void onClick(View v) {
		DebugLog.log("", "logstackactivity boundary point CLICKED!");
		this.activity.removeBoundaryPoint(this);
		
	}
   

}
