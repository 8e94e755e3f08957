/*
 * Pairs a Hibernate type name with the Java class name it maps to. The one-argument constructor
 * uses the same name for both, so java.lang.Long yields java.lang.Long from each getter.
 */
package ru.ip.server.common;

public class HibernateJavaMapping {
	private final String hibernateType;
	private final String javaType;

	HibernateJavaMapping(String hibernateType, String javaType) {
		this.hibernateType = hibernateType;
		this.javaType = javaType;
	}

	HibernateJavaMapping(String commonType) {
		this.hibernateType = commonType;
		this.javaType = commonType;
	}

	public String getHibernateType() {
		return hibernateType;
	}

	public String getJavaType() {
		return javaType;
	}

	@Override
	public String toString() {
		return "[hibernateType=" + hibernateType + ", javaType=" + javaType + "]";
	}
}
