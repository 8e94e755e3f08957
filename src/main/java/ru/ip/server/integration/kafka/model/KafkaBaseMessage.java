/*
 * Plain Jackson bean for one record change: the no-argument constructor and the setters let
 * Jackson fill it, and unknown JSON properties are skipped. The four-argument constructor builds a
 * message to send and stores the fields map as passed, without copying it.
 */
package ru.ip.server.integration.kafka.model;

import java.sql.Timestamp;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One record change sent to or read from the Kafka service: table, record id, time of the change
 * and the record fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaBaseMessage {
    private String table;
    private Integer id;
    private Timestamp timestamp;
    private Map<String, Object> fields;

    /**
     * Jackson needs this constructor to create the object before it calls the setters.
     */
    public KafkaBaseMessage() {
    }

    public KafkaBaseMessage(String table, Integer id, Timestamp timestamp, Map<String, Object> fields) {
        this.table = table;
        this.id = id;
        this.timestamp = timestamp;
        this.fields = fields;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }
}
