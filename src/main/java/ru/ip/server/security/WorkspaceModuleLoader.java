/*
 * Builds a workspace's license module list from its Workspace record: PORTAL first, then the
 * module named by the record's tariff_name field.
 */
package ru.ip.server.security;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.QueryUtils;

public class WorkspaceModuleLoader {

	private WorkspaceModuleLoader() {
	}

	/**
	 * Загружает для воркспейса модуль PORTAL и модуль тарифа
	 */
	public static List<LicenseModule> getWorkspaceModules(Integer workspaceId) {
		EntityDTO workspaceDTO = QueryUtils.select().from("Workspace").whereId(workspaceId).skipLinkedFields(true)
				.skipCalculatedFields(true).getRecord();

		// A missing workspace raises a ValidationException rather than returning an empty list.
		if (workspaceDTO == null) {
			throw new ValidationException("Workspace with id=" + workspaceId + " not found");
		}
		LicenseModule workspaceTariff = LicenseModule.fromString(workspaceDTO.getAsString("tariff_name"));

		// The result is a read-only list of exactly two entries, so callers must not try to modify
		// it.
		return Collections.unmodifiableList(Stream.of(LicenseModule.PORTAL, workspaceTariff).collect(Collectors.toList()));
	}
}
