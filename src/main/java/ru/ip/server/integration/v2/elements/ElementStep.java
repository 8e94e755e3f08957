/*
 * One named segment of an element path, with an order that can pick a list item.
 */
package ru.ip.server.integration.v2.elements;

public interface ElementStep {

     String getName();

     int getOrder();
}
