/*
 * Runs the lifecycle hooks for workflow records. Inserts and updates get their workflow id
 * assigned through WorkflowUtils, and a new workflow starts with isValid false. Deleting a
 * workflow cascades. First the workflow fields are cleared on every table whose workflowid field
 * defaults to this workflow, and workflow handling is switched off there. Then transitions are
 * deleted one by one, then steps, and finally the transition access rows are bulk-deleted.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.WorkflowUtils;

@SystemTableName(name = "Workflow")
public class WorkflowSystemLogic implements SystemLogicInterface {

    public static final String FIRST_STEP_ID = "FIRSTSTEPID";

    public static final String FIRST_STEP_SN = "FIRSTSTEPSN";

    public static final String DEFAULT_STEP_ID = "DEFAULTSTEPID";

    public static final String DEFINITION_FIELD = "DEFINITION";

    public static final String IS_VALID = "isValid";

    public static final String TRANSITION_STYLE = "transition_style";

    /**
     * Holds the same three field constants that cleanTablesDataFromWorkflow sets to null on
     * detached records. The list is wrapped as unmodifiable, so callers cannot alter it.
     */
    public static final List<String> IS_WORKFLOW_ON_REQUIRED_FIELDS = Collections
            .unmodifiableList(Arrays.asList(
                    FieldNameConstants.WORKFLOW_ID,
                    FieldNameConstants.WORKFLOW_STEP_ID,
                    FieldNameConstants.WORKFLOW_STEP_NAME
            ));

    @Override
    public void beforeInsert(EntityDTO newRecord) {
        WorkflowUtils.setWorkflowId(newRecord);
        // A workflow is created invalid. WorkflowStepSystemLogic recomputes isValid when the first
        // step is attached.
        newRecord.set(IS_VALID,false);
    }

    @Override
    public void afterInsert(EntityDTO newRecord) {

    }

    @Override
    public void beforeUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        WorkflowUtils.setWorkflowId(newRecord);
    }

    @Override
    public void afterUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
    }

    @Override
    public void beforeDelete(EntityDTO record) {
        // Очистить поля workflow в таблицах, привязанных к этому workflow
        cleanTablesDataFromWorkflow(record.getKeyValue());

        // Удалить переходы
        QueryUtils.getRecordList("workflowtransition", "workflow_id = " + record.getKeyValue())
                .forEach(EntityDTO::doDelete);

        // Удалить шаги
        QueryUtils.getRecordList("workflowstep", "workflow_id = " + record.getKeyValue())
                .forEach(EntityDTO::doDelete);

        // Удалить доступы
        QueryUtils.deleteRecords("workflowtransitionaccess", "workflow_id = " + record.getKeyValue());
    }

    // Очистить workflowId, workflowStepId и workflowStepName в таблицах, у которых поле workflowid
    // по умолчанию ссылается на этот workflow, сбросить значения по умолчанию и выключить isWorkflowOn
    private void cleanTablesDataFromWorkflow(Integer workflowKeyValue) {
        // This is a subquery selecting entity types whose workflowid field has this workflow as
        // its default value. For workflow 7 the filter reads default_value = '7'. Both later
        // queries reuse it.
        String ids =
                "(select et.entitytype_id from system.ipentitytype as et \n" +
                "join system.ipentityfield as ef on ef.entitytype_id  = et.entitytype_id \n" +
                "where ef.field_name = 'workflowid' and ef.default_value = '" + workflowKeyValue +"')";

        List<EntityDTO> tables = QueryUtils.getRecordList("ENTITYTYPE",
                "entitytype_id in "+ids);
        tables.stream()
                .map(table -> table.getAsString("tablename"))
                .forEach(name -> {
                    // Loads every record of the table, with no filter. It nulls the workflow id,
                    // step id and step name, then writes them back in one batch update.
                    List<EntityDTO> recordList = QueryUtils.select().from(name).getRecordList();
                    recordList.forEach(it -> {
                        it.set(FieldNameConstants.WORKFLOW_ID, null);
                        it.set(FieldNameConstants.WORKFLOW_STEP_ID, null);
                        it.set(FieldNameConstants.WORKFLOW_STEP_NAME, null);
                    });
                    BatchWriteUtils.updateRecords(name, recordList);
                });


        // The field list is fetched before any default is cleared. This order matters because the
        // subquery matches on that very default.
        List<EntityDTO> workflowFields = QueryUtils.getRecordList("ENTITYFIELD",
                "field_name in ('workflowId', 'workflowStepId') and entitytype_id in "+ids);

        workflowFields.forEach(it -> {
            it.set("defaultValue", null);
            it.doUpdate();
        });

        // The table list was loaded at the start, so it still covers every table even after the
        // defaults that selected them are gone.
        tables.forEach( it -> {
            it.set("isWorkflowOn", false);
            it.doUpdate();
        });
    }
}
