package ru.ip.server.logic.workflow.jsonmodel;

/**
 * Jackson bean: the position of a workflow state on the layout.
 */
public class WorkflowCoordinate {

	Double x;
	Double y;

	public Double getX() {
		return x;
	}
	public void setX(Double x) {
		this.x = x;
	}
	public Double getY() {
		return y;
	}
	public void setY(Double y) {
		this.y = y;
	}
}
