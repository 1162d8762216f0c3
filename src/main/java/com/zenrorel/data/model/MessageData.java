/*
 * Holds one message as its text and a long date, set either by the constructor or from a JSON
 * object by fromJson.
 */
package com.zenrorel.data.model;

import org.json.JSONObject;

public class MessageData {

    public long date;
    public String text;

    public MessageData() {
    }

    public MessageData(String text, long date) {
        this.text = text;
        this.date = date;
    }

    /**
     * Reads keys d and txt with opt calls, so a missing key sets date to 0 and text to an empty
     * string instead of throwing.
     */
    public void fromJson(JSONObject json) {
        this.date = json.optLong("d");
        this.text = json.optString("txt");
    }

    @Override
    public String toString() {
        return "MessageData{" +
                "date=" + date +
                ", text='" + text + '\'' +
                '}';
    }
}
