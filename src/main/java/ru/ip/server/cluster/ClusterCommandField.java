/*
 * Holds the JSON key names that ClusterCommand uses when it writes and reads command maps.
 */
package ru.ip.server.cluster;

public class ClusterCommandField {
	
	public final static String COMMAND = "clusterCommand";
	public final static String ENTITY_TYPE_ID = "entityTypeId";
	public final static String ENTITY_ID = "entityId";
	public final static String WORKSPACE_ID = "workspaceId";
	
	private ClusterCommandField() {}
}
