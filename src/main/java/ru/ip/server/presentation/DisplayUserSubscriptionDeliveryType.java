/*
 * Lists the ways a display subscription is delivered, each with its lowercase text form.
 */
package ru.ip.server.presentation;

public enum DisplayUserSubscriptionDeliveryType {

	ON_DATA_CHANGE("on_data_change"),
	SCHSDULED("scheduled");
	
	private String name;
	
	private DisplayUserSubscriptionDeliveryType(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		// Returns the lowercase name, not the constant name.
		return name;
	}

}
