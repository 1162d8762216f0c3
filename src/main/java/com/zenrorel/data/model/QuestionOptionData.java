/*
 * Holds one answer choice of a question, filled by fromJson from an object's id and text.
 */
package com.zenrorel.data.model;

import org.json.JSONObject;

public class QuestionOptionData {
    long id;
    String text;

    // getters
    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Missing keys give id -1 and empty text.
     */
    public void fromJson(JSONObject jsonData) {
        this.id = jsonData.optLong("id", -1);
        this.text = jsonData.optString("text", "");
    }
}
