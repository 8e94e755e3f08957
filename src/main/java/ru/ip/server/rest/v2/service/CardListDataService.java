package ru.ip.server.rest.v2.service;

/**
 * Cards are loaded as a plain list; the client lays the rows out as cards.
 */
public class CardListDataService extends PlainListDataService {
}
