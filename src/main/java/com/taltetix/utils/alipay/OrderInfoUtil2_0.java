/*
 * Builds the Alipay app-pay parameter map and turns it into two strings: the URL-encoded parameter
 * list, and the sign=… part computed over the same pairs unencoded. Both strings come from join,
 * which sorts the keys, so the signed text and the sent text list the pairs in the same order.
 */
package com.taltetix.utils.alipay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the Alipay order string (app pay, v1.0) and signs it with the JDK's RSA.
 */
public class OrderInfoUtil2_0 {

    public static Map<String, String> buildOrderParamMap(String appId, String bizContent, boolean rsa2) {
        // The HashMap's order does not matter, because join sorts the keys before any output.
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("biz_content", bizContent);
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", rsa2 ? "RSA2" : "RSA");
        // Uses the device's local time. A new formatter is made on each call, so no
        // SimpleDateFormat is shared.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("version", "1.0");
        return params;
    }

    // key=value pairs in key order, values URL-encoded, joined by &
    public static String buildOrderParam(Map<String, String> map) {
        return join(map, true);
    }

    // "sign=" and the URL-encoded signature of the raw pairs; nothing is signed without a key (rsa2 false)
    public static String getSign(Map<String, String> map, String key, boolean rsa2) {
        if (!rsa2) {
            return "sign=";
        }
        try {
            // With rsa2 true the text is signed with SHA256withRSA over the UTF-8 bytes of the
            // sorted, unencoded pairs. The key is Base64 text of a PKCS#8 RSA private key and is
            // decoded before KeyFactory parses it.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            signature.update(join(map, false).getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 on one line, and URL-encoding turns its + / = into %2B %2F
            // %3D so the value survives the query string.
            return "sign=" + URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            // Any failure (bad Base64, a key that is not PKCS#8 RSA, a missing algorithm) yields
            // the bare "sign=" instead of an exception.
            return "sign=";
        }
    }

    /**
     * For example, {b="x y", a="1"} gives "a=1&b=x+y" when encoded, since URLEncoder writes spaces
     * as +, and "a=1&b=x y" when not.
     */
    private static String join(Map<String, String> map, boolean encode) {
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values must be non-null: URLEncoder.encode throws NullPointerException on null, and
            // only UnsupportedEncodingException is caught below.
            String v = map.get(k);
            try {
                sb.append(k).append('=').append(encode ? URLEncoder.encode(v, "UTF-8") : v);
            } catch (java.io.UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this raw-value fallback is not reached in
                // practice.
                sb.append(k).append('=').append(v);
            }
        }
        return sb.toString();
    }
}
