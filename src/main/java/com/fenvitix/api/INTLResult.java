package com.fenvitix.api;

/**
 * A plug-in's answer, handed to the observer through IT.onPluginRetCallback.
 */
public class INTLResult {
    public int method_id_;
    public int ret_code_;
    public String ret_msg_ = "";
    public int third_code_;
    public String third_msg_ = "";
    public String extra_json_ = "";

    public INTLResult(int methodId, int retCode) {
        method_id_ = methodId;
        ret_code_ = retCode;
    }

    /** The method id is set afterwards by the caller. */
    public INTLResult(int retCode, int thirdCode, String thirdMsg) {
        ret_code_ = retCode;
        third_code_ = thirdCode;
        third_msg_ = thirdMsg;
    }

    public INTLResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        this(retCode, thirdCode, thirdMsg);
        method_id_ = methodId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{method_id_=" + method_id_ + ", ret_code_=" + ret_code_
                + ", ret_msg_='" + ret_msg_ + "', third_code_=" + third_code_ + ", third_msg_='" + third_msg_
                + "', extra_json_='" + extra_json_ + "'" + fields() + "}";
    }

    /** The fields a subclass adds to toString. */
    protected String fields() {
        return "";
    }
}
