/*
 * Exposes a floating voice-list window to uni-app JavaScript through FloatWindowService. show
 * parses the content array into dataList and the ysStatusPosition choice into ysChoose, and asks
 * for the overlay permission if it is missing. With the permission it binds the service, or, once
 * the service is connected, only shows its window. onServiceConnected stores the service and
 * registers a listener whose events reach the JS callback as JSON objects with a type field. The
 * latest callback passed to show or goXfcQX is kept alive and receives all later events and
 * permission results.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.ArrayList;
import java.util.List;

public class floatModule extends UniDestroyableModule implements ServiceConnection {
    /**
     * Null until onServiceConnected runs, and reset by destroy; while it is null, hidden does
     * nothing and show binds again.
     */
    FloatWindowService floatWindowService;
    UniJSCallback jsCallback;
    List<VoiceEntity> dataList = new ArrayList<>();
    /**
     * Delay choice from show, later replaced by ysClick; it is handed to the service with dataList
     * when ImageFloatClick fires.
     */
    int ysChoose=0;
    /**
     * Set when bindService is called, not when the connection arrives; destroy unbinds only while
     * it is true.
     */
    boolean bound;
    @UniJSMethod(uiThread = true)
    public void getXfcQX(UniJSCallback callback) {
        if (callback != null) {
            JSONObject data = new JSONObject();
            // Reports the current overlay permission as haveQuanxian true or false without asking
            // for it.
            data.put("haveQuanxian", Settings.canDrawOverlays(mUniSDKInstance.getContext()));
            callback.invokeAndKeepAlive(data);
        }
    }
    @UniJSMethod(uiThread = true)
    public void goXfcQX(UniJSCallback callback) {
        // Request code 0 here matches the check in onActivityResult, which answers through this
        // stored callback.
        jsCallback=callback;
        ((Activity) mUniSDKInstance.getContext()).
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                   Uri.parse("package:" +   mUniSDKInstance.getContext().getPackageName())),
                0);
    }
    @UniJSMethod(uiThread = true)
    public void hidden(UniJSCallback callback) {
        // Acts only with both a callback and a connected service; otherwise nothing is hidden and
        // no reply is sent.
        if (callback != null) {
            System.out.println("调用了悬浮窗的隐藏按钮 dismiss");

            if (floatWindowService != null) {
                System.out.println("调用了dismiss floatWindowService");

                floatWindowService.hiddenFloatView();
                JSONObject data = new JSONObject();
                data.put("hidden", "1");
                callback.invokeAndKeepAlive(data);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void show(JSONObject options, UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            jsCallback = callback;
            // options must carry a content array and a ysStatusPosition object with an integer
            // choose; each content item supplies voiceName and voiceUrl.
            JSONArray jsonArray = options.getJSONArray("content");
            JSONObject ysStatusPosition = options.getJSONObject("ysStatusPosition");
            System.out.println("调用了悬浮窗的展示按钮");
            System.out.println("获取到的内容" + JSON.toJSONString(jsonArray));
            ysChoose=ysStatusPosition.getInteger("choose");
            System.out.println("获取到的延迟选择内容：" + ysChoose);
            if (this.dataList!=null){
                // The list is cleared and refilled in place, so it is the same instance that is
                // later passed to the service.
                this.dataList.clear();
            }
                for (Object obj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) obj;

                    // 从每个 JSONObject 对象中提取属性值
                    String name = jsonObject.getString("voiceName");
                    String voiceUrl = jsonObject.getString("voiceUrl");
                    // 打印结果
                    System.out.println("Name: " + name + ", voiceUrl: " + voiceUrl);
                    VoiceEntity voiceEntity = new VoiceEntity();
                    voiceEntity.setVoiceName(name);
                    voiceEntity.setVoiceUrl(voiceUrl);
                    dataList.add(voiceEntity);
                }

            // Without the permission the list is still updated but no window is shown; the
            // settings result comes back through onActivityResult.
            if (!Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
                Toast.makeText(mUniSDKInstance.getContext(), "当前无权限，请授权", Toast.LENGTH_SHORT).show();

                ((Activity) mUniSDKInstance.getContext()).
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName())),
                                0);
            } else {
                System.out.println("调用展示服务");
                if (floatWindowService == null) {
                    //绑定服务 显示浮动窗口
                    Intent intent = new Intent(mUniSDKInstance.getContext(), FloatWindowService.class);
                    // The content array is also passed to the service as a JSON string under
                    // paramName.
                    intent.putExtra("paramName", JSON.toJSONString(jsonArray));
                    mUniSDKInstance.getContext().
                            bindService(intent, this,
                                   Context.BIND_AUTO_CREATE);
                    bound = true;
                } else {
                    // Already connected: the service is reused, and the new dataList reaches it
                    // only on the next ImageFloatClick.
                    floatWindowService.showFloatView();
                }

            }

        }


    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("请求权限回调");
        // Requests with code 0 come from goXfcQX and show; the reply reads the permission again
        // because the result code is not used.
        if (requestCode==0){
            if (jsCallback!=null){
                JSONObject json=new JSONObject();
                json.put("haveQuanxian",Settings.canDrawOverlays(mUniSDKInstance.getContext()));
                jsCallback.invokeAndKeepAlive(json);
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Expects the binder to be the service's own Binder class, which holds the service for the
        // intent built in show.
        FloatWindowService.Binder binder = (FloatWindowService.Binder) iBinder;
        floatWindowService = binder.getService();
        floatWindowService.setOnFloatWindowListener(new FloatWindowService.OnFloatWindowListener() {
            @Override
            public void ImageFloatClick() {
                if (floatWindowService!=null){
                    // Pushes the latest delay choice and voice list to the service before
                    // reporting backCancel.
                    floatWindowService.settingVoiceListData(ysChoose,dataList);
                }
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("type", "backCancel");
                    jsCallback.invokeAndKeepAlive(json);
                }
            }

            @Override
            public void ysClick(int status) {
                if (floatWindowService!=null){
                    // Keeps ysChoose in step with the service, so the next ImageFloatClick sends
                    // the new delay.
                    floatWindowService.refreshChooseStatus(status);
                    ysChoose=status;
                }
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("type", "ycClick");
                    json.put("chooseStatusTag",status);
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
            @Override
            public void voiceClick(String voiceName, String voiceUrl) {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("type", "voiceClick");
                    json.put("voiceName", voiceName);
                    json.put("voiceUrl", voiceUrl);
                    jsCallback.invokeAndKeepAlive(json);
                }
            }

            @Override
            public void voicePlayClick(String voiceName, String voiceUrl) {
                if (jsCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("type", "voicePlayClick");
                    json.put("voiceName", voiceName);
                    json.put("voiceUrl", voiceUrl);
                    jsCallback.invokeAndKeepAlive(json);
                }
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    public void destroy() {
        UniLogUtils.w("Dismiss the active dialog");
        // Repeated calls return here, because bound is cleared below.
        if (!bound) return;
        bound = false;
        // Unbinds first, then, once connected, calls onDestroy directly, so the service's teardown
        // runs even though it was never started by itself.
        mUniSDKInstance.getContext().unbindService(this);
        if (floatWindowService != null) floatWindowService.onDestroy();
        // Cleared so that later show calls bind again and hidden does nothing.
        floatWindowService = null;
    }
}
