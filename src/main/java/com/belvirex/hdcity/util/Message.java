package com.belvirex.hdcity.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器推送给用户的一条消息
 */
public class Message {
    private String title;
    private String content;
    private long time;
    private String type;
    private Long objectId;

    public static Message fromJson(JSONObject json) {
        Message msg = new Message();
        msg.title = json.optString("title", "");
        msg.content = json.optString("content", "");
        msg.time = json.optLong("time", System.currentTimeMillis());
        msg.type = json.isNull("type") ? null : json.optString("type");
        msg.objectId = json.isNull("objectId") ? null : json.optLong("objectId");
        return msg;
    }

    public String toJson() {
        try {
            return new JSONObject()
                    .put("title", title)
                    .put("content", content)
                    .put("time", time)
                    .put("type", type == null ? JSONObject.NULL : type)
                    .put("objectId", objectId == null ? JSONObject.NULL : objectId)
                    .toString();
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public Long getObjectId() {
        return objectId;
    }
}
