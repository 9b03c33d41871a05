package com.syrotro.gcloud.msdk.api;

import com.syrotro.gcloud.msdk.tools.IT;

/**
 * Result of one plug-in call: the method it answers, the framework's code and message, and the
 * code and message of the third party (system, network) when there is one.
 */
public class MSDKRet
{
    public int methodNameID;
    public int retCode;
    public String retMsg;
    public int thirdCode;
    public String thirdMsg;

    public MSDKRet(int methodNameID, int retCode)
    {
        this(methodNameID, retCode, -1);
    }

    public MSDKRet(int methodNameID, int retCode, int thirdCode)
    {
        this(methodNameID, retCode, thirdCode, "");
    }

    public MSDKRet(int methodNameID, int retCode, int thirdCode, String thirdMsg)
    {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
        this.retMsg = IT.getRetMsg(retCode);
        this.thirdCode = thirdCode;
        this.thirdMsg = thirdMsg;
    }

    @Override
    public String toString()
    {
        return "{methodNameID=" + methodNameID + ", retCode=" + retCode + ", retMsg=" + retMsg
                + ", thirdCode=" + thirdCode + ", thirdMsg=" + thirdMsg + "}";
    }
}
