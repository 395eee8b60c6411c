/*
 * Receives video data from page JavaScript through setVideo, which the web view calls off the main
 * thread, and posts it to a handler bound to the thread that built the bridge. That handler parses
 * the data as JSON and passes it to the callback once. done is never reset, so later calls are
 * only logged.
 */
package app.crawler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class VideoBridge {
    private Context context;
    private ValueCallback<JSONObject> callback;
    boolean done = false;

    VideoBridge(final Context context) {
        this.context = context;
    }

    public void setCallback(ValueCallback<JSONObject> callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void setVideo(final String content) {
        Message msg = new Message();
        msg.obj = content;

        handler.sendMessage(msg);

        Log.v("XYB_M3U8", content);
    }

    private Handler handler = new Handler() {
        public void handleMessage(@NonNull Message msg) {
            if (callback != null && !done) {
                done = true;
                callback.onReceiveValue(JSON.parseObject(msg.obj.toString()));
            }
        }
    };
}
