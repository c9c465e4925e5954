/*
 * Decodes the fields SyncRequest posts and builds the matching two-field reply, joined by the same
 * separator character.
 */
package gov.valnotro.gpin.sp.sync;

public class SyncResponse {
    public static String[] decodeRequestSyncUserInfo(String request) throws Exception {
        return new String(Base64.decodeString(request), "utf-8").split((char)22+"");
    }

    public static String makeResponseSyncResponse(String vidn, String result) {
        final char sep = (char)22;
        return vidn + sep + result;
    }
}
