package ru.ip.server.rest.m.v1.response;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.Server2ClientConverter;

/**
 * Factory to create all supported mobile API response object
 *
 * Creates or fills all necessary fields of mobile-based request
 * Uses {@link Server2ClientConverter#toClientDTO(EntityDTO, EntityDescription, Boolean) } for all EntityDTOs inner fields
 *
 */
public class MobileResponseFactory {

	private MobileResponseFactory() { }

    /**
     * Convert entity DTO to API response object.
     * @param record - data holder
     * @param description entity metadata
     * @return ready to transform api response
     */
	public static SingleRecordResponse createSingleResponse(EntityDTO record, EntityDescription description) {
		SingleRecordResponse result = new SingleRecordResponse();
		result.setContents(Server2ClientConverter.toClientDTO(record, description, true));
		return result;
	}
}
