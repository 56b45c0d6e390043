/*
 * Runs an on-screen overlay for a voice list as a bound service: onCreate inflates the layout and
 * adds it through WindowManager, and onBind hands out a Binder whose getService gives the bound
 * caller this instance. The overlay switches between four panels (the floating image, the voice
 * list, the delay picker and the send panel) by setting their visibility in click handlers. The
 * caller must call setOnFloatWindowListener to get callbacks and settingVoiceListData to fill the
 * list; until then the list stays empty and listener calls are skipped. chooseStatus holds the
 * chosen delay index and is shared by the picker buttons, save and refreshChooseStatus.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FloatWindowService extends Service {
    private String TAG = "FloatWindowService";
    /**
     * Kept as a field because the drag callback changes its x and y and passes it back to
     * updateViewLayout; a fresh object there would drop the other settings.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * Root of the inflated layout; added in addFloatView and removed in onDestroy, so onDestroy
     * depends on addFloatView having run first.
     */
    private View floatView;
    private LinearLayout data_list_layout;
    private LinearLayout data_list_layout_ys;
    private LinearLayout sendlayout;
    private RecyclerView recyclerView;
    private ImageView img;
    private OnFloatWindowListener onFloatWindowListener;
    private List<VoiceEntity> dataList;
    /**
     * Six delay picker buttons; tapping the button with suffix i (none for 0) sets chooseStatus to
     * i.
     */
    private TextView no_yc;
    private TextView no_yc_1;
    private TextView no_yc_2;
    private TextView no_yc_3;
    private TextView no_yc_4;
    private TextView no_yc_5;

    private TextView text_show;

    /**
     * Stays null until settingVoiceListData gets a non-null list, which is why save checks it
     * before use.
     */
    private VoiceAdapter adapter;

    /**
     * Value 0 is shown as "不延迟" by setYsText, and 1 to 5 as seconds, for example 2 shown as "2S".
     */
    private int chooseStatus = 0;

    private TextView save;

    private TextView yc_txt;

    /**
     * Changes only the stored value: the picker buttons keep the highlight set by the last tap,
     * but the next save reports this value.
     */
    public void refreshChooseStatus(int status){
        Log.e(TAG, "refreshChooseStatus: "+status);
        chooseStatus = status;
    }

    /**
     * ImageFloatClick fires on a tap of the floating image, voiceClick when a list item is chosen,
     * voicePlayClick for an item's play action, and ysClick with the delay index when save is
     * tapped.
     */
    public interface OnFloatWindowListener {
        void ImageFloatClick();

        void voiceClick(String text, String url);

        void voicePlayClick(String text, String url);

        void ysClick(int status);
    }

    public void setOnFloatWindowListener(OnFloatWindowListener onFloatWindowListener) {
        this.onFloatWindowListener = onFloatWindowListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new Binder, but every one returns the same service instance.
        return new Binder();
    }
    public class Binder extends android.os.Binder {
        public FloatWindowService getService() {
            return FloatWindowService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The overlay is built as soon as the service is created, so it is on screen before any
        // caller has set a listener or data.
        addFloatView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the view added in addFloatView; windowManager and floatView are both set there.
        windowManager.removeView(floatView);
    }

    /**
     * 判断当前应用是否处于前台
     *
     * @param context 上下文
     * @return true：运行在前台
     */
    private boolean isAppRunningForeground(Context context) {
        // Walks the running processes and returns true only when one is at foreground importance
        // and its process name equals this app's process name; any other match or an empty list
        // gives false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> info = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo ai : info) {
            if (ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (ai.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addFloatView() {
        // 创建悬浮球
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with no parent, so the window size and position come only from layoutParams set
        // below.
        floatView = LayoutInflater.from(this).inflate(R.layout.float_layout, null);
        img = floatView.findViewById(R.id.fload_img);
        LinearLayout fanhui_layout = floatView.findViewById(R.id.fanhui_layout);
        LinearLayout fanhui_layout_ys = floatView.findViewById(R.id.fanhui_layout_ys);
        data_list_layout = floatView.findViewById(R.id.data_list_layout);
        data_list_layout_ys = floatView.findViewById(R.id.data_list_layout_ys);
        RelativeLayout yc_layout = floatView.findViewById(R.id.yc_layout);
        RelativeLayout returnApp = floatView.findViewById(R.id.returnApp); //返回App
        text_show = floatView.findViewById(R.id.text_show);
        sendlayout = floatView.findViewById(R.id.sendlayout);
        yc_txt = floatView.findViewById(R.id.yc_txt);
        recyclerView = floatView.findViewById(R.id.data_list); //数据列表
        no_yc = floatView.findViewById(R.id.no_yc);
        no_yc_1 = floatView.findViewById(R.id.no_yc_1);
        no_yc_2 = floatView.findViewById(R.id.no_yc_2);
        no_yc_3 = floatView.findViewById(R.id.no_yc_3);
        no_yc_4 = floatView.findViewById(R.id.no_yc_4);
        no_yc_5 = floatView.findViewById(R.id.no_yc_5);
        save = floatView.findViewById(R.id.save);

        layoutParams = new WindowManager.LayoutParams();
        // 悬浮窗类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 on, overlays from apps must use TYPE_APPLICATION_OVERLAY; older
            // versions use TYPE_SYSTEM_ALERT.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // 悬浮球位置以左上角为基准
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // NOT_TOUCH_MODAL lets touches outside the overlay reach the window below, and
        // NOT_FOCUSABLE keeps key input going to that window instead of the overlay.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // RGBA_8888 gives the window an alpha channel, so transparent parts of the layout stay
        // see-through.
        layoutParams.format = PixelFormat.RGBA_8888;
        // 宽、高
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 窗口的起始位置
        layoutParams.x = 0;
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        int screenHeight = dm.heightPixels;
        // Starts the overlay's top edge halfway down the screen at the left edge: with a height of
        // 2340 pixels, y becomes 1170.
        layoutParams.y = screenHeight / 2;
        //添加悬浮球
        windowManager.addView(floatView, layoutParams);
        // Called after addView so the overlay starts in its collapsed state, showing only the
        // floating image.
        showFloatView();
        // The listener reports a tap through onFloatWindowClick and movement through onTouchMove;
        // the tap opens the list panel and movement shifts the window.
        FloatingOnTouchListener touchListener = new FloatingOnTouchListener();
        touchListener.setFloatClick(new FloatingOnTouchListener.OnFloatWindowClickListener() {
            @Override
            public void onFloatWindowClick() {
                Log.e(TAG, "点击事件");
                if (null != onFloatWindowListener) {
                    onFloatWindowListener.ImageFloatClick();
                }
                // The tap expands the overlay to the list panel and hides the image, picker and
                // send panels.
                img.setVisibility(View.GONE);
                data_list_layout.setVisibility(View.VISIBLE);
                data_list_layout_ys.setVisibility(View.GONE);
                sendlayout.setVisibility(View.GONE);
            }

            @Override
            public void onTouchMove(View view, int x, int y) {
                // The reported x and y are added as offsets to the current position: from x 0 and
                // y 1170, a move of 15 and -40 gives 15 and 1130, then the window is laid out
                // again.
                layoutParams.x = layoutParams.x + x;
                layoutParams.y = layoutParams.y + y;
                //刷新
                windowManager.updateViewLayout(view, layoutParams);
            }
        });
        // Set on the root view, so touches anywhere on the overlay go to this listener unless a
        // child handles them.
        floatView.setOnTouchListener(touchListener);
        ///////////////////////////////////// 逻辑处理 ////////////////////////////////////
        fanhui_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img.setVisibility(View.VISIBLE);
                data_list_layout.setVisibility(View.GONE);
                data_list_layout_ys.setVisibility(View.GONE);
            }
        });
        // Leaves the send panel and returns to the list panel.
        floatView.findViewById(R.id.fanhui_sendlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img.setVisibility(View.GONE);
                data_list_layout.setVisibility(View.VISIBLE);
                data_list_layout_ys.setVisibility(View.GONE);
                sendlayout.setVisibility(View.GONE);
            }
        });
        // Leaves the picker for the list panel without calling ysClick, though chooseStatus keeps
        // any button tapped before.
        fanhui_layout_ys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img.setVisibility(View.GONE);
                data_list_layout.setVisibility(View.VISIBLE);
                data_list_layout_ys.setVisibility(View.GONE);
                sendlayout.setVisibility(View.GONE);
            }
        });
        // Opens the delay picker panel in place of the list.
        yc_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img.setVisibility(View.GONE);
                data_list_layout.setVisibility(View.GONE);
                data_list_layout_ys.setVisibility(View.VISIBLE);
            }
        });
        //返回app
        returnApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "回到app");
                // Only starts the launch intent when the app is not in the foreground; when it
                // already is, the tap does nothing beyond logging.
                if (!isAppRunningForeground(FloatWindowService.this)) {
                    //如果app不在前台就启动app
                    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(launch);
                }
            }
        });
        // Each of the six picker handlers gives its own button ys_yes and the choose colour, gives
        // the other five ys_no and unchoose, then stores its index; the choice goes out only when
        // save is tapped.
        no_yc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_yc.setBackground(getResources().getDrawable(R.drawable.ys_yes));
                no_yc_1.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_2.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_3.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_4.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_5.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc.setTextColor(getResources().getColor(R.color.choose));
                no_yc_1.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_2.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_3.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_4.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_5.setTextColor(getResources().getColor(R.color.unchoose));

                chooseStatus = 0;
            }
        });
        no_yc_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_yc.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_1.setBackground(getResources().getDrawable(R.drawable.ys_yes));
                no_yc_2.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_3.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_4.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_5.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_1.setTextColor(getResources().getColor(R.color.choose));
                no_yc_2.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_3.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_4.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_5.setTextColor(getResources().getColor(R.color.unchoose));

                chooseStatus = 1;
            }
        });
        no_yc_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_yc.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_1.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_2.setBackground(getResources().getDrawable(R.drawable.ys_yes));
                no_yc_3.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_4.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_5.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_1.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_2.setTextColor(getResources().getColor(R.color.choose));
                no_yc_3.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_4.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_5.setTextColor(getResources().getColor(R.color.unchoose));

                chooseStatus = 2;
            }
        });
        no_yc_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_yc.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_1.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_2.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_3.setBackground(getResources().getDrawable(R.drawable.ys_yes));
                no_yc_4.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_5.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_1.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_2.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_3.setTextColor(getResources().getColor(R.color.choose));
                no_yc_4.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_5.setTextColor(getResources().getColor(R.color.unchoose));

                chooseStatus = 3;
            }
        });
        no_yc_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_yc.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_1.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_2.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_3.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_4.setBackground(getResources().getDrawable(R.drawable.ys_yes));
                no_yc_5.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_1.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_2.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_3.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_4.setTextColor(getResources().getColor(R.color.choose));
                no_yc_5.setTextColor(getResources().getColor(R.color.unchoose));

                chooseStatus = 4;
            }
        });
        // The last button sets index 5, the largest value the picker can produce, shown by
        // setYsText as "5S".
        no_yc_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_yc.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_1.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_2.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_3.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_4.setBackground(getResources().getDrawable(R.drawable.ys_no));
                no_yc_5.setBackground(getResources().getDrawable(R.drawable.ys_yes));
                no_yc.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_1.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_2.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_3.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_4.setTextColor(getResources().getColor(R.color.unchoose));
                no_yc_5.setTextColor(getResources().getColor(R.color.choose));

                chooseStatus = 5;
            }
        });

        // Sends the chosen index to the listener first, then returns to the list panel and updates
        // both the delay label and the adapter so the list shows the same delay.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //返回选中的状态
                if (null != onFloatWindowListener) {
                    onFloatWindowListener.ysClick(chooseStatus);
                }
                img.setVisibility(View.GONE);
                data_list_layout.setVisibility(View.VISIBLE);
                data_list_layout_ys.setVisibility(View.GONE);
                sendlayout.setVisibility(View.GONE);
                // For example, chooseStatus 3 sets the label to "3S".
                setYsText(chooseStatus);
                // Skipped when no list has been set yet, since the adapter is only built by
                // settingVoiceListData.
                if (null != adapter) {
                    adapter.setYsStatus(chooseStatus);
                }
            }
        });

    }

    /**
     * Restores the collapsed state: root visible, floating image shown and the other three panels
     * hidden.
     */
    public void showFloatView() {
        System.out.println("开始处理ui 的显示逻辑");
        floatView.setVisibility(View.VISIBLE);
        img.setVisibility(View.VISIBLE);
        data_list_layout.setVisibility(View.GONE);
        data_list_layout_ys.setVisibility(View.GONE);
        sendlayout.setVisibility(View.GONE);
    }

    /**
     * Hides the root and its panels; showFloatView brings the overlay back in the collapsed image
     * state.
     */
    public void hiddenFloatView() {
        System.out.println("开始处理ui 的隐藏逻辑");
        floatView.setVisibility(View.GONE);
        img.setVisibility(View.GONE);
        data_list_layout.setVisibility(View.GONE);
        data_list_layout_ys.setVisibility(View.GONE);
    }

    /**
     * Each non-null list builds a new adapter that replaces the old one, with its delay status and
     * click callbacks set; a null list still clears dataList but leaves the current adapter and
     * label unchanged.
     */
    public void settingVoiceListData(int ysStatus, List<VoiceEntity> data) {
        this.dataList = data;
        if (null != data) {
            adapter = new VoiceAdapter(data);
            adapter.setYsStatus(ysStatus);
            adapter.setClick(new VoiceAdapter.ClickInterFace() {
                @Override
                public void click(String url, String text) {
                    Log.e(TAG, text + ":" + url);
                    if (null != onFloatWindowListener) {
                        sendlayout.setVisibility(View.VISIBLE);
                        img.setVisibility(View.GONE);
                        data_list_layout.setVisibility(View.GONE);
                        data_list_layout_ys.setVisibility(View.GONE);
                        // Shows the chosen item's text in the send panel so the user can see what
                        // was picked.
                        text_show.setText(text);
                        onFloatWindowListener.voiceClick(text, url);
                    }
                }

                @Override
                public void playClick(String url, String text) {
                    // Playing an item only notifies the listener and leaves the current panel as
                    // it is.
                    if (null != onFloatWindowListener) {
                        onFloatWindowListener.voicePlayClick(text, url);
                    }
                }
            });
            if (null != recyclerView) {
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(adapter);
            }
            // Updates the label from the given status, but chooseStatus itself only changes
            // through the picker or refreshChooseStatus.
            setYsText(ysStatus);
        }
    }

    /**
     * Writes "不延迟" for 0 and otherwise the number followed by "S"; there is no range check, so 12
     * would show "12S".
     */
    public void setYsText(int ys){
        if(null!=yc_txt){
            if(ys == 0){
                yc_txt.setText("不延迟");
            }else{
                yc_txt.setText(ys+"S");
            }
        }
    }
}
