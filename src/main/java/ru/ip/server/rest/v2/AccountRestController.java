/*
 * Serves and updates the current account's combined user and workspace data for API v2. The GET
 * handler loads the user record (from the workspace user table or from USER) and the workspace
 * record, then merges them into one flat record under the "user_" and "workspace_" prefixes. The
 * matching metadata, a display and an onDataChange rule are attached to that record. The POST
 * handler splits a merged map back by prefix and checks ownership. It saves the user fields, and
 * the workspace fields only for workspace owners, then returns the freshly composed info. Failures
 * go through toErrorResponse, where an AccessException maps to 403.
 */
package ru.ip.server.rest.v2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.meta.DisplayMetadata;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.response.AccountSingleObjectResponse;
import ru.ip.server.security.UserRole;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Контроллер для доступа к текущим данным аккаунта
 * 
 */
@Path("/v2/account")
public class AccountRestController implements ApiV2RestController {
	private static final Log log = Log.getLogger(AccountRestController.class);

	/**
	 * Prefixes keep user and workspace keys from colliding in the merged map. The POST handler
	 * uses the same prefixes to split an incoming map back into its two parts.
	 */
	private static final String USER_PREFIX = "user_";
	private static final String WORKSPACE_PREFIX = "workspace_";

	@NoCache
	@GZIP
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/getinfo")
	public Response getAccountInfo(@DefaultValue("false") @QueryParam("useWorkspaceUser") Boolean useWorkspaceUser) {
		// The flag is normalised first, so in the system workspace the plain user is always read.
		return getComposedAccountInfo(validateUseWorkspaceUser(useWorkspaceUser));
	}

	private Response getComposedAccountInfo(final boolean useWorkspaceUser) {
		// The workspace user table is tried only when the flag is true. If no description is
		// found, workspace owners and administrators get a localized warning naming the workspace,
		// and every role then falls back to the USER description.
		try {
			//два источника данных: пользователь (обычный или wsuser) и воркспейс
			final EntityDescription userEntityDescription = EntityDescriptionCache.getInstance()
					.findEntityDescription(ContextUtils.getWorkspaceId(), useWorkspaceUser? "workspace_user": "USER")
					.orElseGet(() -> {
						//варнинг о неполных данных для пользователей не в wsuser
						if(Stream.of(UserRole.WORKSPACE_OWNER, UserRole.ADMINISTRATOR)
								.map(UserRole::getName)
								.anyMatch(r -> r.equalsIgnoreCase(ContextUtils.getCurrentUserRoleShortName()))){
							final String wsName = CacheManager.getInstance().getWorkspace(ContextUtils.getWorkspaceId()).getDisplayName();
							final String message = LocalizationService.getInstance().getLocalizedSystemMessage("AccountRestController.wsUserWarnMessage", wsName);
							ContextUtils.addMessage(message, MessageType.WARNING);
						}
						return CacheManager.getInstance().getEntityDescription("USER");
					});
			final EntityDescription workEntityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.WORKSPACE_ID);
			final DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription("Display");

			final RecordMetadata userMeta = new RecordMetadata(userEntityDescription);
			final RecordMetadata workMeta = new RecordMetadata(workEntityDescription);

			// The workspace user id is used only when the resolved description really is
			// workspace_user; the USER fallback reads the current user's id.
			final EntityDTO user = QueryUtils.select().from(userEntityDescription)
					.whereId(userEntityDescription.getTableName().equalsIgnoreCase("workspace_user") ?
							ContextUtils.getCurrentWorkspaceUserId() : ContextUtils.getCurrentUserId()).getRecord();
			// The workspace id is taken from CommonUtils.emptySub over the user's WORKSPACE_ID
			// field and the session's workspace id.
			final EntityDTO workspace = QueryUtils.select().from(workEntityDescription)
					.whereId(CommonUtils.emptySub(user.getAsInteger(FieldNameConstants.WORKSPACE_ID), ContextUtils.getWorkspaceId())).getRecord();

			final AccountSingleObjectResponse singleObjectResponse = new AccountSingleObjectResponse();

			// Client-side values are re-keyed with their prefix. For example, a user key "login"
			// becomes "user_login" and a workspace key "name" becomes "workspace_name".
			final Map<String, Object> joinedFieldValues = new HashMap<>();
			Server2ClientConverter
					.toClientDTO(user, userEntityDescription)
					.forEach((k,v)-> joinedFieldValues.put(USER_PREFIX+k, v));
			Server2ClientConverter
					.toClientDTO(workspace, workEntityDescription)
					.forEach((k,v)-> joinedFieldValues.put(WORKSPACE_PREFIX + k, v));

			// The field metadata is keyed with the same prefixes, so every value in the merged
			// record has a matching metadata entry.
			final Map<String, Map<String, Object>> joinedFieldMetadata = new HashMap<>();
			userMeta.getFields().forEach((k,v) -> joinedFieldMetadata.put(USER_PREFIX+k, v));
			workMeta.getFields().forEach((k,v) -> joinedFieldMetadata.put(WORKSPACE_PREFIX+k, v));
			// The merged record keeps the user's entity type id. Its table and key names are the
			// two parts joined with "_", so tables "a" and "b" give "a_b".
			final RecordMetadata joinedMetadata = new RecordMetadata(
					userMeta.getEntityTypeId(),
					userMeta.getTableName() +"_"+ workMeta.getTableName(),
					userMeta.getKeyFieldName()+"_"+workMeta.getKeyFieldName(),
					joinedFieldMetadata);

			final DisplayMetadata joinedDisplayMetadata = new DisplayMetadata(displayDescription);
			joinedDisplayMetadata.setEntity(joinedMetadata);

			//получаем события для грида пользователя
			final Map<String, List<RuleDto>> eventMap = new HashMap<>();
			// A single onDataChange event is attached, namely the rule found by the name
			// "getinfo_events".
			eventMap.put("onDataChange", Collections.singletonList(CacheManager.getInstance().getRuleByIdOrName("getinfo_events").toRuleDto()));

			singleObjectResponse.setContents(joinedFieldValues);
			singleObjectResponse.setMetadata(joinedDisplayMetadata);
			singleObjectResponse.setEventRules(eventMap);

			return toSuccessResponse(singleObjectResponse);
		} catch (Exception e) {
			log.error("Failed to get account info for " + ContextUtils.getCurrentUserId(), e);
			return toErrorResponse(e);
		}
	}

	@SuppressWarnings("unchecked")
	@POST
	@GZIP
	@NoCache
	@Path("/setinfo")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getComposedAccountInfo(@DefaultValue("false") @QueryParam("useWorkspaceUser") Boolean useWorkspaceUser,
										   Map<String, Object> fields) {
		try {
			//получаем из объединенного набора мапы конкретных объектов
			final Map<String, Object> userFields = new HashMap<>();
			final Map<String, Object> workspaceFields = new HashMap<>();
			// Keys are lowercased before the prefix is cut off. For example, "USER_UserId" becomes
			// "userid" in userFields. Keys with neither prefix are dropped.
			fields.forEach((k, v)-> {
				String lowerK = k.toLowerCase();
				if(lowerK.startsWith(USER_PREFIX))
					userFields.put(lowerK.substring(USER_PREFIX.length()), v);
				else if(lowerK.startsWith(WORKSPACE_PREFIX))
					workspaceFields.put(lowerK.substring(WORKSPACE_PREFIX.length()), v);
			});
			//проверка того, что меняем сами себя
			final Integer userId =  CastUtils.getIntegerValue(userFields.get("userid"));
			// Only the caller's own user record may be changed; any other userid throws an
			// AccessException, which becomes 403.
			if(!CommonUtils.isSame(userId, ContextUtils.getCurrentUserId()))
				throw new AccessException("You are not authorized update userinfo for user " + userId);

			//сохраняем данные пользователя
			final EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.USER);
			// The user is always loaded from the USER entity, whatever useWorkspaceUser says. The
			// submitted fields are then applied onto the stored record, so fields that were not
			// sent keep their values.
			final EntityDTO userDTO = QueryUtils.select().from(entityDescription).whereId(userId).getRecord();
			//применяем все поля к рекорду
			Client2ServerConverter.applyFields(entityDescription, userFields, userDTO);
			final ExternalLogicEngine userLogicEngine = new ExternalLogicEngine(EntityNameConstants.USER);
			// The save runs through the external logic engine as an update button press, so the
			// entity's update rules run on the record.
			userLogicEngine.processButton(ExternalLogicEngine.UPDATE_BUTTON_ID, userDTO);

			//сохраняем данные воркспейса, если пользователь - владелец воркспейса
			if(UserRole.WORKSPACE_OWNER.getName().equalsIgnoreCase(ContextUtils.getCurrentUserRoleShortName())){
				final EntityDescription workspaceDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.WORKSPACE_ID);
				//проверка того, что меняем свой воркспейс
				final String workspaceKeyField = new RecordMetadata(workspaceDescription).getKeyFieldName().toLowerCase();
				final Integer workspaceId = CastUtils.getIntegerValue(workspaceFields.get(workspaceKeyField));
				if(!CommonUtils.isSame(workspaceId, ContextUtils.getWorkspaceId()))
					throw new AccessException("You are not authorized update info for workspace " + workspaceId);
				final ExternalLogicEngine wsLogicEngine = new ExternalLogicEngine(EntityNameConstants.WORKSPACE_ID);
				// Unlike the user record, the workspace DTO is built only from the submitted
				// fields, without loading the stored record first.
				final EntityDTO workspaceDTO = Client2ServerConverter.toEntityDTO(
						workspaceDescription,
						workspaceFields);
				wsLogicEngine.processButton(ExternalLogicEngine.UPDATE_BUTTON_ID, workspaceDTO);
			}
			// Answering with getinfo's result lets the client see the saved state, including any
			// changes made by the update rules.
			return getComposedAccountInfo(validateUseWorkspaceUser(useWorkspaceUser));
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	/**
	 * Проверка возможности использовать воркспейс-пользователя:
	 * в системном воркспейсе - всегда false,
	 * в остальных - значение флажка из параметров вызова
	 * @param useWorkspaceUser - флажок из параметров вызова
	 * @return - возможно ли брать воркспейс-пользователя
	 */
	private boolean validateUseWorkspaceUser(Boolean useWorkspaceUser) {
		// The result is false in the system workspace whatever the flag says; elsewhere it is the
		// flag, with null taken as false.
		return Boolean.FALSE.equals(ContextUtils.getWorkspaceId().equals(Constants.SYSTEM_WORKSPACE_ID)) && CommonUtils.nullSub(useWorkspaceUser, false);
	}

	
}
