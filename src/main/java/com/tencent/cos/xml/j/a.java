/*
 * Base64-encodes the UTF-8 bytes of a string without line breaks, returning null or empty input
 * unchanged and rethrowing an encoding failure as CosXmlClientException.
 */
package com.tencent.cos.xml.j;

import android.text.TextUtils;
import android.util.Base64;

import com.tencent.cos.xml.exception.CosXmlClientException;

import java.io.UnsupportedEncodingException;

public class a {

    public static String a(String toEnc)
            throws CosXmlClientException {
        if(TextUtils.isEmpty(toEnc)) return toEnc;
        try{
            return Base64.encodeToString(toEnc.getBytes("utf-8"), Base64.NO_WRAP);
        }catch (UnsupportedEncodingException e){
            throw new CosXmlClientException(com.tencent.cos.xml.e.a.INTERNAL_ERROR.a(), e);
        }
    }

}
