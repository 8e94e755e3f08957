package ru.ip.server.rest.v2.service;

//Все как в списке, но с геоточками
public class GeoMapDataService extends PlainListDataService
{

}
