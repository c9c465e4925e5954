/*
 * Posts one attribute change as vidn, name and value joined by a separator and Base64-encoded,
 * then parses the reply.
 */
package gov.valnotro.gpin.sp.sync;

import gov.valnotro.gpin.sp.proxy.Util;

public class SyncRequest {
    public static String requestSyncUserInfo(String url, String vidn, String attributeName, String newValue, String cert) throws Exception {
        final char sep = (char)22;
        String d = vidn + sep + attributeName + sep + newValue;

        String postData = Base64.encodeBytes(d.getBytes("utf-8"), false);

        String ret = Util.sendPost(url, "GPinSync=" + Util.urlEncode(postData));

        ret = Util.trimAll(ret);

        String[] rets = ret.split(sep+"");

        // Anything but two fields echoing vidn gives "fail".
        if (rets.length != 2 || !rets[0].equals(vidn)) return "fail";

        return rets[1];
    }
}
