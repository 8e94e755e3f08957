-- What the REST resources of comments, favourites and ML metadata read beside the entities of 02-metadata.sql.
-- The entity type that lists the tag fields of an entity for the ML search (MLEntityRestController,
-- TextSearchUtils); tags is an integer array (values in ipintegerarray).
SELECT system.ip_entity(490, 'sys_entitymlsearch', 'sys_entitymlsearch', ARRAY['entityMlSearchId INTEGER', 'entityTypeId INTEGER entitytypeid']);

-- Fields added to entities that 02-metadata.sql declares (those it already has are skipped), as 02-views.sql
-- does: the comment text and its reply link (CommentUtils, CommentDTO), what DisplayUserSettings writes and
-- the favourites list reads, the tags above, and the comment list of a user (virtual, field format 481 of
-- 04-rest.sql, searched by the ML tools). A field is (entity type id, name, data type, is array, is virtual).
INSERT INTO system.ipentityfield (entityfield_id, entitytype_id, field_name, workspace_id, field_type, sql_table_name,
    sql_field_name, sql_batch, is_active, is_audit_on, is_visible, is_read_only, is_searchable, display_name,
    is_virtual, is_required, is_indexed, is_array, short_name, is_in_list, field_format_id, text_search_boost_factor)
SELECT nextval('system.hibernate_sequence'), f.et, lower(f.name), 1, f.type, et.sql_table_main,
    lower(regexp_replace(f.name, '([a-z0-9])([A-Z])', '\1_\2', 'g')), 0, 1, 0, 1, 0, 1, f.name, f.virt, 0, 0, f.arr,
    lower(et.table_name || '_' || f.name), 1,
    CASE WHEN f.virt = 1 THEN 481
         ELSE array_position(ARRAY['INTEGER', 'DOUBLE', 'BOOLEAN', 'BIGINT', 'STRING', 'TEXT', 'DATETIME', 'DATE', 'TIME'], f.type) END,
    CASE WHEN f.virt = 1 THEN 1 END
FROM (VALUES
    (309, 'comment', 'TEXT', 0, 0), (309, 'parentCommentId', 'INTEGER', 0, 0), (309, 'subject', 'STRING', 0, 0),
    (309, 'type', 'STRING', 0, 0), (309, 'subType', 'STRING', 0, 0),
    (107, 'userId', 'INTEGER', 0, 0), (107, 'isFavorites', 'BOOLEAN', 0, 0), (107, 'displayName', 'STRING', 0, 0),
    (107, 'groupByField', 'STRING', 0, 0), (107, 'orderByField', 'STRING', 0, 0), (107, 'searchFieldValues', 'TEXT', 0, 0),
    (107, 'filterQuery', 'TEXT', 0, 0), (107, 'baseFormDefinition', 'TEXT', 0, 0), (107, 'pinned_column_definition', 'TEXT', 0, 0),
    (490, 'tags', 'INTEGER', 1, 0),
    (3, 'comments', 'TEXT', 0, 1)
) AS f(et, name, type, arr, virt)
JOIN system.ipentitytype et ON et.entitytype_id = f.et
WHERE NOT EXISTS (SELECT 1 FROM system.ipentityfield ef WHERE ef.entitytype_id = f.et AND ef.field_name = lower(f.name));

-- The display of a favourite is a lookup to Display (field format 482), so the favourites list joins its table
-- and view name through it.
UPDATE system.ipentityfield SET field_format_id = 482 WHERE entitytype_id = 107 AND field_name = 'displayid';
