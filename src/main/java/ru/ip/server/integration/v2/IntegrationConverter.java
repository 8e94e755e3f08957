/*
 * Turns one integration element into an EntityDTO by running the pipeline that an
 * IntegrationEntityMapping defines. Both public entry points go through data2EntityDTO. First an
 * optional user script runs before mapping, then field mappers fill the record in field order and
 * required fields are checked. For table-backed mappings a second script runs, an existing row is
 * found by query or by example, the two are merged, and a final script runs before save. Abstract
 * mappings skip the lookup and the merge, so they have no old record. Each script is run by
 * JavaInterpreter with the record, the element and the parent record as variables.
 */
package ru.ip.server.integration.v2;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.ServerDTO;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.reconciliation.MergeEngine;
import ru.ip.server.integration.reconciliation.MergeType;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.converter.FieldMapperFactory;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;
import ru.ip.server.integration.v2.reconciliation.IntegrationReconciliationType;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class IntegrationConverter {

    private static final Log log = Log.getLogger(IntegrationConverter.class);

    private IntegrationConverter() {
    }

    /**
     * Преобразование элемента в запись EntityDTO с сопоставлением полей согласно правилу преобразования сущности, сверкой, слиянием записей и обработкой пользовательским кодом
     *
     * @param element                 Элемент обработки
     * @param parentRecord            Родительская запись
     * @param integrationEntityMapping Правило преобразования сущности
     * @param integrationContext      Контекст выполнения
     * @return Новая EntityDTO
     */
    public static EntityDTO toEntityDTO(
            Element element,
            EntityDTO parentRecord,
            IntegrationEntityMapping integrationEntityMapping,
            IntegrationEntityMappingContext integrationContext) {
        // Drops the old-record half of the pair, so callers get only the record to save.
        return data2EntityDTO(element, parentRecord, integrationEntityMapping, integrationContext).getKey();
    }

    /**
     * Преобразование элемента в запись EntityDTO с сопоставлением полей согласно правилу преобразования сущности, сверкой, слиянием записей и обработкой пользовательским кодом
     *
     * @param element                 Элемент обработки
     * @param parentRecord            Родительская запись
     * @param integrationEntityMapping Правило преобразования сущности
     * @param integrationContext      Контекст выполнения
     * @return Pair c новой EntityDTO и старой в базе EntityDTO
     */
    public static Pair<EntityDTO, Optional<EntityDTO>> toEntityDTOWithOldRecord(
            Element element,
            EntityDTO parentRecord,
            IntegrationEntityMapping integrationEntityMapping,
            IntegrationEntityMappingContext integrationContext) {
        // The Optional is empty for abstract mappings and whenever reconciliation found no
        // existing row.
        return data2EntityDTO(element, parentRecord, integrationEntityMapping, integrationContext);
    }

    private static Pair<EntityDTO, Optional<EntityDTO>> data2EntityDTO(
            Element element,
            EntityDTO parentRecord,
            IntegrationEntityMapping integrationEntityMapping,
            IntegrationEntityMappingContext integrationContext) {
        // A table-backed mapping must name a table, because both the new record and the
        // reconciliation queries use it; a mapping flagged abstract may have none.
        if (Boolean.TRUE.equals(!integrationEntityMapping.getAbstract()) && integrationEntityMapping.getTableName() == null) {
            throw new ServerException("Имя таблицы не может быть пустым в справочнике " + integrationEntityMapping.getShortName());
        }

        //В зависимости от типа сущности создаем нужную запись
        if (Boolean.TRUE.equals(integrationEntityMapping.getAbstract())) {
            // An abstract record is built without a table name and is never looked up or merged,
            // so its pair always carries an empty Optional.
            EntityDTO newRecord = new EntityDTO();

            // The record this script returns is not kept here; mapping continues on newRecord
            // itself.
            enrichEntityByCode(newRecord, null, parentRecord, integrationEntityMapping.getCodeBeforeMapping(), element);

            setEntityFields(newRecord, element, integrationEntityMapping, integrationContext);

            // For abstract mappings the before-save script runs right after mapping, with no old
            // record.
            EntityDTO finalRecord = enrichEntityByCode(newRecord, null, parentRecord, integrationEntityMapping.getCodeBeforeSave(), element);

            return Pair.of(finalRecord, Optional.empty());
        } else {
            //Создаем пустую запись
            EntityDTO newRecord = new EntityDTO(integrationEntityMapping.getTableName());

            enrichEntityByCode(newRecord, null, parentRecord, integrationEntityMapping.getCodeBeforeMapping(), element);

            setEntityFields(newRecord, element, integrationEntityMapping, integrationContext);

            // From here on the record returned by the script replaces newRecord, so the script may
            // hand back a different instance.
            EntityDTO enrichedRecord = enrichEntityByCode(newRecord, null, parentRecord, integrationEntityMapping.getCodeBeforeReconciliation(), element);

            //Уточняем запись для новой записи с помощью настроенной сверки
            EntityDTO reconciledItem = reconcileEntity(enrichedRecord, parentRecord, integrationEntityMapping);

            //Выполняем слияние записей
            EntityDTO dataBaseRecord = mergeEntity(reconciledItem, enrichedRecord,
                    integrationEntityMapping.getMergeStrategyType());

            //Выполняем обогащение записи перед сохранением
            EntityDTO finalRecord = enrichEntityByCode(dataBaseRecord, reconciledItem, parentRecord, integrationEntityMapping.getCodeBeforeSave(), element);

            // reconciledItem is the row as found in the database before merging, which lets
            // callers compare it with the final record.
            return Pair.of(finalRecord, Optional.ofNullable(reconciledItem));
        }
    }

    /**
     * Заполнение полей записи
     *
     * @param entityDTO                Некоторая EntityDTO
     * @param element                 Объект, из которого выполняется маппинг
     * @param integrationEntityMapping Правило сопоставление сущностей
     * @param integrationContext      Контекст выполнения
     */
    public static void setEntityFields(
            EntityDTO entityDTO,
            Element element,
            IntegrationEntityMapping integrationEntityMapping,
            IntegrationEntityMappingContext integrationContext) {
        // Only an explicit false abstract flag makes an empty table name fail; a null flag skips
        // this check. Mappers then run sorted by integration field order, so a later mapper can
        // see values written by earlier ones, and required fields are checked only after every
        // mapper has run.
        if (Boolean.FALSE.equals(integrationEntityMapping.getAbstract()) && CommonUtils.isEmpty(entityDTO.getTableName())) {
            throw new IllegalArgumentException("Имя таблицы не может быть пустым");
        }

        //Выполняем маппинг для полей объекта в зависимости от типов маппинга
        integrationEntityMapping.getFields().stream()
                .sorted(Comparator.comparingInt(IntegrationFieldMapping::getIntegrationFieldOrder))
                .map(field -> Pair.of(field, FieldMapperFactory.getFieldMapper(field.getMappingType())))
                .forEach(pair -> pair.getValue().mapFields(entityDTO, element, pair.getKey(), integrationContext));

        //Собираем обязательные поля без значений с учетом типа сущности
        List<String> emptyRequiredFields = integrationEntityMapping.getFields()
                .stream()
                .filter(IntegrationFieldMapping::getRequiredField)
                .map(i -> Boolean.TRUE.equals(integrationEntityMapping.getAbstract())
                        ? i.getIntegrationLinkFieldName()
                        : i.getSystemFieldName())
                .filter(fieldName -> CommonUtils.isEmpty(entityDTO.get(fieldName)))
                .collect(Collectors.toList());

        //Если есть поля, для которых нет значения, то выбрасывается ошибка
        if (!emptyRequiredFields.isEmpty()) {
            // Example: with required fields code and name, where only name is still empty after
            // mapping, the list is [name]. For abstract mappings the checked names are the
            // integration link field names; otherwise they are the system field names.
            throw new IllegalArgumentException(String.format("Обязательные поля [%s] не заполнены при преобразовании записи таблицы '%s' по Справочнику преобразования с кодом '%s'",
                    String.join(", ", emptyRequiredFields),
                    Boolean.TRUE.equals(integrationEntityMapping.getAbstract()) ? "Абстрактная таблица" : integrationEntityMapping.getTableName(),
                    integrationEntityMapping.getShortName()));
        }
    }

    //сверка сущностей
    private static EntityDTO reconcileEntity(
            EntityDTO entityDTO,
            EntityDTO parentRecord,
            IntegrationEntityMapping integrationEntityMapping) {
        // QUERY reconciliation resolves the variables in the configured where clause against the
        // mapped record, with parentRecord added, and fetches one row from the mapping's table.
        // Any other type builds a query-by-example from the listed reconciliation field names.
        if (integrationEntityMapping.getReconciliationType()
                .equals(IntegrationReconciliationType.QUERY)) {
            ServerDTO serverDTO = new ServerDTO(entityDTO);
            serverDTO.set("parentRecord", parentRecord);
            String whereQuery = JavaInterpreter.resolveQueryVars(integrationEntityMapping.getReconciliationQuery(), serverDTO);
            return QueryUtils.getRecord(integrationEntityMapping.getTableName(), whereQuery);
        }

        // When this returns null, mergeEntity treats it as no existing row and builds a fresh
        // record.
        return QueryUtils.select()
                .from(integrationEntityMapping.getTableName())
                .where(QueryBuilderHelper
                        .getQBEQuery(entityDTO, integrationEntityMapping.getReconciliationFieldNames()))
                .getRecord();
    }

    //слияние сущностей
    private static EntityDTO mergeEntity(
            EntityDTO reconciledItem,
            EntityDTO entityDTO,
            MergeType mergeStrategyType) {
        // With a match, MergeEngine combines the stored row and the new values by the mapping's
        // merge strategy; otherwise a new record is built from the incoming table name and field
        // list.
        if (Objects.nonNull(reconciledItem)) {
            return MergeEngine.mergeEntity(reconciledItem, entityDTO, mergeStrategyType);
        }

        return new EntityDTO(entityDTO.getTableName(), entityDTO.getFieldList());
    }

    /**
     * Empty code returns the record unchanged. Otherwise the script sees the record and oldRecord
     * through ServerDTO, plus element, its data as stringData, and parentRecord when it is
     * non-null. The script's RECORD result is cast back to EntityDTO.
     */
    private static EntityDTO enrichEntityByCode(EntityDTO entityDTO, EntityDTO oldRecord, EntityDTO parentRecord, String code, Element element) {
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(code))) {
            ServerDTO serverDTO = new ServerDTO(entityDTO, oldRecord);
            if (Objects.nonNull(parentRecord)) {
                serverDTO.set("parentRecord", parentRecord);
            }

            serverDTO.set("element", element);
            serverDTO.set("stringData", element.getData());

            return CastUtils.toEntityDTO(JavaInterpreter.evalBase(code, serverDTO, CodeExecutorConstants.RECORD));
        }

        return entityDTO;
    }
}
