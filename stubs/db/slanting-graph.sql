-- Stand-in for a customer's slanting graph configuration, which is not part of this program: the data model that
-- rest/custom/SlantingGraphRestServiceV2 and the class library below read (entity types 900-920 of the system
-- workspace, which take new records as the shipped types do, tables with just the columns they read, a task's
-- working period), one working period (900) with a few rows in each table, and the class library rows
-- SlantingGraphUtils and SlantingGraphQueries, whose methods return, plainly, the rows of the table their name names
-- for the given working period. start.sh loads it after src/main/resources/db when it creates the database.

-- the system columns of every entity table
CREATE TEMP TABLE sg_std (workspace_id integer DEFAULT 1, is_active integer DEFAULT 1, short_name varchar(255),
    created_by_id integer, created_time timestamp, updated_by_id integer, updated_time timestamp);

CREATE TABLE system.working_period (working_periodid integer PRIMARY KEY, displayname varchar(255), request integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.request (requestid integer PRIMARY KEY, displayname varchar(255), LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_topology (track_topologyid integer PRIMARY KEY, displayname varchar(255), request integer, km integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_situation (track_situationid integer PRIMARY KEY, displayname varchar(255), request integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_point_object (track_point_objectid integer PRIMARY KEY, displayname varchar(255), request integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_constructions (track_constructionsid integer PRIMARY KEY, displayname varchar(255), request integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_grading (track_gradingid integer PRIMARY KEY, displayname varchar(255), request integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_sep_layer (track_sep_layerid integer PRIMARY KEY, displayname varchar(255), request integer, km integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_ballast_depth (track_ballast_depthid integer PRIMARY KEY, displayname varchar(255), request integer, km integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_turnout (track_turnoutid integer PRIMARY KEY, displayname varchar(255), request integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.unusual_km (unusual_kmid integer PRIMARY KEY, request integer, km integer, pk_count integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_uploading_place (track_uploading_placeid integer PRIMARY KEY, displayname varchar(255), working_period integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.cuvett_cleaning (cuvett_cleaningid integer PRIMARY KEY, displayname varchar(255), working_period integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.track_rail_distance (track_rail_distanceid integer PRIMARY KEY, displayname varchar(255), working_period integer, km integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.sps_location (sps_locationid integer PRIMARY KEY, displayname varchar(255), working_period integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.personal_daily_requirement (personal_daily_requirementid integer PRIMARY KEY, displayname varchar(255), working_period integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.machine_daily_requirement (machine_daily_requirementid integer PRIMARY KEY, displayname varchar(255), working_period integer, machine_type varchar(255), LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.summary_requirement (summary_requirementid integer PRIMARY KEY, displayname varchar(255), working_period integer, LIKE sg_std INCLUDING DEFAULTS);
CREATE TABLE system.request_turnout_working_period (request_turnout_working_periodid integer PRIMARY KEY, displayname varchar(255), working_period integer, LIKE sg_std INCLUDING DEFAULTS);
-- the machine requirements of all working periods; entity type wp_m_req (919) is a query over it, narrowed to one
-- working period by the binding :working_periodid
CREATE VIEW system.wp_m_req AS SELECT machine_daily_requirementid AS wp_m_reqid, working_period AS working_periodid, machine_type
  FROM system.machine_daily_requirement;
CREATE TABLE system.subtask (subtaskid integer PRIMARY KEY, displayname varchar(255), task integer, LIKE sg_std INCLUDING DEFAULTS);
ALTER TABLE system.iptask ADD COLUMN working_period integer;

-- an entity type per table, its key the table name with "id"; a field per column, named as the column (the
-- system columns as the other entity types name them)
INSERT INTO system.ipentitytype (entitytype_id, table_name, pk_field_name, is_abstract, is_active, is_audit_on, sql_table_main,
    display_name, short_name, workspace_id, ds_type, id_generator, is_workflow_on, is_text_search_on,
    fcount_integer, fcount_double, fcount_boolean, fcount_string, fcount_text, fcount_datetime, fcount_date, fcount_time, fcount_bigint)
SELECT id, name, name || 'id', 0, 1, 0, name, name, name, 1, 'table', 'sequence', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  FROM (VALUES (900, 'working_period'), (901, 'request'), (902, 'track_topology'), (903, 'track_situation'),
    (904, 'track_point_object'), (905, 'track_constructions'), (906, 'track_grading'), (907, 'track_sep_layer'),
    (908, 'track_ballast_depth'), (909, 'track_turnout'), (910, 'unusual_km'), (911, 'track_uploading_place'),
    (912, 'cuvett_cleaning'), (913, 'track_rail_distance'), (914, 'sps_location'), (915, 'personal_daily_requirement'),
    (916, 'machine_daily_requirement'), (917, 'summary_requirement'), (918, 'request_turnout_working_period'),
    (919, 'wp_m_req'), (920, 'subtask')) t(id, name);
UPDATE system.ipentitytype SET ds_type = 'query', sql_query = 'SELECT * FROM system.wp_m_req WHERE working_periodid = :working_periodid'
 WHERE entitytype_id = 919;

INSERT INTO system.ipentityfield (entityfield_id, entitytype_id, field_name, workspace_id, field_type, sql_table_name,
    sql_field_name, sql_batch, is_active, is_audit_on, is_visible, is_read_only, is_searchable, display_name,
    is_virtual, is_required, is_indexed, is_array, short_name, is_in_list, field_format_id, default_group)
SELECT nextval('system.hibernate_sequence'), et.entitytype_id, f.name, 1, f.type, c.table_name, c.column_name, 0, 1, 0, 1, 0, 1,
    f.name, 0, 0, 0, 0, et.table_name || '_' || f.name, 1,
    array_position(ARRAY['INTEGER', 'DOUBLE', 'BOOLEAN', 'BIGINT', 'STRING', 'TEXT', 'DATETIME', 'DATE', 'TIME'], f.type), 'Общая информация'
  FROM system.ipentitytype et
  JOIN information_schema.columns c ON c.table_schema = 'system' AND c.table_name = et.sql_table_main
  CROSS JOIN LATERAL (SELECT CASE WHEN c.column_name IN (SELECT column_name FROM information_schema.columns WHERE table_name = 'sg_std')
                                  THEN replace(c.column_name, '_', '') ELSE c.column_name END AS name,
                             CASE WHEN c.column_name = 'is_active' THEN 'BOOLEAN' WHEN c.data_type = 'integer' THEN 'INTEGER'
                                  WHEN c.data_type = 'character varying' THEN 'STRING' ELSE 'DATETIME' END AS type) f
 WHERE et.entitytype_id BETWEEN 900 AND 920 OR (et.entitytype_id = 816 AND c.column_name = 'working_period')
 ORDER BY et.entitytype_id, c.ordinal_position;

-- the id sequence of each table type and the administrators' full access to each type, as src/main/resources/db
-- gives them to the shipped types (03-tables.sql, 04-security.sql)
DO $$
DECLARE
    et record;
BEGIN
    FOR et IN SELECT * FROM system.ipentitytype WHERE entitytype_id BETWEEN 900 AND 920 AND ds_type = 'table' LOOP
        EXECUTE format('CREATE SEQUENCE system.%I START 1000', lower(et.sql_table_main || '__seq'));
    END LOOP;
END;
$$;

INSERT INTO system.ipentityaccessmap (entity_access_map_id, entitytype_id, entity_name, entity_id, can_select, can_create,
    can_update, can_delete, can_cancel, workspace_id, is_active, created_time)
SELECT nextval('system.ipentityaccessmap__seq'), entitytype_id, 'AccessGroup', 2, 1, 1, 1, 1, 1, 1, 1, now()
  FROM system.ipentitytype WHERE entitytype_id BETWEEN 900 AND 920;

-- the example working period: track renewal on km 101-103, its request, tasks and the rows that go with them
INSERT INTO system.request (requestid, displayname) VALUES (900, 'Заявка на окно: перегон А - Б, 101-103 км');
INSERT INTO system.working_period (working_periodid, displayname, request) VALUES (900, 'Окно 01.06 08:00-16:00', 900);
INSERT INTO system.iptask (task_id, display_name, working_period, workspace_id, is_active) VALUES
    (900, 'Очистка щебня', 900, 1, 1), (901, 'Укладка путевой решётки', 900, 1, 1);
INSERT INTO system.subtask (subtaskid, displayname, task) VALUES
    (900, 'Зарядка машины', 900), (901, 'Очистка 101 км', 900), (902, 'Укладка 102 км', 901);
INSERT INTO system.track_topology (track_topologyid, displayname, request, km) VALUES (900, 'Путь 1', 900, 102), (901, 'Путь 1', 900, 101);
INSERT INTO system.track_situation (track_situationid, displayname, request) VALUES (900, 'Кривая R=800', 900);
INSERT INTO system.track_point_object (track_point_objectid, displayname, request) VALUES (900, 'Переезд 101 км ПК 5', 900);
INSERT INTO system.track_constructions (track_constructionsid, displayname, request) VALUES (900, 'Рельсы Р65, шпалы ж/б', 900);
INSERT INTO system.track_grading (track_gradingid, displayname, request) VALUES (900, 'Уклон 4‰', 900);
INSERT INTO system.track_sep_layer (track_sep_layerid, displayname, request, km) VALUES (900, 'Геотекстиль', 900, 103), (901, 'Пеноплекс', 900, 101);
INSERT INTO system.track_ballast_depth (track_ballast_depthid, displayname, request, km) VALUES (900, '40 см', 900, 102), (901, '35 см', 900, 101);
INSERT INTO system.track_turnout (track_turnoutid, displayname, request) VALUES (900, 'Стрелка № 3', 900);
INSERT INTO system.unusual_km (unusual_kmid, request, km, pk_count) VALUES (900, 900, 102, 11);
INSERT INTO system.track_uploading_place (track_uploading_placeid, displayname, working_period) VALUES (900, 'Станция Б, путь 5', 900);
INSERT INTO system.cuvett_cleaning (cuvett_cleaningid, displayname, working_period) VALUES (900, 'Кювет справа, 101 км', 900);
INSERT INTO system.track_rail_distance (track_rail_distanceid, displayname, working_period, km) VALUES (900, '1520 мм', 900, 103), (901, '1524 мм', 900, 101);
INSERT INTO system.sps_location (sps_locationid, displayname, working_period) VALUES (900, 'ССПС на 101 км ПК 1', 900), (901, 'ССПС на станции Б', 900);
INSERT INTO system.personal_daily_requirement (personal_daily_requirementid, displayname, working_period) VALUES (900, 'Монтёры пути: 24', 900);
INSERT INTO system.machine_daily_requirement (machine_daily_requirementid, displayname, working_period, machine_type) VALUES
    (900, 'Щебнеочистительная машина: 1', 900, 'Щебнеочистительная машина'), (901, 'Хоппер-дозаторы: 1', 900, 'Хоппер-дозаторы'),
    (902, 'Путеукладчик: 1', 900, 'Путеукладчик');
INSERT INTO system.summary_requirement (summary_requirementid, displayname, working_period) VALUES (900, 'Людей: 24, машин: 3', 900);
INSERT INTO system.request_turnout_working_period (request_turnout_working_periodid, displayname, working_period) VALUES (900, 'Стрелка № 3', 900);

INSERT INTO system.ipclasslibrary (class_library_id, display_name, workspace_id, is_active, short_name, definition) VALUES
(900, 'SlantingGraphUtils', 1, 1, 'slantinggraphutils', $$
    public static List<EntityDTO> getTasksData(Integer workingPeriodId) {
        return rows("task", "working_period", workingPeriodId, "taskid");
    }

    public static List<EntityDTO> getSPSLocationByWP(Integer workingPeriodId) {
        return rows("sps_location", "working_period", workingPeriodId, "sps_locationid");
    }

    public static List<EntityDTO> getWPTrackTopologyData(Integer workingPeriodId) {
        return rows("track_topology", "request", requestOf(workingPeriodId), "track_topologyid");
    }

    public static List<EntityDTO> getWPTrackSepLayerData(Integer workingPeriodId) {
        return rows("track_sep_layer", "request", requestOf(workingPeriodId), "track_sep_layerid");
    }

    public static List<EntityDTO> getWPTrackUploadingPlace(Integer workingPeriodId) {
        return rows("track_uploading_place", "working_period", workingPeriodId, "track_uploading_placeid");
    }

    public static List<EntityDTO> getWPCuvettCleaningData(Integer workingPeriodId) {
        return rows("cuvett_cleaning", "working_period", workingPeriodId, "cuvett_cleaningid");
    }

    public static List<EntityDTO> getWPTrackSepLayerByKm(Integer workingPeriodId) {
        return rows("track_sep_layer", "request", requestOf(workingPeriodId), "km");
    }

    public static List<EntityDTO> getWPTrackBallastByKm(Integer workingPeriodId) {
        return rows("track_ballast_depth", "request", requestOf(workingPeriodId), "km");
    }

    public static List<EntityDTO> getWPTrackRailDistanceByKm(Integer workingPeriodId) {
        return rows("track_rail_distance", "working_period", workingPeriodId, "km");
    }

    private static Integer requestOf(Integer workingPeriodId) {
        return QueryUtils.getRecordById("working_period", workingPeriodId).getAsInteger("request");
    }

    private static List<EntityDTO> rows(String tableName, String fieldName, Integer id, String orderBy) {
        return QueryUtils.select().from(tableName).where(fieldName + "=:id").bind("id", id).orderBy(orderBy).getRecordList();
    }
$$),
(901, 'SlantingGraphQueries', 1, 1, 'slantinggraphqueries', $$
    public static String getPersonalDailyRequirementQuery() {
        return "select * from system.personal_daily_requirement where working_period = :reqid order by 1";
    }

    public static String getMachineDailyRequirementQuery() {
        return "select * from system.machine_daily_requirement where working_period = :reqid order by 1";
    }

    public static String getSummaryRequirementQuery() {
        return "select * from system.summary_requirement where working_period = :reqid order by 1";
    }

    public static String getRequestTurnoutWorkingPeriodQuery() {
        return "select * from system.request_turnout_working_period where working_period = :recid order by 1";
    }
$$);
