-- The platform's own database: the system schema and its metadata tables.
-- Entity tables are not written here: 03-tables.sql creates them from the metadata rows
-- (ipentitytype, ipentityfield) the way DDLGenerator does.
CREATE SCHEMA IF NOT EXISTS system;

-- ids of the mapped classes (EntityType, EntityField, Workspace use @GeneratedValue)
CREATE SEQUENCE system.hibernate_sequence START 100000;

CREATE TABLE system.ipworkspace (
    workspace_id integer NOT NULL PRIMARY KEY,
    is_active integer,
    short_name character varying(255),
    displayname character varying(255),
    manager integer,
    newsfeed_id integer,
    calendar integer,
    status character varying(255),
    created_by_id integer,
    created_time timestamp without time zone,
    updated_by_id integer,
    updated_time timestamp without time zone
);

CREATE TABLE system.ipentitytype (
    entitytype_id integer NOT NULL PRIMARY KEY,
    table_name character varying(255),
    pk_field_name character varying(255),
    is_abstract integer,
    is_active integer,
    is_audit_on integer,
    sql_table_main character varying(255),
    sql_table_attr character varying(255),
    display_name character varying(255),
    short_name character varying(255),
    base_entitytype_id integer,
    fcount_integer integer,
    fcount_double integer,
    fcount_boolean integer,
    fcount_string integer,
    fcount_text integer,
    fcount_datetime integer,
    fcount_date integer,
    fcount_time integer,
    fcount_bigint integer,
    is_text_search_on integer,
    workspace_id integer,
    active_condition text,
    ds_type character varying(255),
    sql_query text,
    list_display_calculation text,
    details_display_calculation text,
    is_workflow_on integer,
    workflow_calculation_type character varying(255),
    default_workflow character varying(255),
    workflow_calculation text,
    delete_strategy character varying(255),
    id_generator character varying(255),
    inherits_parent_table integer,
    partition_field character varying(255),
    created_by_id integer,
    created_time timestamp without time zone,
    updated_by_id integer,
    updated_time timestamp without time zone
);

CREATE TABLE system.ipentityfield (
    entityfield_id integer NOT NULL PRIMARY KEY,
    entitytype_id integer,
    field_name character varying(255),
    workspace_id integer,
    field_type character varying(255),
    sql_table_name character varying(255),
    sql_field_name character varying(255),
    sql_batch integer,
    is_active integer,
    is_audit_on integer,
    is_visible integer,
    is_read_only integer,
    is_searchable integer,
    field_format_id integer,
    search_field_format_id integer,
    display_name character varying(255),
    default_group character varying(255),
    default_value text,
    is_virtual integer,
    is_required integer,
    is_indexed integer,
    unitofmeasure_id integer,
    is_array integer,
    short_name character varying(255),
    text_search_boost_factor double precision,
    is_in_list integer,
    is_word_wrap_on integer,
    link_definition text,
    calculation_definition text,
    tooltip text,
    source_type character varying(255),
    indivisible_phrase integer,
    created_by_id integer,
    created_time timestamp without time zone,
    updated_by_id integer,
    updated_time timestamp without time zone
);

-- Describes one system entity of the system workspace: its ipentitytype row and one
-- ipentityfield row per field. A field is 'name TYPE' or 'name TYPE sql_column'; the column
-- defaults to the name in snake case (entityTypeId -> entitytype_id). The system fields
-- (workspaceId, isActive, shortName, created/updated by and time) are added when not given. Each
-- field gets the field format of its data type (ids 1-9, 04-data.sql).
CREATE FUNCTION system.ip_entity(p_id integer, p_table text, p_sql_table text, p_fields text[]) RETURNS void AS $$
DECLARE
    spec text;
    parts text[];
    column_name text;
    all_fields text[] := p_fields;
    std text;
BEGIN
    FOREACH std IN ARRAY ARRAY['workspaceId INTEGER', 'isActive BOOLEAN', 'shortName STRING', 'createdById INTEGER',
                               'createdTime DATETIME', 'updatedById INTEGER', 'updatedTime DATETIME'] LOOP
        IF NOT EXISTS (SELECT 1 FROM unnest(p_fields) f WHERE lower(split_part(f, ' ', 1)) = lower(split_part(std, ' ', 1))) THEN
            all_fields := all_fields || std;
        END IF;
    END LOOP;
    INSERT INTO system.ipentitytype (entitytype_id, table_name, pk_field_name, is_abstract, is_active, is_audit_on, sql_table_main,
        display_name, short_name, workspace_id, ds_type, id_generator, is_workflow_on, is_text_search_on,
        fcount_integer, fcount_double, fcount_boolean, fcount_string, fcount_text, fcount_datetime, fcount_date, fcount_time, fcount_bigint)
    VALUES (p_id, p_table, lower(split_part(p_fields[1], ' ', 1)), 0, 1, 0, p_sql_table,
        p_table, lower(p_table), 1, 'table', 'sequence', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    FOREACH spec IN ARRAY all_fields LOOP
        parts := regexp_split_to_array(spec, ' ');
        column_name := coalesce(parts[3], replace(lower(regexp_replace(parts[1], '([a-z0-9])([A-Z])', '\1_\2', 'g')), 'entity_type_id', 'entitytype_id'));
        INSERT INTO system.ipentityfield (entityfield_id, entitytype_id, field_name, workspace_id, field_type, sql_table_name,
            sql_field_name, sql_batch, is_active, is_audit_on, is_visible, is_read_only, is_searchable, display_name,
            is_virtual, is_required, is_indexed, is_array, short_name, is_in_list, field_format_id, default_group)
        VALUES (nextval('system.hibernate_sequence'), p_id, lower(parts[1]), 1, parts[2], p_sql_table,
            column_name, 0, 1, 0, 1, 0, 1, parts[1], 0, 0, 0, 0, lower(p_table || '_' || parts[1]), 1,
            array_position(ARRAY['INTEGER', 'DOUBLE', 'BOOLEAN', 'BIGINT', 'STRING', 'TEXT', 'DATETIME', 'DATE', 'TIME'], parts[2]), 'Общая информация');
    END LOOP;
END;
$$ LANGUAGE plpgsql;
