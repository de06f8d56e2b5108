/*
 * One tracking event serialized as event_id, event_name and event_params; toJson copies the
 * current parameter map into a new JSONObject on each call.
 */
package com.zenvovel.asdk.trackersdk.framework.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个打点事件
 */
public class EventData {
    private final String eventId;
    private final String eventName;
    private Map<String, Object> eventParams = new HashMap<>();

    public EventData(String eventId, String eventName) {
        this.eventId = eventId;
        this.eventName = eventName;
    }

    public void setEventParams(Map<String, Object> eventParams) {
        // null resets to an empty map; any other map is kept, not copied, so later changes to it
        // show up in the next toJson.
        this.eventParams = eventParams == null ? new HashMap<>() : eventParams;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null ID or name leaves that key out, since JSONObject.put with a null value removes
        // the key.
        json.put("event_id", eventId);
        json.put("event_name", eventName);
        json.put("event_params", new JSONObject(eventParams));
        return json;
    }
}
