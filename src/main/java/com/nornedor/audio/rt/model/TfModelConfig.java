package com.nornedor.audio.rt.model;

import com.google.a.a.c_2;

public class TfModelConfig {

    /**
     * These four codes are the values held by TfModelInfo.modelType and TfModelPolicy.modelType;
     * the bundled config pairs type 3 with firstModel and 4 with secondModel.
     */
    public static final int POLICY_MODEL_TYPE_RT = 1; //  实时模型
    public static final int POLICY_MODEL_TYPE_FULL = 2;// 全功能模型
    public static final int POLICY_MODEL_TYPE_ENCRYPT_RT = 3;// 加密实时模型
    public static final int POLICY_MODEL_TYPE_ENCRYPT_FULL = 4;// 加密全功能模型

    @c_2(a = "firstModel")
    public TfModelInfo firstModel;
    @c_2(a = "secondModel")
    public TfModelInfo secondModel;


    public static class TfModelInfo {
        @c_2(a = "path")
        public String path;
        @c_2(a = "md5")
        public String md5;
        @c_2(a = "keyInfo")
        public String keyInfo;
        @c_2(a = "probMax")
        public int probMax;
        @c_2(a = "probMin")
        public int probMin;
        @c_2(a = "probLimit")
        public int probLimit;
        @c_2(a = "policy")
        public TfModelPolicy tfModelPolicy;
        @c_2(a = "salt")
        public String salt;
        @c_2(a = "verifyUrl")
        public String verifyUrl;
        @c_2(a = "serviceId")
        public String serviceId;
        @c_2(a = "modelType")
        public int modelType;
        @c_2(a = "sand")
        public String sand;
        @c_2(a = "policyVersion")
        public String policyVersion;
        @c_2(a = "token")
        public String token;
        @c_2(a = "cpu")
        public String cpu;
        @c_2(a = "device")
        public String device;
        @c_2(a = "osVersion")
        public String osVersion;

    }


    public static class TfModelPolicy {
        @c_2(a = "spec_col_len")
        public int specColLen;
        @c_2(a = "status")
        public int status;
        @c_2(a = "desc")
        public String desc;
        @c_2(a = "idle_mode")
        public int idleMode;
        /**
         * Read from the key type, unlike TfModelInfo.modelType, which uses the key modelType.
         */
        @c_2(a = "type")
        public int modelType;
        /**
         * In the bundled config both paddings are 3 and spec_col_num is 8.
         */
        @c_2(a = "spec_left_padding_num")
        public int specLeftPaddingNum;
        @c_2(a = "spec_right_padding_num")
        public int specRightPaddingNum;
        @c_2(a = "spec_col_num")
        public int specColNum;
        @c_2(a = "idle_limit")
        public int idleLimit;

    }
}
