/*
 * Describes one native SQL query to run in a workspace: the SQL text, its named bindings, a paging
 * window made of a start row and a row count, a timeout and a case-insensitivity flag. The row
 * count is capped by defaultSize, and invalid windows are rejected when they are set.
 */
package ru.ip.server.database;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;

public class DatabaseQueryDefinition {
	private final Integer workspaceId;
	private final String sqlQuery;
	private final Map<String, Object> bindings;
	
	private Integer startRow;
	private Integer count;
	
	private Integer queryTimeout;
	private boolean caseInsensitive = true;
	/**
	 * Upper bound for count and the default finish row; it is SELECT_RESULT_MAX_SIZE unless the
	 * constructor is given another value.
	 */
	private final int defaultSize;
	private static final String START_ROW_EQUALS_FINISH_ROW_ERROR = "startRow can't be equals finishRow (startRow=%s, finishRow=%s)";
	
	public DatabaseQueryDefinition(Integer workspaceId, String sqlQuery){
		this(workspaceId, sqlQuery, new HashMap<String, Object>());
	}
	
	public DatabaseQueryDefinition(Integer workspaceId, String sqlQuery, Map<String, Object> bindings) {
		this(workspaceId, sqlQuery, bindings, Constants.SELECT_RESULT_MAX_SIZE.intValue());
	}
	
	public DatabaseQueryDefinition(Integer workspaceId, String sqlQuery, Map<String, Object> bindings, int defaultFetchSize) {
		this.workspaceId = workspaceId;
		this.sqlQuery = sqlQuery;
		this.bindings = bindings;
		// The window starts at row 0 with no count, so getCount is empty until a limit is set; the
		// timeout comes from system properties.
		this.startRow = 0;
		this.queryTimeout = SystemProperties.getInstance().getDbQueryTimeout();
		this.defaultSize = defaultFetchSize;
	}
	
	public Integer getWorkspaceId() {
		return workspaceId;
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public Map<String, Object> getBindings() {
		return bindings;
	}
	
	public Integer getStartRow() {
		return startRow;
	}

	public Optional<Integer> getCount() {
		return Optional.ofNullable(count);
	}
	
	public Integer getQueryTimeout() {
		return queryTimeout;
	}

	public void setQueryTimeout(Integer queryTimeout) {
		this.queryTimeout = queryTimeout;
	}
	
	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}

	public void setCaseInsensitive(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}

	/**
	 * A missing finish row means defaultSize. Example: setLimit(10, 30) gives startRow 10 and
	 * count 20, while equal rows give count 0 and throw.
	 */
	public void setLimit(Integer startRow, Integer finishRow) {
		startRow = CommonUtils.emptySub(startRow, 0);
		finishRow = CommonUtils.emptySub(finishRow, defaultSize);
		setStartRowWithCount(startRow, finishRow - startRow);
	}
	
	/**
	 * A missing start row becomes 0. A null count, or one above defaultSize, is capped to
	 * defaultSize, and a count below 1 throws ValidationException.
	 */
	public void setStartRowWithCount(Integer startRow, Integer count) {
		this.startRow = CommonUtils.emptySub(startRow, 0);
		if (count==null || count > defaultSize) {
			this.count = defaultSize;
		} else if (count < 1) {
			throw new ValidationException(String.format(START_ROW_EQUALS_FINISH_ROW_ERROR, startRow, startRow));
		} else {
			this.count = count;
		}
	}

	@Override
	public String toString() {
		return "workspaceId=" + workspaceId + "\n" +
			   "sqlQuery=" + sqlQuery + "\n" +
		       "bindings=" + bindings + "\n" +
			   "startRow=" + startRow + ", count=" + count + "\n" +
		       "queryTimeout=" + queryTimeout ;
	}
}
