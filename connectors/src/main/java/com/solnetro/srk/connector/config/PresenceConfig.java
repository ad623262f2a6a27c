package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * There is no setter; the loader writes the field directly, and the flag stays false when the
 * file leaves it out.
 */
@Getter
public class PresenceConfig {
    @JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
    @JsonProperty
    private boolean sendAutomaticNotifyForPublishInfoChange = false;

    @Override
    public String toString() {
        return "PresenceConfig {sendAutomaticNotifyForPublishInfoChange=" + sendAutomaticNotifyForPublishInfoChange + "}";
    }
}
