/*
 * Checks a user's access to one entity type before passing record reads and changes on to
 * InternalLogicEngine. Each constructor resolves the entity type id, from a table name if one is
 * given, and the user, from the session if none is given, and then loads the EntityAccess used by
 * the access checks. Reads append the access restrict query to their filter. Create, update,
 * delete, clone and initialization call canCreate, canUpdate or canDelete first and throw
 * AccessException on refusal. processButton maps built-in button ids to those operations and hands
 * any other id to the internal engine.
 */
package ru.ip.server.logic;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class ExternalLogicEngine implements ExternalLogicEngineInterface {

	private static final Log log = Log.getLogger(ExternalLogicEngine.class.getName());

	/**
	 * Button ids matched in processButton; any id not listed here goes to InternalLogicEngine as a
	 * custom button.
	 */
	public static final Integer BACK_BUTTON_ID = 1;
	public static final String BACK_BUTTON_NAME = "BACK";
	public static final Integer CREATE_BUTTON_ID = 2;
	public static final String CREATE_BUTTON_NAME = "CREATE";
	public static final Integer UPDATE_BUTTON_ID = 3;
	public static final String UPDATE_BUTTON_NAME = "UPDATE";
	public static final Integer DELETE_BUTTON_ID = 4;
	public static final String DELETE_BUTTON_NAME = "DELETE";
	public static final Integer SEARCH_BUTTON_ID = 5;
	public static final String SEARCH_BUTTON_NAME = "SEARCH";
	public static final Integer PROCESS_AND_BACK_BUTTON_ID = 8;
	public static final String PROCESS_AND_BACK_BUTTON_NAME = "PROCESSANDBACK";
	public static final Integer CLONE_BUTTON_ID = 9;
	public static final String CLONE_BUTTON_NAME = "CLONE";

	public static final Integer CREATE_AND_BACK_BUTTON_ID = 24;
	public static final String CREATE_AND_BACK_BUTTON_NAME = "CREATE_AND_BACK";

	public static final String ADD_ROW_BUTTON_NAME = "ADDROW";

	private Integer entityTypeId;
	private Integer userId;
	/**
	 * Set once by setContents from the cache for entityTypeId; the access checks and restrict
	 * queries read it.
	 */
	private EntityAccess entityAccess = null;

	private final InternalLogicEngine internalEngine = new InternalLogicEngine();
	private final LocalizationService localizationService = LocalizationService.getInstance();

	public ExternalLogicEngine(Integer entityTypeId) {
		setContents(entityTypeId, SessionContextHolder.getUserId());
	}

	public ExternalLogicEngine(Integer entityTypeId, Integer userId) {
		setContents(entityTypeId, userId);
	}

	public ExternalLogicEngine(String tableName) {
		setContents(CacheManager.getInstance().getEntityDescription(tableName).getEntityTypeId(), SessionContextHolder.getUserId());
	}

	public ExternalLogicEngine(String tableName, Integer userId) {
		setContents(CacheManager.getInstance().getEntityDescription(tableName).getEntityTypeId(), userId);
	}

	/**
	 * Always throws, so code after a failed check never runs; the log records the user and entity
	 * type ids but not the message.
	 */
	private void accessDenied(String message) {
		log.warn("AccessException: userId=" + this.userId + ", entityTypeId=" + this.entityTypeId);
		throw new AccessException(message);
	}

	/**
	 * A restrict query of 1=1 means no restriction, so the filter is returned unchanged; 0=1
	 * matches nothing and replaces the whole filter; anything else is combined with the filter
	 * through SQLUtils.appendQuery.
	 */
	public String appendRestrictQuery(String whereQuery) {
		final String restrictQuery = entityAccess.getRestrictQuery();

		if ("1=1".equals(restrictQuery)) {
			return whereQuery;

		} else if ("0=1".equals(restrictQuery)) {
			return "0=1";

		} else {
			return SQLUtils.appendQuery(whereQuery, restrictQuery);
		}
	}

	public String getRestrictQuery() {
		return this.entityAccess.getRestrictQuery();
	}

	@Override
	public EntityDTO cloneEntity(EntityDTO entity) {
		if (!entityAccess.canCreate()) {
			accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canCreate", this.entityTypeId));
		}

		// The copy gets display processing but not initialization, which initializeEntity adds
		// when it clones.
		EntityDTO clonedEntity = entity.clone();
		internalEngine.processDisplay(clonedEntity);

		return clonedEntity;
	}

	@Override
	public Integer createAttachment(String fileName, byte[] data) {
		AttachmentService attachmentService = new AttachmentService();
		return attachmentService.registerAttachment(new AttachmentFile(fileName, data));
	}

	/**
	 * Reads the whole stream into memory, then delegates to the byte-array overload; any failure
	 * is wrapped in ServerException.
	 */
	@Override
	public Integer createAttachment(String fileName, InputStream is) {
		try {
			return createAttachment(fileName, IOUtils.toByteArray(is));
		} catch (Exception e) {
			throw new ServerException("Failed create attachment", e);
		}
	}

	@Override
	public EntityDTO createEntity(EntityDTO entity) {
		if (!entityAccess.canCreate()) {
			accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canCreate", this.entityTypeId));
		}

		internalEngine.processCreate(entity);

		return entity;
	}

	/**
	 * Builds an unsaved destination entity from the onInit mappings only; this method checks no
	 * access itself, and initializeEntity does that before calling it.
	 */
	@Override
	public EntityDTO createEntityByEntity(EntityDTO sourceEntity, Integer destinationEntityTypeId) {
		EntityDTO destinationEntity = new EntityDTO(destinationEntityTypeId);

		EntityFieldMapping efm = new EntityFieldMapping(sourceEntity.getEntityTypeId(), destinationEntityTypeId);
		efm.processInitializationMapping(sourceEntity, destinationEntity);

		return destinationEntity;
	}

	@Override
	public void deleteAttachment(Integer attachmentId) {
		AttachmentService attachmentService = new AttachmentService();
		attachmentService.removeAttachment(attachmentId);
	}

	@Override
	public void deleteEntity(EntityDTO entity) {
		if (!entityAccess.canDelete(entity)) {
			accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canDelete", entity.getId(), entity.getTableName()));
		}

		internalEngine.processDelete(entity);
	}

	@Override
	public Integer getCount() {
		// Using 1=1 as the base filter counts all rows the restrict query allows.
		return QueryUtils.getCount(entityTypeId, appendRestrictQuery("1=1"));
	}

	@Override
	public Integer getCount(String whereQuery) {
		return QueryUtils.getCount(entityTypeId, appendRestrictQuery(whereQuery));
	}

	@Override
	public EntityDTO getEntity(Integer entityId) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(this.entityTypeId);
		// The restrict query goes into the SQL, so a record the user may not see comes back empty
		// and is reported as not found.
		EntityDTO entity = QueryUtils.select().from(entityDescription).whereId(entityId).andWhere(entityAccess.getRestrictQuery()).getRecord();
		if (CommonUtils.isEmpty(entity)) {
			log.warn("Record #" + entityId + " not found by Id in table# " + entityDescription.getSignature() + ", restrictionQuery: " + entityAccess.getRestrictQuery());
			throw new NotFoundException("Record #" + entityId + " not found in table '" + entityDescription.getTableName() + "'");
		}

		internalEngine.processDisplay(entity);
		
		return entity;
	}

	@Override
	public EntityDTO getEntity(SimpleQuery query) {
		// The restrict query is added to the caller's query before it is read; no match, whether
		// the row is absent or restricted, throws AccessException.
		EntityDTO entity = query.andWhere(entityAccess.getRestrictQuery()).getRecord();
		if (CommonUtils.isEmpty(entity)) {
			throw new AccessException("Record not found.");
		}

		internalEngine.processDisplay(entity);
		
		return entity;
	}

	public void processDisplay(EntityDTO entityDTO) {
		internalEngine.processDisplay(entityDTO);
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	@Override
	public EntityDTO initializeEntity(EntityInitializationType initializationType, EntityDTO sourceEntityDTO) {
		// The check runs before the branches, so BY_ENTITY and CLONE pass it here, and CLONE
		// passes it a second time inside cloneEntity.
		if (!entityAccess.canCreate()) {
			accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canCreate", CacheManager.getInstance().getEntityDescription(this.entityTypeId).getTableName()));
		}

		EntityDTO entity;
		if (initializationType == EntityInitializationType.NEW) {
			entity = new EntityDTO(entityTypeId);

		} else if (initializationType == EntityInitializationType.BY_ENTITY) {
			entity = createEntityByEntity(sourceEntityDTO, entityTypeId);

		} else if (initializationType == EntityInitializationType.CLONE) {
			entity = cloneEntity(sourceEntityDTO);
		} else {
			throw new IllegalArgumentException("Unknown initializationType: '" + initializationType + "'");
		}

		// Every branch that does not throw reaches here, so each new entity gets initialization
		// processing after any mapping or cloning.
		internalEngine.processInitialization(entity);

		return entity;
	}

	@Override
	public EntityDTO processButton(Integer buttonId, EntityDTO entityDTO) {
		// Built-in ids map to create, update or delete, each with its own access check;
		// CREATE_AND_BACK and PROCESS_AND_BACK act like CREATE and UPDATE here.
		if (BACK_BUTTON_ID.equals(buttonId)) {
			// No actions

		} else if (CREATE_BUTTON_ID.equals(buttonId) || CREATE_AND_BACK_BUTTON_ID.equals(buttonId)) {
			createEntity(entityDTO);

		} else if (UPDATE_BUTTON_ID.equals(buttonId) || PROCESS_AND_BACK_BUTTON_ID.equals(buttonId)) {
			updateEntity(entityDTO);

		} else if (DELETE_BUTTON_ID.equals(buttonId)) {
			deleteEntity(entityDTO);

		} else if (SEARCH_BUTTON_ID.equals(buttonId)) {
			log.warn("TODO SEARCH button here");

		} else if (CLONE_BUTTON_ID.equals(buttonId)) {
			// Returns a plain copy, without the access check and display processing that
			// cloneEntity applies.
			return entityDTO.clone();
			
		} else {
			// For a custom button the stored version is loaded by primary key when the entity has
			// one, so the internal engine gets both the stored and the submitted versions; a null
			// entity or one without a key gets null.
			EntityDTO oldrecord = null;
			if (entityDTO != null && entityDTO.get(entityDTO.getKeyName()) != null) {
				oldrecord = QueryUtils.getRecordById(entityDTO.getEntityTypeId(), entityDTO.get(entityDTO.getKeyName()));
			}			
			internalEngine.processButton(buttonId, entityDTO, oldrecord);
		}

		return entityDTO;
	}

	/**
	 * Same dispatch as the two-argument overload, but for custom buttons the caller supplies the
	 * old version instead of having it loaded.
	 */
	public EntityDTO processButton(Integer buttonId, EntityDTO entityDTO, EntityDTO oldEntityDTO) {
		if (BACK_BUTTON_ID.equals(buttonId)) {
			// No actions

		} else if (CREATE_BUTTON_ID.equals(buttonId) || CREATE_AND_BACK_BUTTON_ID.equals(buttonId)) {
			createEntity(entityDTO);

		} else if (UPDATE_BUTTON_ID.equals(buttonId) || PROCESS_AND_BACK_BUTTON_ID.equals(buttonId)) {
			updateEntity(entityDTO);

		} else if (DELETE_BUTTON_ID.equals(buttonId)) {
			deleteEntity(entityDTO);

		} else if (SEARCH_BUTTON_ID.equals(buttonId)) {
			log.warn("TODO SEARCH button here");

		} else if (CLONE_BUTTON_ID.equals(buttonId)) {
			return entityDTO.clone();
			
		} else {
			internalEngine.processButton(buttonId, entityDTO, oldEntityDTO);
		}

		return entityDTO;
	}

	public void processTransition(Object transitionIdOrName, EntityDTO entityDTO) {
		// Transitions are allowed only with API access, not through the create or update rights.
		if (!entityAccess.hasApiAccess()) {
			accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canTransition", entityDTO.getTableName()));
		}

		internalEngine.processTransition(transitionIdOrName, entityDTO);
	}



	@Override
	public void processButton(Integer buttonId, List<EntityDTO> entityList) {
		// Each entity is processed in list order with the same id; an exception from any entity
		// stops the loop at that point.
		for (EntityDTO entity : entityList) {
			processButton(buttonId, entity);
		}
	}

	private void setContents(Integer entityTypeId, Integer userId) {
		// Rejecting a null id here keeps every later access lookup and query keyed by a real type.
		if (entityTypeId == null) {
			throw new IllegalArgumentException("EntityTypeId is NULL. Unable to initialize ExternalLogicEngine");
		}

		this.entityTypeId = entityTypeId;
		this.userId = userId;

		this.entityAccess = CacheManager.getInstance().getEntityAccess(this.entityTypeId);
	}

	@Override
	public EntityDTO updateEntity(EntityDTO entity) {
		if (!entityAccess.canUpdate(entity)) {
			accessDenied(localizationService.getLocalizedSystemMessage("AccessException.canUpdate", entity.getId(), entity.getTableName()));
		}

		internalEngine.processUpdate(entity);

		return entity;
	}

	/**
	 * Функция используется для получения списка записей с учетом ограничений.
	 * 
	 * @param query
	 *			 Объект для формирования запроса (SimpleQuery)
	 * @param qType
	 * 			 Тип формируемого запроса
	 *
	 * @return
	 *			 Список записей в представлении EntityDTO
	 *
	 */
	public List<EntityDTO> getEntityList(SimpleQuery query, QueryType qType) {
		if (query == null) {
			throw new IllegalArgumentException("Query is NULL");
		}

		// A null query type falls back to QueryType.DEFAULT_DISPLAY.
		qType = CommonUtils.nullSub(qType, QueryType.DEFAULT_DISPLAY);

		query = query.andWhere(this.entityAccess.getRestrictQuery());

		return query.getRecordList(qType);
	}

	/**
	 * Функция используется для получения количества записей с учетом ограничения.
	 * 
	 * @param query
	 *			 Объект для формирования запроса (SimpleQuery)
	 *
	 * @return
	 *			 Количетсво записей в запросе
	 *
	 */
	public Integer getCount(SimpleQuery query) {
		if (query == null) {
			throw new IllegalArgumentException("Query is NULL");
		}

		// Like getCount(String), the count covers only the rows the restrict query allows.
		query = query.andWhere(this.entityAccess.getRestrictQuery());

		return query.getCount();
	}

}
