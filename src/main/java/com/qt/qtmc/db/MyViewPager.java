package com.qt.qtmc.db;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * disX holds the x of the last ACTION_DOWN, and a cancel measures its drag from there.
 */
public class MyViewPager extends ViewPager {
	float disX = 0;
    public MyViewPager(Context context) {
        super(context);
    }
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    // On cancel after a horizontal drag of more than 50px, step one page (clamped to 0..2)
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	switch(ev.getAction()){
    	case MotionEvent.ACTION_CANCEL:
    		Log.i("inter", "cancel:"+ev.getX());
    		float tt = ev.getX(); 
   		 	float distanceX = tt - disX;
   		 	// Drags of 50px or less keep the page and fall through to normal interception.
   		 	if(Math.abs(distanceX)> 50){
   		 		int nn = this.getCurrentItem();
   		 		// A rightward drag goes back one page, a leftward one forward.
   		 		if(distanceX >=0 ){//前滑
   		 			nn --;
   		 		}else if(distanceX <=0 ){//后滑
   		 			nn ++;
   		 		}
	   		 	if(nn <0){
	   		 		nn = 0;
	   		 	}else if(nn > 2){
	   		 		nn = 2;
	   		 	}
	   		 	this.setCurrentItem(nn,true);
	   		 	// Once the page is switched here, the cancel is not intercepted.
	   		 	return false;
   		 	}
    		break;
    		default: break;
    	case MotionEvent.ACTION_DOWN:
    		Log.i("inter", "down"+ev.getX());
    		disX = ev.getX(); 
    		break;
    	}

        // The detector sees the event only when the pager itself intercepts, and both must return
        // true.
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);

    }
 
   
    GestureDetector mGestureDetector = new GestureDetector(new XYScrollDetector());
    
    View.OnTouchListener mGestureListener ;

    class XYScrollDetector extends GestureDetector.SimpleOnGestureListener {
    	int dX = 0;
        int dY = 0;
       
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
       
            Log.i(" PAGER:ss x:" + distanceX, "current:"+MyViewPager.this.getCurrentItem());

            return super.onScroll(e1, e2, distanceX, distanceY);
            
        }  
    }
 
}
