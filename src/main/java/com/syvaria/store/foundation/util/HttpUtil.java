/*
 * Builds an array of two Apache HTTP headers: jj_mid carries SystemUtil.getDeviceSign and jj_aid
 * carries SystemUtil.getGeneralAppId, both read from the given context on every call.
 */
package com.syvaria.store.foundation.util;

import android.content.Context;

import com.syvaria.library.tools.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HttpUtil {
    /**
     * ExtraHeader with jj_mid & jj_aid
     * @return ExtraHeader
     */
    public static Header[] getExtraHeader(Context context) {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("jj_mid", SystemUtil.getDeviceSign(context)));
        headers.add(new BasicHeader("jj_aid", SystemUtil.getGeneralAppId(context)));

        // The list is copied into an array sized to fit, so callers always get exactly two
        // entries, jj_mid first.
        Header[] arr = new Header[headers.size()];
        headers.toArray(arr);
        return arr;
    }
}
