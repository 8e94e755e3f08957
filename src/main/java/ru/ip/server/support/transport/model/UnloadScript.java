/*
 * Describes what an export should unload: filter flags, an optional period, an ordered list of
 * table entries, and SQL commands split into pre and post lists. One constructor fills it from a
 * stored export definition, reading the definition's flags and then three queries keyed by its id.
 * The no-argument constructor starts with false flags and empty lists, to be filled through
 * setters and addScriptEntry.
 */
package ru.ip.server.support.transport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

public class UnloadScript {
	private Boolean exportChangesByPeriod = false;
	private Boolean changedLogicByCurrentUser = false;
	private Boolean exportSubsystemLogic = false;
	private String subsystem;
	private DateTime periodStart;
	private DateTime periodEnd;

	List<String> preSqlCommands = new ArrayList<> ();
	List<UnloadScriptEntry> scriptEntries = new ArrayList<> ();
	List<String> postSqlCommands = new ArrayList<> ();
	
	public UnloadScript(){}
	
	public UnloadScript(EntityDTO exportData) {
		// Missing flags in the definition default to false.
		this.exportChangesByPeriod = exportData.getAsBooleanNullSub("exportAllChangedLogicByPeriod", false);		
		this.changedLogicByCurrentUser = exportData.getAsBooleanNullSub("changedLogicByCurrentUser", false);		
		this.exportSubsystemLogic = exportData.getAsBooleanNullSub("exportSubsystemLogic", false);
		this.subsystem = exportData.getAsString("subsystem");
		this.periodStart = exportData.getDateTime("periodStart");
		this.periodEnd = exportData.getDateTime("periodEnd");
		
		this.preSqlCommands = new ArrayList<>();
		this.postSqlCommands = new ArrayList<>();
				
		// Only active entries of this definition, in sortOrder order, become script entries.
		List<EntityDTO> exportEntryList = QueryUtils.select().from("exportdataentry")
				.where("isActive=1 and exportDataId=" + exportData.getId())	
				.orderBy("sortOrder").getRecordList();
		
		this.scriptEntries = exportEntryList.
				stream().map(
						UnloadScriptEntry::new
						).collect(Collectors.toList());
		
		// An isPostQuery of 0 or null marks a pre command, and 1 a post command, so each active
		// query lands in exactly one list, ordered by sortOrder.
		this.preSqlCommands = QueryUtils.select().from("sys_exportdataqueryentry")
				.where("isActive=1 and (isPostQuery=0 or isPostQuery is null) and exportDataId="+exportData.getId()).orderBy("sortOrder")
				.getStringList("sqlQuery");
		
		this.postSqlCommands = QueryUtils.select().from("sys_exportdataqueryentry")
				.where("isActive=1 and isPostQuery=1 and exportDataId="+exportData.getId()).orderBy("sortOrder")
				.getStringList("sqlQuery");
	}

	public Boolean getExportChangesByPeriod() {
		return exportChangesByPeriod;
	}

	public Boolean getChangedLogicByCurrentUser() {
		return changedLogicByCurrentUser;
	}

	public void setChangedLogicByCurrentUser(Boolean changedLogicByCurrentUser) {
		this.changedLogicByCurrentUser = changedLogicByCurrentUser;
	}

	public DateTime getPeriodStart() {
		return periodStart;
	}
	/**
	 * Setting a period also turns on export by period; neither bound is checked here.
	 */
	public void setPeriod(DateTime periodStart, DateTime periodEnd) {
		this.exportChangesByPeriod = true;
		this.periodStart = periodStart;
		this.periodEnd = periodEnd;
	}
	public DateTime getPeriodEnd() {
		return periodEnd;
	}
	public List<UnloadScriptEntry> getScriptEntries() {
		return scriptEntries;
	}
	public void setScriptEntries(List<UnloadScriptEntry> scriptEntries) {
		this.scriptEntries = scriptEntries;
	}
	
	public void addScriptEntry(Integer entityTypeId, String whereQuery) {
		this.scriptEntries.add(new UnloadScriptEntry(entityTypeId, whereQuery));
	}
	
	public void addScriptEntry(UnloadScriptEntry scriptEntry) {
		this.scriptEntries.add(scriptEntry);
	}

	public List<String> getPreSqlCommands() {
		return preSqlCommands;
	}

	public void setPreSqlCommands(List<String> preSqlCommands) {
		this.preSqlCommands = preSqlCommands;
	}

	public List<String> getPostSqlCommands() {
		return postSqlCommands;
	}

	public void setPostSqlCommands(List<String> postSqlCommands) {
		this.postSqlCommands = postSqlCommands;
	}
	
	/**
	 * Returns a new list, pre commands first and then post, so changing it leaves the script
	 * unchanged.
	 */
	public List<String> getAllSqlCommands() {
		List<String> allCommands = new ArrayList<>(getPreSqlCommands());
		allCommands.addAll(getPostSqlCommands());
		return allCommands;
	}

	public Boolean getExportSubsystemLogic() {
		return exportSubsystemLogic;
	}
	public String getSubsystem() {
		return subsystem;
	}
	
}
