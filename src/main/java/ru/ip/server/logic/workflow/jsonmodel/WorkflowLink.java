package ru.ip.server.logic.workflow.jsonmodel;

import java.util.List;

/**
 * Jackson bean: a link of the workflow layout from one state to another, with its bend points.
 */
public class WorkflowLink {

	String source;
	String target;
	List<WorkflowCoordinate> vertices;

	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public List<WorkflowCoordinate> getVertices() {
		return vertices;
	}
	public void setVertices(List<WorkflowCoordinate> vertices) {
		this.vertices = vertices;
	}
}
