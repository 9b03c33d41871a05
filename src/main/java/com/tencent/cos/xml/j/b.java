/*
 * URL-encodes a slash-separated path one segment at a time. It keeps each '/' literal and writes
 * spaces as %20 instead of the '+' that URLEncoder would produce. Empty, leading, doubled and
 * trailing slashes and spaces are all kept.
 */
package com.tencent.cos.xml.j;

import android.text.TextUtils;

import com.tencent.cos.xml.exception.CosXmlClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class b {


    public static String a(String putPath) throws CosXmlClientException {
        if(TextUtils.isEmpty(putPath)) return putPath;
        StringBuilder encodePath = new StringBuilder();

        try{

            // The -1 limit keeps empty strings, so "/a b/" splits into "", "a b" and "" and comes
            // back as "/a%20b/", and "a//b" keeps its double slash.
            String[] dirs = putPath.split("/", -1);
            int dirsLength = dirs.length;
            for(int i = 0; i< dirsLength; i++){
                if(i == 0 && "".equals(dirs[i])){
                    encodePath.append('/');
                }else{
                    // A final empty element comes from a trailing slash that the previous element
                    // already wrote, so nothing more is added; "/" alone gives "/".
                    if( dirsLength > 1 && i == dirsLength - 1 && "".equals(dirs[i])) break;
                    if(!"".equals(dirs[i])) {
                        // Encoding each space-separated piece on its own avoids '+'; "a  b" splits
                        // into "a", "" and "b" and is rebuilt as "a%20%20b", and " a" gives
                        // "%20a".
                        String[] files = dirs[i].split(" ", -1);
                        int filesLength = files.length;
                        for(int j=0; j<filesLength; j++){
                            if(j == 0 && "".equals(files[j])){
                                encodePath.append("%20");
                            }else{
                                // A final empty piece means a trailing space, whose %20 the
                                // previous piece already wrote, so "a " gives "a%20".
                                if(filesLength > 1 && j == filesLength - 1 && "".equals(files[j])) break;
                                encodePath.append(URLEncoder.encode(files[j], "utf-8"));
                                if(j != filesLength - 1){
                                    encodePath.append("%20");
                                }
                            }
                        }
                    }
                    if(i != dirsLength - 1){
                        encodePath.append("/");
                    }
                }
            }

        }catch (UnsupportedEncodingException e){
            throw new CosXmlClientException(com.tencent.cos.xml.e.a.INTERNAL_ERROR.a(), e);
        }
        return encodePath.toString();
    }

}
