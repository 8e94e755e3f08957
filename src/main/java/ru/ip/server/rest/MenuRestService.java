/*
 * Reads the current user's menu from UserMenuCache and turns it recursively into nested ordered
 * maps, which the JSON provider writes out. Any failure, including one inside the conversion, is
 * logged with the user id and turned into a response by toErrorResponse from ApiV2RestController.
 */
package ru.ip.server.rest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.UserMenuCache;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.utils.ContextUtils;

/**
 * The signed-in user's menu: the tree under the navigation menu of the user's role (UserMenuCache),
 * with localized names and built hrefs.
 */
@Path("/menu")
public class MenuRestService implements ApiV2RestController {
    private static final Log log = Log.getLogger(MenuRestService.class);

    @GET
    @GZIP
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserMenu() {
        try {
            // The conversion runs inside the try, so an exception from localization or href
            // building also reaches the error response.
            return Response.ok(toMap(UserMenuCache.getInstance().get(ContextUtils.getCurrentUserId()))).build();
        } catch (Exception e) {
            log.error("Failed to get the menu of userId=" + ContextUtils.getCurrentUserId(), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Recurses once per level of the tree. LinkedHashMap keeps the keys in this insertion order in
     * the JSON output.
     */
    private static Map<String, Object> toMap(Menu menu) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("menuId", menu.getMenuId());
        item.put("parentMenuId", menu.getParentMenuId());
        item.put("shortName", menu.getShortName());
        // shortName is passed through as stored, while menuName comes from LocalizationService.
        item.put("menuName", LocalizationService.getInstance().getLocalizedName(menu));
        item.put("menuType", menu.getMenuType());
        item.put("href", menu.buildHref());
        item.put("icon", menu.getIcon());
        item.put("sortOrder", menu.getSortOrder());
        // A leaf gets an empty children list.
        List<Map<String, Object>> children = menu.getChildren().stream().map(MenuRestService::toMap).collect(Collectors.toList());
        item.put("children", children);
        return item;
    }
}
