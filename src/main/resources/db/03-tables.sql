-- Creates the table and the id sequence of every table entity type of the system workspace from
-- its metadata rows, as DDLGenerator.createMainTable does (column types of
-- DDLGenerator.getSqlDataTypeFromSystemDataType, key column NOT NULL, sequence <table>__seq).
-- Tables that already exist (the metadata tables) only get their sequence.
DO $$
DECLARE
    et record;
    columns text;
BEGIN
    FOR et IN SELECT * FROM system.ipentitytype WHERE workspace_id = 1 AND ds_type = 'table' AND is_abstract = 0 ORDER BY entitytype_id LOOP
        IF to_regclass('system.' || et.sql_table_main) IS NULL THEN
            SELECT string_agg(ef.sql_field_name || ' ' || CASE upper(ef.field_type)
                        WHEN 'STRING' THEN 'character varying(255)'
                        WHEN 'BOOLEAN' THEN 'integer'
                        WHEN 'DATETIME' THEN 'timestamp without time zone'
                        WHEN 'DATE' THEN 'timestamp without time zone'
                        WHEN 'TIME' THEN 'time without time zone'
                        WHEN 'DOUBLE' THEN 'double precision'
                        ELSE lower(ef.field_type) END
                        || CASE WHEN ef.field_name = et.pk_field_name THEN ' NOT NULL' ELSE '' END, ', ' ORDER BY ef.entityfield_id)
              INTO columns
              FROM system.ipentityfield ef
             WHERE ef.entitytype_id = et.entitytype_id AND ef.is_virtual = 0 AND ef.is_array = 0 AND ef.sql_batch = 0;
            EXECUTE format('CREATE TABLE system.%I (%s, CONSTRAINT %I PRIMARY KEY (%I))', et.sql_table_main, columns,
                et.sql_table_main || '_pkey',
                (SELECT sql_field_name FROM system.ipentityfield WHERE entitytype_id = et.entitytype_id AND field_name = et.pk_field_name));
        END IF;
        EXECUTE format('CREATE SEQUENCE IF NOT EXISTS system.%I START 1000', lower(et.sql_table_main || '__seq'));
    END LOOP;
END;
$$;

DROP FUNCTION system.ip_entity(integer, text, text, text[]);

