-- The system view of the Kafka send queue that KafkaUtils.sendData reads, by field names.
CREATE VIEW system.v_dataforkafka AS SELECT data_for_kafka_id AS dataforkafkaid, workspace_id AS workspaceid,
    record_table AS recordtable, record_id AS recordid, is_active AS isactive FROM system.dataforkafka_b0;
