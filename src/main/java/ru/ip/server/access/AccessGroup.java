/*
 * Loads one access group record by id and fills its member user ids, either from the static
 * membership table or by running the group's stored SQL query, so membership can then be checked
 * with hasUser. The constructor does all loading. On failure it adds a localized error message to
 * the request context and rethrows. CALCULATION groups load no members.
 */
package ru.ip.server.access;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.RecordNotFoundException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class AccessGroup {
	private static final Log log = Log.getLogger(AccessGroup.class);

	public static final Integer ALL_USERS_GROUP_ID = 1;
	public static final Integer ADMINISTRATORS_GROUP_ID = 2;
	public static final String WORKSPACE_OWNERS_GROUP_NAME = "WORKSPACE_OWNERS";

	private Integer accessGroupId;
	private String displayName;
	private String groupType;
	private String shortName;
	/**
	 * Starts empty, so a CALCULATION group, whose members are not computed, reports no users.
	 */
	private List<Integer> userIds = new ArrayList<>();

	public AccessGroup(Integer accessGroupId) {
		try {
			EntityDTO accessGroupDTO = QueryUtils.select()
					.from(EntityNameConstants.ACCESSGROUP)
					.whereId(accessGroupId)
					.getRecord();
			setContents(accessGroupDTO);
		} catch (RecordNotFoundException rnfe) {
			String errorMessage = LocalizationService.getInstance().getLocalizedSystemMessage("AccessGroup.notFound", accessGroupId);
			ContextUtils.addMessage(errorMessage, MessageType.ERROR);
			throw new RecordNotFoundException(errorMessage);
		} catch (Exception t) {
			String errorMessage = LocalizationService.getInstance().getLocalizedSystemMessage("AccessGroup.calculationException",
					accessGroupId, ExceptionUtils.getCauseMessage(t));
			ContextUtils.addMessage(errorMessage, MessageType.ERROR);
			throw t;
		}
	}

	private void setContents(EntityDTO accessGroup) {
		// An empty record is treated as not found, so the constructor's not-found branch reports
		// it.
		if (CommonUtils.isEmpty(accessGroup)) {
			throw new RecordNotFoundException();
		}
		this.accessGroupId = accessGroup.getId();
		this.shortName = accessGroup.getShortName();
		this.groupType = accessGroup.getAsString("groupType");
		this.displayName = accessGroup.getAsString(FieldNameConstants.DISPLAY_NAME);
		AccessGroupType accessGroupType = AccessGroupType.fromString(groupType);
		if (accessGroupType == AccessGroupType.STATIC) {
			// Static members come from ACCESSGROUPUSER rows whose ACCESSGROUPID matches this
			// group.
			userIds = QueryUtils.select("userId")
					.from(EntityNameConstants.ACCESSGROUPUSER)
					.where("ACCESSGROUPID=:agid")
					.bind("agid", accessGroupId)
					.getIntegerList();
		} else if (accessGroupType == AccessGroupType.QUERY) {
			// The stored query is expected to return integer user ids.
			userIds = QueryUtils.getIntegerList(
					prepareAccessGroupQuery(accessGroup.getAsString("groupQuery")));
		} else if (accessGroupType == AccessGroupType.CALCULATION) {
			//TODO: implement
			log.warn("NO code provided");
		} else {
			log.warn("Unknown AccessGroup Type: '" + groupType + "', accessGroupId=" + accessGroupId);
			throw new IllegalArgumentException("Unknown AccessGroup Type: '" + groupType + "', accessGroupId=" + accessGroupId);
		}
		// Logs only for large groups above half the select result limit, e.g. with a limit of
		// 10000, more than 5000 users.
		if (CommonUtils.size(userIds) > Constants.SELECT_RESULT_MAX_SIZE / 2) {
			log.info("AccessGroup with shortName='" + shortName + "' initialized with "
					+ CommonUtils.size(userIds) + " users.");
		}
	}

	/**
	 * Quotes the column name user only in the exact form "select user as userId ", since USER is a
	 * reserved word in SQL; other spellings pass unchanged.
	 */
	private String prepareAccessGroupQuery(String query) {
		if (query != null && query.contains("select user as userId ")) {
			query = query.replace("select user as userId ", "select \"user\" as userId ");
			log.warn("Change accessGroup " + accessGroupId + " query from 'select user as userId ...' to 'select \"user\" as userId ...'");
		}
		return query;
	}

	/**
	 * Membership is a linear scan of the list loaded at construction time, so later membership
	 * changes are not seen.
	 */
	public boolean hasUser(Integer userId) {
		return userIds.contains(userId);
	}

	public Integer getAccessGroupId() {
		return accessGroupId;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Label used in log messages, e.g. "Managers (5)".
	 */
	public String getSignature() {
		return displayName + " (" + accessGroupId + ")";
	}

	public List<Integer> getUserIds() {
		return userIds;
	}

	public String getShortName() {
		return shortName;
	}
	/**
	 * A null or empty list both count as zero.
	 */
	public Integer size() {
		return (userIds == null || userIds.isEmpty()) ? 0 : userIds.size();
	}

	@Override
	public String toString() {
		return "AccessGroup [accessGroupId=" + accessGroupId + ", groupType=" + groupType + ", userIds=" + userIds + "]";
	}
}
