/*
 * Holds a workflow's links and state coordinates as two string-keyed maps and converts the whole
 * object to and from JSON with Jackson. Jackson reads and writes the maps through the getters and
 * setters as the properties links and states.
 */
package ru.ip.server.logic.workflow.jsonmodel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class WorkflowJsonDefinition {
	
	Map<String, WorkflowLink> links;
	Map<String, WorkflowCoordinate> states;
	
	public Map<String, WorkflowLink> getLinks() {
		return links;
	}
	public void setLinks(Map<String, WorkflowLink> links) {
		this.links = links;
	}
	public Map<String, WorkflowCoordinate> getStates() {
		return states;
	}
	public void setStates(Map<String, WorkflowCoordinate> states) {
		this.states = states;
	}
	
	/**
	 * A new ObjectMapper is made on each call. With Jackson's default settings, a JSON property
	 * other than links or states makes readValue throw.
	 */
	public static WorkflowJsonDefinition fromJson(String jsonDef) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.readValue(jsonDef, WorkflowJsonDefinition.class);
	}
	
	public static String toJson(WorkflowJsonDefinition jsonDefinition) throws JsonProcessingException {
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writeValueAsString(jsonDefinition);
	}

}
