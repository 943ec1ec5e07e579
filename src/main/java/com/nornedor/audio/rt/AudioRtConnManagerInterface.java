/*
 * Connects a Cocos2d-x game to the real-time audio components. initAudioRt checks RECORD_AUDIO
 * against the Cocos2dx context. If the permission is held, it initializes at once; if not, it
 * requests the permission on that context as an Activity and keeps the path and file name until
 * onRecordAudioPermissionResult reports a grant. Initialization parses a model config with Gson,
 * builds the shared AudioRtConnManager's config once, then registers components. startRecord and
 * stopRecord drive full-file recording, and onFreqResult forwards each detected pitch to
 * NativeJsClass.
 */
package com.nornedor.audio.rt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.nornedor.audio.rt.config.AudioRtConfig;
import com.nornedor.audio.rt.model.TfModelConfig;
import com.nornedor.audio.rt.natives.NativeJsClass;
import com.nornedor.audio.rt.recorder.Recorder;
import com.nornedor.audio.rt.utils.PianoFreqManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AudioRtConnManagerInterface implements AudioRtListener, PianoFreqManager.PianoFreqListener {
    private static final String TAG = "AudioRtConnManagerInter";
    /**
     * JSON that Gson maps to TfModelConfig, with a firstModel and a secondModel. Each model
     * carries a policy (spectrogram column length and count, left and right padding, idle
     * settings, type) and the model file path that checkTfModelFileExist looks for.
     */
    private static final String defaultModelConfig = "{\"secondModel\":{\"salt\":\"YOUR_SALT_SECOND\"," +
            "\"policy\":{\"spec_col_len\":229,\"id\":26,\"status\":1,\"desc\":\"加密-自标注模型-全功能-高精度-140000-人声抑制-8frames-2020_07_14\",\"idle_mode\":0," +
            "\"idle_limit\":-1000,\"tf_model_id\":487,\"type\":4,\"spec_left_padding_num\":3,\"spec_right_padding_num\":3,\"spec_col_num\":8},\"serviceId\":3," +
            "\"md5\":\"6e3bc4d813e26b69a2cbf34754af1643\",\"sand\":\"YOUR_SAND_SECOND\",\"verifyUrl\":\"https://model-verify.example/api/1.0/eval/tf_verify\"," +
            "\"path\":\"/data/user/0/com.theone.aipeilian/files/ai-peilian-res/audio/6e3bc4d813e26b69a2cbf34754af1643.zip\",\"keyInfo\":\"YOUR_KEY_INFO_SECOND\"," +
            "\"policyVersion\":3,\"token\":\"YOUR_TOKEN\",\"cpu\":\"kirin970\",\"device\":\"COL-AL10\",\"osVersion\":\"10\",\"modelType\":4},\"firstModel\":" +
            "{\"salt\":\"YOUR_SALT_FIRST\",\"policy\":{\"spec_col_len\":229,\"id\":24,\"status\":1,\"desc\":\"加密-实时-高精度-policy\",\"idle_mode\":0,\"idle_limit\":-1000," +
            "\"tf_model_id\":484,\"type\":3,\"spec_left_padding_num\":3,\"spec_right_padding_num\":3,\"spec_col_num\":8},\"serviceId\":3,\"md5\":\"2961d56ab14396328b6ac7bd8a089eb9\"," +
            "\"sand\":\"YOUR_SAND_FIRST\",\"verifyUrl\":\"https://model-verify.example/api/1.0/eval/tf_verify\",\"path\":\"/data/user/0/com.theone.aipeilian/files/ai-peilian-res/audio/2961d56ab14396328b6ac7bd8a089eb9.zip\"," +
            "\"keyInfo\":\"YOUR_KEY_INFO_FIRST\",\"policyVersion\":3,\"token\":\"YOUR_TOKEN\"," +
            "\"cpu\":\"kirin970\",\"device\":\"COL-AL10\",\"osVersion\":\"10\",\"modelType\":3}}";
    /**
     * Request code passed to requestPermissions, so a permission result for this request can be
     * told apart from others.
     */
    public static final int PERMISSION_RECORD_AUDIO_REQUEST = 12;

    private Gson gson;
    /**
     * Read once, when the class initializes, so it keeps whatever context Cocos2dxActivity
     * returned at that moment.
     */
    private static Context curContext = Cocos2dxActivity.getContext();

    /**
     * Set to FREQ_DETECT_MODE by startPitchFreqAction just before frequency detection starts.
     */
    private PianoFreqManager.FreqMode mode;
    /**
     * The paths of the init that waits for the RECORD_AUDIO grant.
     */
    private String waitingPath;
    /**
     * Paired with waitingPath; both hold the arguments of a deferred init until
     * onRecordAudioPermissionResult runs.
     */
    private String waitingFileName;
    /**
     * Lazily creates the single instance on first call; every later call returns that same object.
     */
    public static AudioRtConnManagerInterface getInstance() {
        if (sInstance == null) {

            sInstance = new AudioRtConnManagerInterface();
        }
        return sInstance;
    }
    private static AudioRtConnManagerInterface sInstance;

    /**
     * Initializes when RECORD_AUDIO is granted; otherwise it asks for it on the app's activity, and
     * the answer reaches onRecordAudioPermissionResult.
     */
    public void initAudioRt(String path, String fileName) {

        checkPermissions(path, fileName);
    }

    /**
     * 检查录音权限，有权限则初始化音频组件
     */
    private void checkPermissions(String path, String fileName) {
        // Both permissions are requested together, but only the first entry (RECORD_AUDIO) decides
        // whether init can run now.
        String[] PERMISSIONS = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        //判断是否拥有权限
        if (ContextCompat.checkSelfPermission(curContext, PERMISSIONS[0])
                == PackageManager.PERMISSION_GRANTED) {
            // An empty config makes initAudioComponentData fall back to the built-in defaultModelConfig.
            initAudioComponentData(path, fileName, "");
        } else {
            Log.w(TAG, "checkPermissions else need to requeest permission");
            // Stored before the request because the answer arrives later and separately, through
            // onRecordAudioPermissionResult, which needs these values.
            waitingPath = path;
            waitingFileName = fileName;
            // The cast requires curContext to be an Activity; any other Context type throws
            // ClassCastException here.
            ActivityCompat.requestPermissions((Activity) curContext, PERMISSIONS, PERMISSION_RECORD_AUDIO_REQUEST);
        }
    }

    /**
     * The answer to the RECORD_AUDIO request: when granted, the init that waited for it completes.
     */
    public void onRecordAudioPermissionResult(boolean granted) {
        // On a denial nothing runs, and the stored path and file name stay in place for a later
        // grant.
        if (granted) {
            initAudioComponentData(waitingPath, waitingFileName, "");
        }
    }

    @SuppressLint("LongLogTag")
    public void startRecord(String key) {

        Log.d(TAG, "start record[1]");
        // Key "99" passes 0 as the second argument; any other key, including null, passes 1,
        // because "99".equals(null) is false.
        if ("99".equals(key)) {
            AudioRtConnManager.getInstance().startRecord(Recorder.RtMode.RT_FULL_FILE_MODE, 0);
        } else {
            AudioRtConnManager.getInstance().startRecord(Recorder.RtMode.RT_FULL_FILE_MODE, 1);
        }
    }

    @SuppressLint("LongLogTag")
    public void stopRecord() {
        Log.d(TAG, "stop record");
        // Uses the same RT_FULL_FILE_MODE that startRecord uses, so the stop matches the recording
        // that was started.
        AudioRtConnManager.getInstance().stopRecord(Recorder.RtMode.RT_FULL_FILE_MODE);
    }

    private void startPitchFreqAction() {
        Map mMapSelectPitchType = new HashMap<>();
        mMapSelectPitchType.put("pitch", "-1");
        mMapSelectPitchType.put("silentLimit", "20");
        mMapSelectPitchType.put("freqCalcMethod", "0");
        mMapSelectPitchType.put("pitchType", "0");
        // Integer.parseInt("0") yields 0. If PitchType.Normal.value() is also 0, the else branch
        // puts DetectMore; otherwise DetectSimple is used.
        if (Integer.parseInt("0") != PianoFreqManager.PitchType.Normal.value()) {
            mMapSelectPitchType.put("detectMode", "" + PianoFreqManager.DetectMode.DetectSimple.value());
        }else {
            mMapSelectPitchType.put("detectMode", "" + PianoFreqManager.DetectMode.DetectMore.value());
        }

        //取开始检测的模式
        mode = PianoFreqManager.FreqMode.FREQ_DETECT_MODE;

        // Passes this object as the listener, so results come back through onFreqResult.
        PianoFreqManager.getInstance().startFreqAction(null, mode, mMapSelectPitchType, this);
    }

    private void initAudioComponentData(String path, String fileName, String config) {
        if (gson == null) {
            gson = new Gson();
        }
        // A null or empty config is replaced by the built-in default, so the parse below always
        // runs on non-empty JSON.
        if (TextUtils.isEmpty(config)) {
            config = defaultModelConfig;
        }
        TfModelConfig tfConfig = null;
        if (!TextUtils.isEmpty(config)) {
            tfConfig = gson.fromJson(config, TfModelConfig.class);
            // Missing model files are only logged; init still builds the config and registers
            // components.
            if (!checkTfModelFileExist(tfConfig)) {
                Log.d(TAG, "Tf model info error! Failed to set tf model params");
            }
        }
        // The config and listener are set only when the manager has no config yet, so a second
        // init keeps the first setup, while registerComponents below still runs on every call.
        if (AudioRtConnManager.getInstance().getAudioRtConfig() == null) {
            AudioRtConfig.SocketIoConfig socketIoConfig = new AudioRtConfig.SocketIoConfig();
            socketIoConfig.socketIoUrl = "http://0.0.0.0:8081";
            socketIoConfig.socketIoPath = "/xyz";
            socketIoConfig.socketIoSsid = "0";

            AudioRtConfig.AudioLoginInfo info = new AudioRtConfig.AudioLoginInfo();
            // Math.random() is in [0, 1), so the int cast gives a uid from 0 to 999999; for
            // example, 0.4273 becomes "427300".
            info.uid = String.valueOf((int) (Math.random() * 1000000));
            info.token = "xxx";
            info.roomId = "30";

            AudioRtConfig audioRtConfig = new AudioRtConfig();
            audioRtConfig.setSocketIoConfig(socketIoConfig);
            audioRtConfig.setAudioLoginInfo(info);
            initAudioTfInfo(audioRtConfig, tfConfig);
            AudioRtConnManager.getInstance().setAudioRtConfig(audioRtConfig);
            AudioRtConnManager.getInstance().setAudioRtListener(this);
        }
        AudioRtConnManager.getInstance().registerComponents(path, fileName, false);
        AudioRtConnManager.getInstance().setNoneBlockReadingEnabled(true);
    }

    private void initAudioTfInfo(AudioRtConfig audioRtConfig, TfModelConfig modelConfig) {
        // The first argument is the real-time model (plain or encrypted RT type); the second is
        // the full model (plain or encrypted FULL type).
        audioRtConfig.setAudioTfInfo(
                extractAudioTfInfo(getModelInfo(modelConfig, TfModelConfig.POLICY_MODEL_TYPE_RT, TfModelConfig.POLICY_MODEL_TYPE_ENCRYPT_RT)),
                extractAudioTfInfo(getModelInfo(modelConfig, TfModelConfig.POLICY_MODEL_TYPE_FULL, TfModelConfig.POLICY_MODEL_TYPE_ENCRYPT_FULL)));
    }

    private AudioRtConfig.AudioTfInfo extractAudioTfInfo(TfModelConfig.TfModelInfo info) {
        int specColLen = info.tfModelPolicy.specColLen;
        int specColNum = info.tfModelPolicy.specColNum;
        int specLeftPadding = info.tfModelPolicy.specLeftPaddingNum;
        int specRightPadding = info.tfModelPolicy.specRightPaddingNum;
        // Only idleMode 1 turns idle on; 0 and every other value leave it off.
        boolean isIdle = info.tfModelPolicy.idleMode == 1;
        int idleLimit = info.tfModelPolicy.idleLimit;

        return new AudioRtConfig.AudioTfInfo(specColLen, specColNum,
                specLeftPadding, specRightPadding,
                info.path, info.sand, isIdle, idleLimit,
                info.salt, info.md5, info.keyInfo, info.device,
                info.osVersion, info.cpu, info.token, info.serviceId,
                info.policyVersion, info.verifyUrl, info.modelType,
                info.probLimit, info.probMin, info.probMax);
    }




    /**
     * Chooses firstModel when its policy's modelType matches either given type, and otherwise
     * returns secondModel without checking it. For example, if firstModel's policy has the
     * encrypted RT type, the RT lookup returns firstModel and the FULL lookup returns secondModel.
     */
    private TfModelConfig.TfModelInfo getModelInfo(TfModelConfig config, int plainType, int encryptedType) {
        TfModelConfig.TfModelInfo modelFirst = config.firstModel;
        TfModelConfig.TfModelInfo modelSecond = config.secondModel;

        TfModelConfig.TfModelPolicy policyFirst = modelFirst.tfModelPolicy;
        if (policyFirst.modelType == plainType || policyFirst.modelType == encryptedType) {
            return modelFirst;
        }
        return modelSecond;
    }

    /**
     * Returns true only when both selected models have non-empty paths and each path names an
     * existing regular file; a null config gives false. If firstModel matches neither type pair,
     * both lookups return secondModel, and its single path is checked twice.
     */
    private boolean checkTfModelFileExist(TfModelConfig tfModelConfig) {
        if (tfModelConfig == null) {
            return false;
        }
        TfModelConfig.TfModelInfo modelOne = getModelInfo(tfModelConfig, TfModelConfig.POLICY_MODEL_TYPE_RT, TfModelConfig.POLICY_MODEL_TYPE_ENCRYPT_RT);
        TfModelConfig.TfModelInfo modelTwo = getModelInfo(tfModelConfig, TfModelConfig.POLICY_MODEL_TYPE_FULL, TfModelConfig.POLICY_MODEL_TYPE_ENCRYPT_FULL);
        String pathOne = modelOne.path;
        String pathTwo = modelTwo.path;
        // Empty paths are rejected before any File is built; TextUtils.isEmpty also treats null as
        // empty.
        if (TextUtils.isEmpty(pathOne) || TextUtils.isEmpty(pathTwo)) {
            return false;
        }
        {
            File file = new File(pathOne);
            if (!file.exists() || !file.isFile()) {
                return false;
            }
        }
        {
            File file = new File(pathTwo);
            if (!file.exists() || !file.isFile()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onFreqResult(PianoFreqManager.FreqStatus status, Map<String, Object> ret) {
        // Pitch stays -1 when the result has no "pitch" entry. A value whose text is not an
        // integer makes parseInt throw NumberFormatException.
        int pitch = -1;
        if (ret.get("pitch") != null) {
            pitch = Integer.parseInt(ret.get("pitch").toString());
        }
        if (ret.get("scale") != null) {
            Float.parseFloat(ret.get("scale").toString());
        }
        if (ret.get("freq") != null) {
            Float.parseFloat(ret.get("freq").toString());
        }
        if (ret.get("progress") != null) {
            Float.parseFloat(ret.get("progress").toString());
        }
        Log.d(TAG, "onLiveFreq: status " + status + " " + ret.toString());
        // The second argument is always 0; only the pitch varies between calls.
        NativeJsClass.onReceiveMidi(pitch,0);
    }

}
