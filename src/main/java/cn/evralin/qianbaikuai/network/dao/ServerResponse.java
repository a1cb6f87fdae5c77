package cn.evralin.qianbaikuai.network.dao;

import org.json.JSONObject;

/**
 * The reply envelope {status, error, msg, data}. status 1 is success. data is the object under
 * "data", or null when it is missing or an array (array data is read from the raw reply).
 */
public class ServerResponse {
    public boolean isSuccess;
    public JSONObject data;
    public String error;
    public String msg;
    public int status;

    public ServerResponse(JSONObject oriData) {
        if (oriData == null) {
            return;
        }
        status = oriData.optInt("status");
        isSuccess = status == 1;
        error = optNullableString(oriData, "error");
        msg = optNullableString(oriData, "msg");
        data = oriData.optJSONObject("data");
    }

    /**
     * Absent or JSON null keys give null, so callers can test error != null.
     */
    private static String optNullableString(JSONObject object, String key) {
        if (!object.has(key) || object.isNull(key)) {
            return null;
        }
        return object.optString(key);
    }

    @Override
    public String toString() {
        return "ServerResponse{" +
                "isSuccess=" + isSuccess +
                ", status=" + status +
                ", error='" + error + '\'' +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
