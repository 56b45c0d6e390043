/*
 * Turns raw touch events on a floating view into drag offsets and taps for an
 * OnFloatWindowClickListener. ACTION_DOWN records the screen position and time, and each
 * ACTION_MOVE reports the screen-space offset since the previous event through onTouchMove.
 * ACTION_UP calls onFloatWindowClick only when the press lasted 150 ms or less, and the listener
 * may be null.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class FloatingOnTouchListener implements View.OnTouchListener {
    /**
     * Last raw screen position, updated on every move so each reported offset is relative to the
     * previous event, not to the press point.
     */
    private int x;
    private int y;
    private float DownX = 0;
    private float DownY = 0;
    private float moveX = 0;
    private float moveY = 0;

    /**
     * Press start time from ACTION_DOWN; the tap decision at ACTION_UP uses only this duration,
     * not the distance moved.
     */
    private long currentMS = 0;
    private String TAG="FloatingOnTouchListener";
    private OnFloatWindowClickListener onFloatWindowClick;

    public FloatingOnTouchListener() {

    }

    public void setFloatClick(OnFloatWindowClickListener onFloatClick) {
        this.onFloatWindowClick = onFloatClick;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN://按下
                Log.e(TAG, "onTouch: 按下");
                //获取x  y  x为触点到屏幕最左边的距离
                x = (int) event.getRawX();
                y = (int) event.getRawY();
                moveX = 0;
                moveY = 0;
                currentMS = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE://移动
                Log.e(TAG, "onTouch: 移动");
                int nowX = (int) event.getRawX(); //获取移动过程中的x  y
                int nowY = (int) event.getRawY();
                // Example: a previous x of 100 and a current x of 130 give movedX 30, and x
                // becomes 130 for the next event.
                int movedX = nowX - x; //本次移动的x,y距离
                int movedY = nowY - y;
                x = nowX;
                y = nowY;
                if (onFloatWindowClick != null) {
                    onFloatWindowClick.onTouchMove(v, movedX, movedY);
                    return true;
                } else {
                    DownX = event.getX();
                    DownY = event.getY();
                    moveX = moveX + (Math.abs(event.getX() - DownX));
                    moveY = moveY + (Math.abs(event.getY() - DownY));
                }
                break;
            case MotionEvent.ACTION_UP://抬起
                Log.e(TAG, "onTouch: 抬起");
                long pressTime = System.currentTimeMillis() - currentMS;
                Log.e(TAG, "onTouch: " + pressTime);
                // Example: a release 120 ms after the press counts as a tap, while 200 ms counts
                // as the end of a drag and is consumed without a callback.
                if (pressTime > 150) {
                    Log.e(TAG, "onTouch: dongdongdong");
                    return true;
                } else {
                    Log.e(TAG, "onTouch: dianjidianji");
                    if (onFloatWindowClick != null) {
                        onFloatWindowClick.onFloatWindowClick();
                    }
                    return true;
                }
        }
        // ACTION_DOWN and other actions end here and return false, so this listener does not
        // consume them.
        return false;
    }

    public interface OnFloatWindowClickListener {
        void onTouchMove(View v, int movedX, int movedY);

        void onFloatWindowClick();
    }
}
