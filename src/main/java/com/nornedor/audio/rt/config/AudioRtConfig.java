/*
 * Holds the settings for a real-time audio session: a Socket.IO endpoint, login credentials, and
 * two model parameter sets, one stored as the real-time set and one as the full set. The outer
 * class is a plain holder, so each getter returns null until its setter has run. AudioTfInfo turns
 * integer thousandths into float probabilities and derives a ladder of MIDI probability thresholds
 * from the maximum value. It also computes spectrogram window sizes from the column count, the
 * padding columns and the column length.
 */
package com.nornedor.audio.rt.config;

public class AudioRtConfig {

    private SocketIoConfig socketIoConfig;

    private AudioLoginInfo audioLoginInfo;

    private AudioTfInfo tfRtModelInfo;

    private AudioTfInfo tfFullModelInfo;

    public void setSocketIoConfig(SocketIoConfig socketIoConfig) {
        this.socketIoConfig = socketIoConfig;
    }

    public SocketIoConfig getSocketIoConfig() {
        return socketIoConfig;
    }

    public void setAudioLoginInfo(AudioLoginInfo audioLoginInfo) {
        this.audioLoginInfo = audioLoginInfo;
    }

    public AudioLoginInfo getAudioLoginInfo() {
        return audioLoginInfo;
    }

    /**
     * Both model sets are replaced together, so passing null for one of them clears it.
     */
    public void setAudioTfInfo(AudioTfInfo tfRtModelInfo, AudioTfInfo tfFullModelInfo) {
        this.tfRtModelInfo = tfRtModelInfo;
        this.tfFullModelInfo = tfFullModelInfo;
    }

    public AudioTfInfo getTfRtModelInfo() {
        return tfRtModelInfo;
    }

    public AudioTfInfo getTfFullModelInfo() {
        return tfFullModelInfo;
    }

    /**
     * Public-field holders with no validation; callers fill and read the fields directly.
     */
    public static class SocketIoConfig {
        public String socketIoPath;
        public String socketIoUrl;
        public String socketIoSsid;
    }

    public static class AudioLoginInfo {
        public String roomId;
        public String token;
        public String uid;
    }

    public static class AudioTfInfo {

        /**
         * Assigned only by the private no-argument constructor; the public constructor stores
         * whatever idleLimit it is given.
         */
        public final static int DEFAULT_IDLE_LIMIT = -1000;

        private float probLimitForModel;

        private float probMinForModel;

        private float probMaxForModel;

        private float lowestMidiProb;

        private float lowerMidiProb;

        private float midMidiProb;

        private float normalMidiProb;

        private float lowMidiProb;

        private float highMidiProb;

        private int specColNum;

        private int leftSpecPaddingColNum;

        private int rightSpecPaddingColNum;

        private int specColLen;

        private String path;

        private String sand;

        private boolean idleMode;

        private int idleLimit;

        private String salt;

        private String md5;

        private String keyInfo;

        private String device;

        private String osVersion;

        private String cpu;

        private String token;

        private String serviceId;

        private String policyVersion;

        private String verifyUrl;

        private int modelType;

        // The three probability values are given in thousandths (valid range 1..999).
        public AudioTfInfo(int specColLen, int specColNum, int leftSpecPaddingColNum, int rightSpecPaddingColNum,
                           String path, String sand, boolean idleMode, int idleLimit, String salt, String md5,
                           String keyInfo, String device, String osVersion, String cpu, String token, String serviceId,
                           String policyVersion, String verifyUrl, int modelType, int probLimitValue, int probMinValue,
                           int probMaxValue) {
            this.specColLen = specColLen;
            this.specColNum = specColNum;
            this.leftSpecPaddingColNum = leftSpecPaddingColNum;
            this.rightSpecPaddingColNum = rightSpecPaddingColNum;
            this.path = path;
            this.sand = sand;
            this.idleMode = idleMode;
            this.idleLimit = idleLimit;
            this.salt = salt;
            this.md5 = md5;
            this.keyInfo = keyInfo;
            this.device = device;
            this.osVersion = osVersion;
            this.cpu = cpu;
            this.token = token;
            this.serviceId = serviceId;
            this.policyVersion = policyVersion;
            this.verifyUrl = verifyUrl;
            this.modelType = modelType;
            // initProbs runs first so every MIDI threshold has a baseline value; the checks below
            // overwrite only the thresholds tied to a valid input.
            initProbs();
            // Example: probLimitValue 50 gives 0.05 for both the limit and lowestMidiProb. A value
            // of 0 or 1000 falls back to a 0.01 limit, and lowestMidiProb keeps the initProbs
            // value of 0.01.
            if (isModelProbValid(probLimitValue)) {
                // The cast to float comes before the division so the result is not truncated by
                // integer division.
                this.probLimitForModel = (float) probLimitValue / 1000;
                this.lowestMidiProb = this.probLimitForModel;
            } else {
                this.probLimitForModel = 0.01f;
            }

            // probMinForModel does not feed any MIDI threshold; an invalid value falls back to
            // 0.01.
            if (isModelProbValid(probMinValue)) {
                this.probMinForModel = (float) probMinValue / 1000;
            } else {
                this.probMinForModel = 0.01f;
            }

            // Example: probMaxValue 800 gives high 0.8, mid and normal 0.4, low about 0.1333 (0.4
            // / 3) and lower 0.1 (0.4 / 4). An invalid value sets the max to 0.9, but the ladder
            // keeps the initProbs values of 0.75, 0.5, 0.3, 0.3 and 0.1, which are not derived
            // from 0.9.
            if (isModelProbValid(probMaxValue)) {
                this.probMaxForModel = (float) probMaxValue / 1000;
                this.highMidiProb = this.probMaxForModel;
                this.midMidiProb = this.highMidiProb / 2;
                this.normalMidiProb = this.midMidiProb;
                this.lowMidiProb = this.normalMidiProb / 3;
                this.lowerMidiProb = this.normalMidiProb / 4;
            } else {
                this.probMaxForModel = 0.9f;
            }
        }

        /**
         * Can only be called from inside AudioRtConfig. It sets the window to 8 columns of 229
         * values with 3 padding columns on each side, and leaves every string field null and
         * modelType at 0.
         */
        private AudioTfInfo() {
            initProbs();
            this.specColNum = 8;
            this.leftSpecPaddingColNum = 3;
            this.rightSpecPaddingColNum = 3;
            this.specColLen = 229;
            this.idleMode = false;
            this.idleLimit = DEFAULT_IDLE_LIMIT;
            this.probLimitForModel = 0.01f;
            this.probMinForModel = 0.01f;
            this.probMaxForModel = 0.9f;
        }

        public float getProbLimitForModel() {
            return this.probLimitForModel;
        }

        public float getProbMinForModel() {
            return this.probMinForModel;
        }

        public float getProbMaxForModel() {
            return this.probMaxForModel;
        }

        public float getNormalMidiProb() {
            return this.normalMidiProb;
        }

        public float getLowMidiProb() {
            return this.lowMidiProb;
        }

        public float getHighMidiProb() {
            return this.highMidiProb;
        }

        public float getLowestMidiProb() {
            return this.lowestMidiProb;
        }

        public float getLowerMidiProb() {
            return this.lowerMidiProb;
        }

        public float getMidMidiProb() {
            return this.midMidiProb;
        }

        public int getSpecColNum() {
            return this.specColNum;
        }

        public int getSpecColLen() {
            return this.specColLen;
        }

        public int getLeftSpecPaddingColNum() {
            return this.leftSpecPaddingColNum;
        }

        public int getRightSpecPaddingColNum() {
            return this.rightSpecPaddingColNum;
        }

        /**
         * With the defaults this is 8 - 3 - 3 = 2 data columns. The result goes to zero or below
         * when the padding columns add up to specColNum or more, because nothing checks for that.
         */
        public int getSpecDataNum() {
            return this.specColNum - this.leftSpecPaddingColNum - this.rightSpecPaddingColNum;
        }

        /**
         * Total number of values in one full window; with the defaults this is 8 * 229 = 1832.
         */
        public int getSpecTotalLen() {
            return this.specColNum * this.specColLen;
        }

        /**
         * Number of values held by the non-padding columns; with the defaults this is 2 * 229 =
         * 458.
         */
        public int getSpecMoveTotalLen() {
            return this.getSpecDataNum() * this.specColLen;
        }

        public String getPath() {
            return this.path;
        }

        public String getSand() {
            return this.sand;
        }

        public boolean isIdleMode() {
            return this.idleMode;
        }

        public int getIdleLimit() {
            return this.idleLimit;
        }

        public String getSalt() {
            return this.salt;
        }

        public String getMd5() {
            return this.md5;
        }

        public String getKeyInfo() {
            return this.keyInfo;
        }

        public String getDevice() {
            return this.device;
        }

        public String getOsVersion() {
            return this.osVersion;
        }

        public String getCpu() {
            return this.cpu;
        }

        public String getToken() {
            return this.token;
        }

        public String getServiceId() {
            return this.serviceId;
        }

        public String getPolicyVersion() {
            return this.policyVersion;
        }

        public String getVerifyUrl() {
            return this.verifyUrl;
        }

        public int getModelType() {
            return this.modelType;
        }

        /**
         * In these baselines normal and low are both 0.3 and mid (0.5) is above normal. In the
         * ladder derived from a valid max, mid equals normal and low sits below it.
         */
        private void initProbs() {
            this.lowestMidiProb = 0.01f;
            this.lowerMidiProb = 0.1f;
            this.midMidiProb = 0.5f;
            this.normalMidiProb = 0.3f;
            this.lowMidiProb = 0.3f;
            this.highMidiProb = 0.75f;
        }

        /**
         * Both bounds are exclusive, so only 1 through 999 pass; 1000, which would be 1.0, is
         * rejected like 0.
         */
        private boolean isModelProbValid(int value) {
            return (value > 0) && (value < 1000);
        }
    }
}
