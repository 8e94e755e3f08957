package ru.ip.server.cluster;

public class ActuatorHealthService {
	public final static String UP_STATUS = "UP";
	public final static String DOWN_STATUS = "DOWN";

	private ActuatorHealthService() {
	}

	public static String getLivenessStatus() {
		//if server has started execution of this code - then it's already UP
		return UP_STATUS;
	}

	public static String getReadinessStatus() {
		//if server has started execution of this code - then it's already UP
		return UP_STATUS;
	}
}
