/*
 * Dispatches string commands that arrive through InfoFromTs, either to the
 * AudioRtConnManagerInterface singleton or to a recording upload. initAudioRT, startRecord and
 * stopRecord are forwarded to getInstance(), while uploadRecord sends a file through a Qiniu
 * UploadManager held in a static field. Any call that returns normally gives "success", whatever
 * the method name or outcome. The static uploadManager is created lazily and shared by all later
 * uploads.
 */
package com.nornedor.audio.rt.natives;

import android.text.TextUtils;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.google.gson.Gson;
import com.nornedor.audio.rt.AudioRtConnManagerInterface;

import java.io.File;

import org.json.JSONObject;

public class NativeJavaClass {

    private static final int PERMISSION_RECORD_AUDIO_REQUEST = 12;

    /**
     * Created on the first upload that has a non-empty path and key and an existing file, then
     * reused, so the timeouts of that first Configuration apply to every later upload.
     */
    private static UploadManager uploadManager;

    private static final String TAG = "NativeJavaClassAudioRt";
    /**
     * Inline JSON in the TfModelConfig shape with firstModel and secondModel entries. Keys such as
     * id and tf_model_id have no matching field in TfModelConfig, and Gson skips unknown keys when
     * parsing.
     */
    private static final String defaultModelConfig = "{\"secondModel\":{\"salt\":\"SECOND_MODEL_SALT_PLACEHOLDER\",\"policy\":{\"spec_col_len\":229,\"id\":26,\"status\":1,\"desc\":\"加密-自标注模型-全功能-高精度-140000-人声抑制-8frames-2020_07_14\",\"idle_mode\":0,\"idle_limit\":-1000,\"tf_model_id\":487,\"type\":4,\"spec_left_padding_num\":3,\"spec_right_padding_num\":3,\"spec_col_num\":8},\"serviceId\":3,\"md5\":\"6e3bc4d813e26b69a2cbf34754af1643\",\"sand\":\"SECOND_MODEL_SAND_PLACEHOLDER\",\"verifyUrl\":\"https:\\/\\/service.example\\/api\\/1.0\\/eval\\/tf_verify\",\"path\":\"\\/data\\/user\\/0\\/com.theone.aipeilian\\/files\\/ai-peilian-res\\/audio\\/6e3bc4d813e26b69a2cbf34754af1643.zip\",\"keyInfo\":\"SECOND_MODEL_KEY_INFO_PLACEHOLDER\",\"policyVersion\":3,\"token\":\"TOKEN_PLACEHOLDER\",\"cpu\":\"kirin970\",\"device\":\"COL-AL10\",\"osVersion\":\"10\",\"modelType\":4},\"firstModel\":{\"salt\":\"FIRST_MODEL_SALT_PLACEHOLDER\",\"policy\":{\"spec_col_len\":229,\"id\":24,\"status\":1,\"desc\":\"加密-实时-高精度-policy\",\"idle_mode\":0,\"idle_limit\":-1000,\"tf_model_id\":484,\"type\":3,\"spec_left_padding_num\":3,\"spec_right_padding_num\":3,\"spec_col_num\":8},\"serviceId\":3,\"md5\":\"2961d56ab14396328b6ac7bd8a089eb9\",\"sand\":\"FIRST_MODEL_SAND_PLACEHOLDER\",\"verifyUrl\":\"https:\\/\\/service.example\\/api\\/1.0\\/eval\\/tf_verify\",\"path\":\"\\/data\\/user\\/0\\/com.theone.aipeilian\\/files\\/ai-peilian-res\\/audio\\/2961d56ab14396328b6ac7bd8a089eb9.zip\",\"keyInfo\":\"FIRST_MODEL_KEY_INFO_PLACEHOLDER\",\"policyVersion\":3,\"token\":\"TOKEN_PLACEHOLDER\",\"cpu\":\"kirin970\",\"device\":\"COL-AL10\",\"osVersion\":\"10\",\"modelType\":3}}";


    private static Gson gson;


    /**
     * The meaning of value and key depends on method. initAudioRT passes both on, startRecord
     * passes only value, stopRecord passes neither, and uploadRecord treats value as the file path
     * and key as the comma list.
     */
    public static String InfoFromTs(String method, String value, String key) {
        // value2 may carry an upload token, so it is not logged
        Log.d("JNI call", " method: " + method + " value1: " + value);

        // A switch on a String calls method.hashCode(), so a null method throws
        // NullPointerException before any case runs. An unknown name falls to default and does
        // nothing.
        switch (method) {
            case "initAudioRT":
                AudioRtConnManagerInterface.getInstance().initAudioRt(value, key);
                break;
            case "startRecord":
                Log.d("JNI call", " NativeJavaClass startRecord");
                AudioRtConnManagerInterface.getInstance().startRecord(value);
                break;
            case "stopRecord":
                Log.d("JNI call", " NativeJavaClass stopRecord");
                AudioRtConnManagerInterface.getInstance().stopRecord();
                break;
            case "uploadRecord":
                Log.d("JNI call", " NativeJavaClass uploadRecord");
                uploadRecord(value, key);
                break;
            default:
                break;
        }
        // Also returned for unknown methods and for upload input that was rejected, so the return
        // value does not show whether any work was done.
        return "success";
    }

    /**
     * filePath is the file and key the comma separated list. Empty input or a missing file only
     * logs, and the upload outcome reaches only the log through the callbacks.
     */
    private static void uploadRecord(String filePath, String key) {
        Log.d(TAG, "record uploadredord");

        // TextUtils.isEmpty is true for null as well as "", so null input goes to the else branch
        // and only logs instead of throwing.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(key)) {
            File file = new File(filePath);
            if (!file.exists()) {
                Log.e(TAG, "uploadRecord: file does not exist: " + filePath);
                return;
            }

            // Connect timeout is 10 and response timeout is 60. This config is built on every
            // valid call but is used only while uploadManager is still null.
            Configuration config = new Configuration.Builder()
                    .connectTimeout(10)
                    .responseTimeout(60)
                    .build();

            if (uploadManager == null) {
                uploadManager = new UploadManager(config);
            }

            // key is a comma separated list: [1] upload key, [2] upload token
            String[] split = key.split(",");
            String uploadKey = split[1];
            String token = split[2];
            // Only the progress handler is supplied; it logs each percent value the SDK reports.
            UploadOptions options = new UploadOptions(null, null, false,
                    new UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {
                            Log.d(TAG, "Upload progress: " + percent);
                        }
                    }, null);
            // Inside both handlers, the key parameter shadows the outer key argument, so there it
            // is the upload key reported by the SDK, not the comma list.
            uploadManager.put(file, uploadKey, token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo respInfo, JSONObject response) {
                    if (respInfo.isOK()) {
                        Log.d(TAG, "Upload success");
                    } else {
                        Log.e(TAG, "Upload failed: " + respInfo.error);
                    }
                }
            }, options);
        } else {
            Log.e(TAG, "uploadRecord: filePath or key is empty");
        }


    }
}
