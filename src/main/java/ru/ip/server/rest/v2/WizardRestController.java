/*
 * Exposes REST endpoints under /v2/wizard that run a multi-step wizard bound to one held record of
 * an entity type. Start creates or resumes an EntityWizard, transition moves it along a
 * WizardTransition, save stores field edits on the current step, and terminate deletes it. Lookups
 * and the transition itself come from WizardUtils and the cache. This class checks the step state,
 * required fields and transition conditions, then answers with a CompleteWizardResponse holding
 * the wizard, the current step, the short name and the editing entity. Every endpoint catches any
 * exception and turns it into an error response through toErrorResponse.
 */
package ru.ip.server.rest.v2;

import static ru.ip.server.logic.wizard.WizardUtils.addKeyValueToFieldsIfExists;
import static ru.ip.server.logic.wizard.WizardUtils.doTransition;
import static ru.ip.server.logic.wizard.WizardUtils.findEmptyRequiredFields;
import static ru.ip.server.logic.wizard.WizardUtils.getEntityWizardOrThrowIllegal;
import static ru.ip.server.logic.wizard.WizardUtils.getHeldRecordByIdOrShortNameOrThrowNotFound;
import static ru.ip.server.logic.wizard.WizardUtils.getWizardEntityTypeOrThrow;
import static ru.ip.server.logic.wizard.WizardUtils.getWizardOrThrowNotFound;
import static ru.ip.server.logic.wizard.WizardUtils.getWizardTransitionOrThrowNotFound;
import static ru.ip.server.utils.ContextUtils.addMessage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.wizard.EntityWizard;
import ru.ip.server.logic.wizard.Wizard;
import ru.ip.server.logic.wizard.WizardStep;
import ru.ip.server.logic.wizard.WizardStepType;
import ru.ip.server.logic.wizard.WizardTransition;
import ru.ip.server.rest.v2.request.WizardRequest;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.wizard.CompleteWizardResponse;

@Path("/v2/wizard")
public class WizardRestController implements ApiV2RestController {

    /**
     * Starts or resumes the wizard for one record. The wizard is resolved by id or name, its
     * entity type must be configured, and the record is resolved by id or short name within that
     * type. Any failing lookup throws, which ends in an error response.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/start/{wizardIdOrName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response startWizard(@PathParam("wizardIdOrName") String wizardIdOrName, WizardRequest request) {
        try {
            Wizard wizard = getWizardOrThrowNotFound(wizardIdOrName);

            Integer entityTypeId = getWizardEntityTypeOrThrow(wizard);

            Integer recordId = getHeldRecordByIdOrShortNameOrThrowNotFound(entityTypeId, request.getRecordIdOrName());

            // This instance, keyed by wizard, entity type and record, only serves to test whether
            // the record already has a running wizard.
            EntityWizard entityWizard = new EntityWizard(wizard.getWizardId(), entityTypeId, recordId);

            // An existing instance is returned as it is, so request fields are ignored on resume.
            // Otherwise a new instance is built from the wizard, using the request fields passed
            // through addKeyValueToFieldsIfExists for the record.
            return buildSuccessResponse(wizard,
                    entityWizard.isExists() ? entityWizard : new EntityWizard(wizard, entityTypeId,
                            addKeyValueToFieldsIfExists(request.getFields(), entityTypeId, recordId)));

        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Applies one named transition. The transition's wizard comes from the cache, the caller's
     * EntityWizard is found by step id or short name, and the request fields get the held record's
     * key before tryToBuildTransitionResponse does its checks.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/transition/{transitionIdOrName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveWizard(@PathParam("transitionIdOrName") String transitionIdOrName, WizardRequest request) {
        try {
            WizardTransition transition = getWizardTransitionOrThrowNotFound(transitionIdOrName);

            Wizard wizard = CacheManager.getInstance().getWizardByIdOrName(transition.getWizardId());
            EntityWizard entityWizard = getEntityWizardOrThrowIllegal(wizard, request.getEntityWizardStepIdOrShortName());

            addKeyValueToFieldsIfExists(request.getFields(), entityWizard.getEntityTypeHeldRecordId(), entityWizard.getHeldRecordId());

            return tryToBuildTransitionResponse(transition, wizard, entityWizard, request.getFields());
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Deletes the EntityWizard named by step id or short name and answers 200 with no body. A
     * failed lookup or delete becomes an error response.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/terminate/{entityWizardStepIdOrShortName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteWizard(@PathParam("entityWizardStepIdOrShortName") String entityWizardStepIdOrShortName) {
        try {
            EntityWizard entityWizard = new EntityWizard(entityWizardStepIdOrShortName);
            entityWizard.delete();

            return Response.status(Response.Status.OK).build();
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Stores the request fields on the current step and saves, without checking required fields or
     * changing step, then returns the same payload as start.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/save/{wizardIdOrName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveWizardStepState(@PathParam("wizardIdOrName") String wizardIdOrName, WizardRequest request) {
        try {
            Wizard wizard = getWizardOrThrowNotFound(wizardIdOrName);
            EntityWizard entityWizard = getEntityWizardOrThrowIllegal(wizard, request.getEntityWizardStepIdOrShortName());

            // The fields are applied before save so the stored state already includes them.
            entityWizard.updateCurrentEditingEntity(request.getFields());
            entityWizard.save();

            return buildSuccessResponse(wizard, entityWizard);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Checks and applies a transition, then recurses through any chain of automatic steps that
     * follows. Each call follows one transition. The chain stops at a non-automatic step, a
     * missing automatic transition, a failed condition or a step check.
     */
    private Response tryToBuildTransitionResponse(WizardTransition transition, Wizard wizard, EntityWizard entityWizard, Map<String, Object> fields) {
        // The wizard must stand on the transition's from-step, or the request gets 400.
        if (!entityWizard.getCurrentStepId().equals(transition.getFromStepId())) {
            return buildErrorResponse("Текущее состояние шага не совпадает с шагом wizard_transition.TO: " + transition.getToStepId(), Response.Status.BAD_REQUEST);
        }

        // A transition whose to-step is already the current step is also rejected with 400.
        if (entityWizard.getCurrentStepId().equals(transition.getToStepId())) {
            return buildErrorResponse("Текущее состояние шага не совпадает с шагом wizard_transition.FROM: " + transition.getFromStepId(), Response.Status.BAD_REQUEST);
        }

        // The editing entity is fetched or created before updateCurrentEditingEntity applies the
        // fields, and both results are handed to doTransition.
        EntityDTO currentEditingEntity = entityWizard.getOrCreateCurrentStepEditingEntity(fields);
        EntityDTO newEntity = entityWizard.updateCurrentEditingEntity(fields);

        // Required fields are checked only on non-automatic steps; automatic steps skip this
        // check.
        if (!wizard.getSteps().get(entityWizard.getCurrentStepId()).getWizardStepType().equals(WizardStepType.AUTOMATIC)) {
            List<String> emptyRequiredFields = findEmptyRequiredFields(entityWizard.getCurrentStepId(), newEntity);
            if (emptyRequiredFields.size() > 0) {
                // Missing fields do not fail the request. An error message is added to the
                // context, and a success response returns the wizard still on its current step so
                // the client can fill them in.
                addMessage("Не заполнены обязательные поля: " + String.join(",", emptyRequiredFields), MessageType.ERROR);

                return buildSuccessResponse(wizard, entityWizard);
            }
        }

        // The condition is evaluated against the updated entity wrapped in a ServerDTO. If it is
        // false, the request gets 403 and the step does not change.
        if (transition.getTransitionPossibility(new ServerDTO(newEntity))) {
            doTransition(wizard, transition, entityWizard, newEntity, currentEditingEntity);
            entityWizard.createIfNotExistsNextStepEditingEntity(fields);

            // This reads whichever step is current after doTransition and the creation of the next
            // step's editing entity.
            WizardStep currentWizardStep = wizard.getSteps().get(entityWizard.getCurrentStepId());
            if (currentWizardStep.getWizardStepType().equals(WizardStepType.AUTOMATIC)) {
                // An automatic step computes its target step from the updated entity, and the
                // wizard is then searched for a transition to it. For example, step 5 computing 7
                // looks for the automatic transition 5 to 7, and the recursive call applies it
                // with the same fields.
                Integer automaticStepTransition = currentWizardStep.getAutomaticStepTransition(new ServerDTO(newEntity));

                Optional<WizardTransition> automaticTransition = wizard.findAutomaticTransition(currentWizardStep.getWizardStepId(), automaticStepTransition);

                if (automaticTransition.isPresent()) {
                    return tryToBuildTransitionResponse(automaticTransition.get(), wizard, entityWizard, fields);
                } else {
                    // If no automatic transition matches, the request gets 404 with a message
                    // naming the from-step and the computed target.
                    return buildErrorResponse("В данном Wizard нет автоматического перехода с шагами FROM: "
                            + currentWizardStep.getWizardStepId()
                            + " TO: " + automaticStepTransition, Response.Status.NOT_FOUND);
                }
            }

            return buildSuccessResponse(wizard, entityWizard);
        } else {
            return buildErrorResponse("Переход невозможен по условию перехода", Response.Status.FORBIDDEN);
        }
    }

    /**
     * Shared by start, save and the transition paths, so all of them return the same response
     * shape.
     */
    private Response buildSuccessResponse(Wizard wizard, EntityWizard entityWizard) {
        CompleteWizardResponse completeWizardResponse = new CompleteWizardResponse(wizard,
                entityWizard.getCurrentStepId(),
                entityWizard.getShortName(),
                entityWizard.getCurrentEditingEntity());

        return toSuccessResponse(completeWizardResponse);
    }

    /**
     * The message is recorded in the context as a ServerException. setContextVars then fills an
     * otherwise empty BaseServerResponse, so the message reaches the client under the given HTTP
     * status.
     */
    private Response buildErrorResponse(final String message, final Response.Status status) {
        addMessage(new ServerException(message));
        BaseServerResponse response = new BaseServerResponse();
        response.setContextVars();

        return Response.status(status).entity(response).build();
    }

}
