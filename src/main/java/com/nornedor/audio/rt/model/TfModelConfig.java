/*
 * Describes, as a Gson-mapped tree, two model entries and the spectrogram policy of each. The top
 * level holds firstModel and secondModel, each a TfModelInfo whose JSON key policy nests a
 * TfModelPolicy. Four int constants name model type codes 1 to 4. Keys absent from the JSON leave
 * their fields at 0 or null.
 */
package com.nornedor.audio.rt.model;

import com.google.gson.annotations.SerializedName;

public class TfModelConfig {

    public static final int POLICY_MODEL_TYPE_RT = 1; //  实时模型
    public static final int POLICY_MODEL_TYPE_FULL = 2;// 全功能模型
    public static final int POLICY_MODEL_TYPE_ENCRYPT_RT = 3;// 加密实时模型
    public static final int POLICY_MODEL_TYPE_ENCRYPT_FULL = 4;// 加密全功能模型

    @SerializedName("firstModel")
    public TfModelInfo firstModel;
    @SerializedName("secondModel")
    public TfModelInfo secondModel;


    public static class TfModelInfo {
        @SerializedName("path")
        public String path;
        @SerializedName("md5")
        public String md5;
        @SerializedName("keyInfo")
        public String keyInfo;
        @SerializedName("probMax")
        public int probMax;
        @SerializedName("probMin")
        public int probMin;
        @SerializedName("probLimit")
        public int probLimit;
        /**
         * Read from JSON key policy; if that key is absent, this stays null and any read of its
         * fields throws NullPointerException.
         */
        @SerializedName("policy")
        public TfModelPolicy tfModelPolicy;
        @SerializedName("salt")
        public String salt;
        @SerializedName("verifyUrl")
        public String verifyUrl;
        /**
         * serviceId and policyVersion are Strings. Gson's String adapter also accepts a JSON
         * number and keeps its text, so a value of 3 becomes "3".
         */
        @SerializedName("serviceId")
        public String serviceId;
        /**
         * Separate from TfModelPolicy.modelType, which is read from the policy's own type key, so
         * the two codes can differ.
         */
        @SerializedName("modelType")
        public int modelType;
        @SerializedName("sand")
        public String sand;
        @SerializedName("policyVersion")
        public String policyVersion;
        @SerializedName("token")
        public String token;
        @SerializedName("cpu")
        public String cpu;
        @SerializedName("device")
        public String device;
        @SerializedName("osVersion")
        public String osVersion;

    }


    public static class TfModelPolicy {
        @SerializedName("spec_col_len")
        public int specColLen;
        @SerializedName("status")
        public int status;
        @SerializedName("desc")
        public String desc;
        @SerializedName("idle_mode")
        public int idleMode;
        /**
         * JSON key type lands here, not in a field named type.
         */
        @SerializedName("type")
        public int modelType;
        /**
         * The padding counts and specColNum are plain ints with no range check in this class.
         */
        @SerializedName("spec_left_padding_num")
        public int specLeftPaddingNum;
        @SerializedName("spec_right_padding_num")
        public int specRightPaddingNum;
        @SerializedName("spec_col_num")
        public int specColNum;
        /**
         * Gson reads signed ints, so a negative limit such as -1000 is kept as is.
         */
        @SerializedName("idle_limit")
        public int idleLimit;

    }
}
