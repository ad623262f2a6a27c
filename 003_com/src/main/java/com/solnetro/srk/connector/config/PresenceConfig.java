package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * There is no setter, so the flag stays false unless the loader writes the field directly.
 */
@Getter
public class PresenceConfig {
    @JsonIgnore
    @JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
    @JsonProperty
    private boolean sendAutomaticNotifyForPublishInfoChange = false;

    @Override
    public String toString() {
        return "PresenceConfig {sendAutomaticNotifyForPublishInfoChange=" + sendAutomaticNotifyForPublishInfoChange + "}";
    }
}
