/*
 * Finds ids of named-license users for a license. It first collects the roles whose cached module
 * set contains the license's module, then queries users flagged isNamedLicense in those roles. It
 * also clears NamedLicenseUserIdsCache, which it never reads itself.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class UserNamedLicenseService {

	private static final Log log = Log.getLogger(UserNamedLicenseService.class);

	public List<Integer> getNamedUserIds(LicenseName licenseName, Integer limit) {

		// A null or zero limit, or a null license, returns an empty list before any query runs.
		if (limit == null || limit == 0 || licenseName == null)
			return new ArrayList<>();

		LicenseModule licenseModule = LicenseModule.getModuleByLicenseName(licenseName);
		List<Integer> allRoleIds = QueryUtils.select().from(EntityNameConstants.ROLE).getIds();
		List<Integer> moduleRoleIds = new ArrayList<>();
		for (Integer roleId : allRoleIds) {
			// Each role id costs one RoleModulesCache lookup; only roles whose module set contains
			// the license's module are kept.
			if (RoleModulesCache.getInstance().get(roleId).contains(licenseModule)) {
				moduleRoleIds.add(roleId);
			}
		}
		// With no matching role, the user query is skipped and the result is empty.
		if (CommonUtils.isEmpty(moduleRoleIds)) {
			log.info("NO Roles found for licenseName=" + licenseName);
			return new ArrayList<>();
		}

		return QueryUtils.select().from(EntityNameConstants.USER).where("isNamedLicense=1 and roleId in (:_r_ids)")
				.bind("_r_ids", moduleRoleIds).limit(0, limit).getIds();

	}

	public void resetNamedLicenseCache() {
		NamedLicenseUserIdsCache.getInstance().invalidateAll();
	}
}
