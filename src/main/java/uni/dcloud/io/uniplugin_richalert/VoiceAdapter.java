/*
 * Binds a list of VoiceEntity rows into a RecyclerView, each row showing a name, a send area, a
 * play icon and a countdown label. Taps on the send area or the name go to a ClickInterFace. With
 * ysStatus 0 they call click or playClick at once; otherwise either tap starts a countdown of
 * ysStatus seconds in the row that ends by calling click. The data list and the click interface
 * are static, so whichever adapter last set them serves all instances.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VoiceAdapter extends RecyclerView.Adapter<VoiceAdapter.VoiceHolder> {
    private String TAG = "VoiceAdapter";
    /**
     * Static field set through the constructor; getItemCount and every click read it at the time
     * of use.
     */
    private static List<VoiceEntity> mDataList;  //数据集合
    private static ClickInterFace clickInterFace;

    public void setClick(ClickInterFace clickInterFace) {
        this.clickInterFace = clickInterFace;
    }

    public VoiceAdapter(List<VoiceEntity> mDataList) {
        this.mDataList = mDataList;
    }

    public void setYsStatus(int ysStatus) {
        this.ysStatus = ysStatus;
    }

    /**
     * Delay in seconds before a send, where 0 means no delay; it is read when a row is tapped, so
     * setYsStatus also affects rows already bound.
     */
    private int ysStatus = 0;

    @Override
    public VoiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.float_layout_adapter,
                parent, false);
        return new VoiceHolder(view);
    }


    @Override
    public void onBindViewHolder(VoiceHolder holder, final int position) {
        holder.textView.setText(mDataList.get(position).getVoiceName());
        // Send-area tap: with no delay it calls click at once, otherwise it starts a countdown;
        // nothing happens while no ClickInterFace is set.
        holder.sendBtm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickInterFace != null) {
                    VoiceEntity data = mDataList.get(position);
                    if (ysStatus != 0) {
                        startTimer(holder.djsTxt, holder.imagePlay, data);
                    } else {
                        clickInterFace.click(data.getVoiceUrl(), data.getVoiceName());
                    }
                }
            }
        });
        // Name tap: with no delay it calls playClick, but with a delay it starts the same
        // countdown, which ends in click rather than playClick.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickInterFace != null) {
                    VoiceEntity data = mDataList.get(position);
                    if (ysStatus != 0) {
                        startTimer(holder.djsTxt, holder.imagePlay, data);
                    } else {
                        clickInterFace.playClick(data.getVoiceUrl(), data.getVoiceName());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public static class VoiceHolder extends RecyclerView.ViewHolder {
        TextView textView;
        RelativeLayout sendBtm;
        ImageView imagePlay;
        TextView djsTxt;

        public VoiceHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.voiceName);
            sendBtm = itemView.findViewById(R.id.sendBtm);
            imagePlay = itemView.findViewById(R.id.imagePlay);
            djsTxt = itemView.findViewById(R.id.djsTxt);


        }
    }

    public interface ClickInterFace {

        void click(String url, String name);

        void playClick(String url, String name);
    }

    /**
     * The running timer is kept as the tag of djsTxt, and tapping again during a countdown cancels
     * it and starts over, so the row sends once.
     */
    private void startTimer(TextView djsTxt, ImageView imagePlay, VoiceEntity data) {
        if (djsTxt.getTag() != null) {
            ((CountDownTimer) djsTxt.getTag()).cancel();
        }
        // Example: ysStatus 3 gives a 3000 ms timer that ticks every 1000 ms.
        CountDownTimer countDownTimer = new CountDownTimer(ysStatus * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {//设置显示时间改变的方法
                // Each tick shows the countdown label in place of the play icon.
                djsTxt.setVisibility(View.VISIBLE);
                imagePlay.setVisibility(View.GONE);
                // Rounded up to whole seconds, so the label never shows 0S: the first tick at
                // 3000 ms left (or 2999) shows "3S", the last one at 1000 (or 999) shows "1S".
                String time = (millisUntilFinished + 999) / 1000 + "S";
                djsTxt.setText(time);
            }

            @Override
            public void onFinish() {//设置结束定时器的方法
                // Restores the play icon and then sends through click; the finished timer stays as
                // the tag until the next tap replaces it.
                djsTxt.setVisibility(View.GONE);
                imagePlay.setVisibility(View.VISIBLE);
                clickInterFace.click(data.getVoiceUrl(), data.getVoiceName());
            }
        };
        djsTxt.setTag(countDownTimer);
        countDownTimer.start(); //最后一定要记得启动定时器
    }
}
