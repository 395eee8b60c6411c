/*
 * Flutter plugin that drives Android TextToSpeech. Attaching creates the engine; onInit records
 * whether it is ready and sets Locale.CHINA; method calls start or stop speech or open the system
 * TTS settings. The static ttsReady flag stops speech from starting before initialization
 * succeeds, and detaching shuts the engine down.
 */
package app.plugin;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class TtsPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, TextToSpeech.OnInitListener {
    public static MethodChannel channel;
    private Context context;
    private static TextToSpeech tts;
    /**
     * Written only by onInit, and cleared on detach.
     */
    private static boolean ttsReady;
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "fourlambs/something");
        this.context = flutterPluginBinding.getApplicationContext();
        channel.setMethodCallHandler(this);
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("xsReadStart".equals(call.method)) {
            if (!ttsReady) {
                // Until the engine reports success, a start request speaks nothing and replies
                // with an empty string.
                result.success("");
                // 每次调用只能回复一次
                return;
            }
            // QUEUE_FLUSH would also drop queued speech; the explicit stop ends any current
            // utterance first. Each utterance gets a random UUID as its id.
            tts.stop();
            // Expects a map argument whose "text" entry is a string.
            Map<String, Object> arguments = (Map<String, Object>) call.arguments;
            tts.speak(((String) arguments.get("text")).toString(), TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString());
        } else if ("xsReadStop".equals(call.method)) {
            tts.stop();
        } else if ("xsReadPause".equals(call.method)) {
            // Pause stops speech just like xsReadStop; the only difference is that it replies ""
            // instead of "OK".
            tts.stop();
            result.success("");
            return;
        } else if ("setting".equals(call.method)) {
            Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
            // 从应用上下文启动界面需要新任务标志
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            result.notImplemented();
            return;
        }
        result.success("OK");
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        // Speech is stopped and the engine shut down; the next attach builds a new engine.
        tts.stop();
        tts.shutdown();
        ttsReady = false;
    }

    @Override
    public void onInit(int status) {
        // The assignment sets ttsReady from the status, and the language is set only when it
        // succeeded.
        if (ttsReady = (status == TextToSpeech.SUCCESS)) {
            int result = tts.setLanguage(Locale.CHINA);
            // A language problem only shows a toast; ttsReady stays true.
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(context, "数据丢失或不支持:" + result + ";", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
