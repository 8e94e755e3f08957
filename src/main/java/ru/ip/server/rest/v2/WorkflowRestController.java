/*
 * Serves read-only workflow data for single records: the workflow state of a record, and the
 * manual transition buttons that record may use between two steps. Entity types, views and
 * workflows come from CacheManager, while records are loaded through QueryUtils or
 * ExternalLogicEngine. Failures are turned into responses by toErrorResponse, and the button
 * endpoint also logs them first.
 */
package ru.ip.server.rest.v2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.RecordNotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.TransitionService;
import ru.ip.server.logic.workflow.TransitionType;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.logic.workflow.WorkflowEngine;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.response.dto.ButtonDTO;
import ru.ip.server.rest.v2.response.workflow.WorkflowStateResponse;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/workflow")
public class WorkflowRestController implements ApiV2RestController {

    /**
     * Used only in the error path of getTransitionButtons.
     */
    private static final Log log = Log.getLogger(WorkflowRestController.class.getName());

    /**
     * Returns a WorkflowStateResponse for a record found by id or name in the entity type's table,
     * together with the workflow the record is linked to.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/entity/{entitytypeIdOrName}/{entityIdOrName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWorkflowEntityState(@PathParam("entitytypeIdOrName") String entitytypeIdOrName,
                                           @PathParam("entityIdOrName") String entityIdOrName) {

        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(entitytypeIdOrName);

            EntityDTO record = QueryUtils.getRecordByIdOrName(entityDescription.getTableName(), entityIdOrName);
            // The checks run in order: the record exists, workflow is enabled for its table, and
            // the record names a workflow. Each failure throws with its own message, and the later
            // checks rely on the record being present.
            if (CommonUtils.isEmpty(record)) {
                throw new RecordNotFoundException("Запись в таблице: " + entitytypeIdOrName +
                        " по " + entityIdOrName+ " не найдена.");
            }

            if (!record.isWorkflowOn()) {
                throw new ServerException("У таблицы: " + record.getTableName() +
                        " не используется Workflow");
            }

            if (CommonUtils.isEmpty(record.getWorkflowId())) {
                throw new ServerException("Запись в таблице: " + record.getTableName() +
                        " по " + entityIdOrName + " не связана ни с каким Workflow");
            }

            Workflow workflow = CacheManager.getInstance().getWorkflowByIdOrName(record.getWorkflowId());

            return toSuccessResponse(new WorkflowStateResponse(record, workflow));
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Lists buttons for the manual transitions from one step to another that the record may take
     * now. The record is loaded through the view's entity type, and the requested from-step must
     * be the record's current workflow step.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/get_transition_buttons/view/{viewIdOrName}/id/{id}/from/{fromStepIdOrName}/to/{toStepIdOrName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTransitionButtons(@PathParam("viewIdOrName") String viewIdOrName,
                                         @PathParam("id") String id,
                                         @PathParam("fromStepIdOrName") String fromStepIdOrName,
                                         @PathParam("toStepIdOrName") String toStepIdOrName) {

        try {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(viewIdOrName);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            // The record is read through the external logic engine for its entity type, selected
            // by id from the entity's table.
            ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());

            EntityDTO entityToProcess = externalLogicEngine.getEntity(QueryUtils.select()
                    .from(entityDescription)
                    .whereId(id));

            Workflow workflow = CacheManager.getInstance().getWorkflowByIdOrName(entityToProcess.getWorkflowId());
            Step fromStep = workflow.getStepByIdOrName(fromStepIdOrName);
            Step toStep = workflow.getStepByIdOrName(toStepIdOrName);

            // If the requested from-step is not the record's current step, a ValidationException
            // is thrown and no buttons are built.
            if (!CommonUtils.isSame(fromStep.getStepId(), entityToProcess.getWorkflowStepId())){
                throw new ValidationException("WorkflowStep mismatch requestedStepId=" + fromStep.getStepId() +
                        ", entityWorkflowId=" + entityToProcess.getWorkflowStepId());
            }

            WorkflowEngine workflowEngine = new WorkflowEngine(workflow);
            // Only MANUAL transitions between the two steps are considered.
            List<Transition> stepTransitions = workflowEngine.getTransitions(fromStep, toStep, TransitionType.MANUAL);

            TransitionService transitionService = new TransitionService();

            // Each transition's condition is evaluated against the record, and false conditions
            // are dropped. For example, with three transitions where one condition fails, two
            // buttons are returned.
            List<Transition> availableTransitions = stepTransitions.stream()
                    .filter(t -> transitionService.evalCondition(t, entityToProcess))
                    .collect(Collectors.toList());

            List<ButtonDTO> buttons = availableTransitions.stream()
                    .map(t -> new ButtonDTO(Button.createWorkflowTransitionButton(t)))
                    .collect(Collectors.toList());

            // The body is a plain map with the single key buttons, sent with Response.ok rather
            // than toSuccessResponse. An empty list still gives 200.
            Map<String, Object> responseEntity = new HashMap<>();
            responseEntity.put("buttons", buttons);

            return Response.ok().entity(responseEntity).build();

        } catch (Exception e) {
            // The log line names both requested steps and the root cause message before the
            // exception is turned into a response.
            log.error("Failed get getTransitionButtons for workflow  " + fromStepIdOrName + "->" + toStepIdOrName + ": " + ExceptionUtils.getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }

}
