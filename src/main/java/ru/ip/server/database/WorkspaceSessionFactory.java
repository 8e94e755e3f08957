package ru.ip.server.database;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

import ru.ip.server.SystemProperties;
import ru.ip.server.common.DataTypeMap;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.IDGeneratorType;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.database.table.single.EntityTypeDAOImpl;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

/**
 * The Hibernate session factory of one workspace schema: the mapped system classes plus one
 * dynamic-map entity per active table entity type and batch ("tablename" + batch, as
 * EntityDescription.getMapping names it), built from the metadata rows. Reconfiguration can be switched off while a
 * batch of metadata changes is made, so that the factory is rebuilt once at the end.
 */
public class WorkspaceSessionFactory {

    private static final Log log = Log.getLogger(WorkspaceSessionFactory.class);

    private final Integer workspaceId;
    private final String schemaName;
    private final String dbUserName;
    private volatile SessionFactory sessionFactory;
    private final boolean withEntityMappings;
    private volatile boolean reconfigurationEnabled = true;

    private static final String HBM_HEADER = "<?xml version=\"1.0\"?>\n<!DOCTYPE hibernate-mapping PUBLIC "
            + "\"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">\n";

    /**
     * Connects as dbUserName with the password of system.properties (workspaces have their own
     * database user, see Workspace.getDBUserName).
     */
    public WorkspaceSessionFactory(Integer workspaceId, String schemaName, String dbUserName) {
        this(workspaceId, schemaName, dbUserName, true);
    }

    /**
     * Without entity mappings the factory maps only the system classes; HibernateUtil reads the
     * metadata through it.
     */
    WorkspaceSessionFactory(Integer workspaceId, String schemaName, String dbUserName, boolean withEntityMappings) {
        this.workspaceId = workspaceId;
        this.schemaName = schemaName;
        this.dbUserName = dbUserName;
        this.withEntityMappings = withEntityMappings;
        this.sessionFactory = buildSessionFactory();
    }

    private SessionFactory buildSessionFactory() {
        Properties settings = new Properties();
        settings.put(AvailableSettings.DRIVER, "org.postgresql.Driver");
        settings.put(AvailableSettings.URL, SystemProperties.getDbConnectionURL());
        settings.put(AvailableSettings.USER, dbUserName);
        settings.put(AvailableSettings.PASS, SystemProperties.getDbPassword());
        settings.put(AvailableSettings.DIALECT, "org.hibernate.dialect.PostgreSQL95Dialect");
        settings.put(AvailableSettings.DEFAULT_SCHEMA, schemaName);
        // the driver's search_path, for native SQL that names no schema
        settings.put("hibernate.connection.currentSchema", schemaName);
        settings.put(AvailableSettings.POOL_SIZE, "20");
        settings.put("javax.persistence.query.timeout", String.valueOf(SystemProperties.getInstance().getDbQueryTimeout() * 1000L));
        settings.put(AvailableSettings.CURRENT_SESSION_CONTEXT_CLASS, "thread");
        // ScrollQuery flushes its read session, which has no transaction, every 20 rows
        settings.put(AvailableSettings.ALLOW_UPDATE_OUTSIDE_TRANSACTION, "true");
        log.info("Starting session factory of workspace " + workspaceId + " (schema " + schemaName + ")");
        Configuration configuration = new Configuration()
                .addProperties(settings)
                .addAnnotatedClass(EntityType.class)
                .addAnnotatedClass(EntityField.class)
                .addAnnotatedClass(Workspace.class);
        for (EntityType entityType : !withEntityMappings ? List.<EntityType>of() : new EntityTypeDAOImpl().getRecordsByQuery("EntityType", "isActive = 1")) {
            // The DAO takes no bound values, so the workspace is matched here.
            String mapping = workspaceId.equals(entityType.getWorkspaceId()) ? createMapping(entityType) : null;
            if (mapping != null) {
                configuration.addInputStream(new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8)));
            }
        }
        return configuration.buildSessionFactory();
    }

    /**
     * hbm.xml of a table entity type: batch 0 keyed by the PK field (from the table's sequence
     * unless ids are assigned), the other batches keyed by PK field and batch. Null for other types.
     */
    static String createMapping(EntityType entityType) {
        if (SourceType.fromString(entityType.getDsType()) != SourceType.TABLE || Boolean.TRUE.equals(entityType.getIsAbstract())
                || entityType.getPkFieldName() == null) {
            return null;
        }
        EntityField keyField = entityType.getFieldList().stream()
                .filter(f -> f.getFieldName().equals(entityType.getPkFieldName())).findFirst().orElse(null);
        if (keyField == null) {
            return null;
        }
        Map<Integer, List<EntityField>> fieldByBatch = new TreeMap<>(entityType.getFieldList().stream()
                .filter(f -> f.isActive() && EntityDescription.isPhysicalField(f) && f != keyField)
                .collect(Collectors.groupingBy(EntityField::getSqlBatch)));
        fieldByBatch.putIfAbsent(0, List.of());
        String tableName = CommonUtils.toSystemCase(entityType.getTableName());
        StringBuilder sb = new StringBuilder(HBM_HEADER).append("<hibernate-mapping>\n");
        for (Map.Entry<Integer, List<EntityField>> batch : fieldByBatch.entrySet()) {
            String keyProperty = property("key-property", keyField.getFieldName(), keyField.getSqlFieldName(), "integer");
            sb.append("<class entity-name=\"").append(tableName).append(batch.getKey()).append("\" table=\"")
                    .append(batch.getKey() == 0 ? entityType.getSqlTableMain() : entityType.getSqlTableAttr()).append("\">\n");
            if (batch.getKey() == 0) {
                boolean assigned = IDGeneratorType.fromString(entityType.getIdGenerator()) == IDGeneratorType.ASSIGNED;
                sb.append("<id name=\"").append(attr(keyField.getFieldName())).append("\" column=\"").append(attr(keyField.getSqlFieldName()))
                        .append("\" type=\"integer\"><generator class=\"").append(assigned ? "assigned" : "sequence").append("\">")
                        .append(assigned ? "" : "<param name=\"sequence_name\">" + attr(EntityDescription.getSequenceName(entityType.getSqlTableMain())) + "</param>")
                        .append("</generator></id>\n");
            } else {
                sb.append("<composite-id>").append(keyProperty).append(property("key-property", "batch", "batch", "integer")).append("</composite-id>\n");
                if (entityType.getPartitionField() != null) {
                    sb.append(property("property", "partition_value", "partition_value", "string"));
                }
            }
            for (EntityField field : batch.getValue()) {
                sb.append(property("property", field.getFieldName(), field.getSqlFieldName(), DataTypeMap.getHibernateType(field.getSystemDataType())));
            }
            sb.append("</class>\n");
        }
        return sb.append("</hibernate-mapping>").toString();
    }

    private static String property(String element, String name, String column, String type) {
        return "<" + element + " name=\"" + attr(name) + "\" column=\"" + attr(column) + "\" type=\"" + attr(type) + "\"/>\n";
    }

    private static String attr(String value) {
        return StringEscapeUtils.escapeXml10(value);
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    /**
     * Rebuilds the factory so that it sees changed metadata; does nothing while reconfiguration is
     * disabled.
     */
    public synchronized void configureSessionFactory() {
        if (!reconfigurationEnabled) {
            log.info("Reconfiguration of workspace " + workspaceId + " is disabled");
            return;
        }
        SessionFactory old = sessionFactory;
        sessionFactory = buildSessionFactory();
        if (old != null) {
            old.close();
        }
    }

    public void enableReconfiguration() {
        reconfigurationEnabled = true;
    }

    public void disableReconfiguration() {
        reconfigurationEnabled = false;
    }

    public boolean isOpen() {
        return sessionFactory != null && sessionFactory.isOpen();
    }

    public synchronized void close() {
        if (isOpen()) {
            sessionFactory.close();
        }
    }
}
