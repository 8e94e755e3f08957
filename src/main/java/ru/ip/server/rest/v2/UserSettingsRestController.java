/*
 * Lets the current user save per-display settings and manage favorite displays over REST under
 * /v2/user_settings. The save endpoint unpacks a loosely typed JSON map and stores the values
 * either as the user's own settings or as system settings for the display. The favorites endpoints
 * read and delete DisplayUserSettings records flagged as favorites. getFavoritesList is used by
 * the save, list and delete handlers. It queries the current user's favorite records together with
 * each display's chained table and view names, and returns an empty list when favorites metadata
 * is absent or the query fails.
 */
package ru.ip.server.rest.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.rest.client.RestClientUtils;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.rest.v2.response.favorites.FavoritesItemResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/user_settings")
public class UserSettingsRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(UserSettingsRestController.class);

    @POST
    @Path("/display/save/{displayId : \\d+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveDisplaySettings(@PathParam("displayId") int displayId, Map<String, Object> displaySettingsMap) {
        try {
            // Missing boolean flags default to false and a missing favoritesId defaults to 0. The
            // filter arrives as an encoded JSON string and is decoded into a map before saving.
            Map<String, Object> paramValues = (Map<String, Object>) displaySettingsMap.get("paramValues");
            Map<String, Object> filterQuery = RestClientUtils.encodedJsonToMap(CastUtils.getStringValue(displaySettingsMap.get("filter")));
            String baseFormDefinition = CastUtils.getStringValue(displaySettingsMap.get("baseFormDefinition"));
            String searchFormDefinition = CastUtils.getStringValue(displaySettingsMap.get("searchFormDefinition"));
            List<String> groupByFields = CastUtils.getStringArray(displaySettingsMap.get("groupByFields"));
            List<String> orderByFields = CastUtils.getStringArray(displaySettingsMap.get("sortByFields"));
            Boolean isSystem = CommonUtils.nullSub(CastUtils.getBooleanValue(displaySettingsMap.get("isSystem")), false);
            Boolean isFavorites = CommonUtils.nullSub(CastUtils.getBooleanValue(displaySettingsMap.get("isFavorites")), false);
            String displayName = CastUtils.getStringValue(displaySettingsMap.get("displayName"));
            Integer favoritesId = CommonUtils.nullSub(CastUtils.getIntegerValue(displaySettingsMap.get("favoritesId")), 0);
            String pinnedColumnDefinition = CastUtils.getStringValue(displaySettingsMap.get("pinnedColumnDefinition"));
            // isSystem selects where the settings are stored. User settings take the favorites
            // flag, favoritesId and display name. System settings take the search form definition
            // instead and do not use those three values.
            if (!isSystem) {
                DisplayUserSettings.setDisplayUserSettings(displayId, paramValues, filterQuery, baseFormDefinition, groupByFields, orderByFields, isFavorites, favoritesId, displayName, pinnedColumnDefinition);
            } else {
                DisplayUtils.saveDisplaySystemSettings(displayId, filterQuery, baseFormDefinition, searchFormDefinition, groupByFields, orderByFields, pinnedColumnDefinition);
            }
            SingleObjectResponse response = new SingleObjectResponse();
            // A favorite save returns the refreshed favorites list alongside the result, so the
            // client gets the updated list without a separate GET.
            if (isFavorites) {
                Map<String, Object> body = new HashMap<>();
                body.put("favorites", getFavoritesList());
                body.put("result", "OK");
                response.setContents(body);
            } else {
                response.setContents(Collections.singletonMap("result", "OK"));
            }
            return toSuccessResponse(response);
        } catch (Exception e) {
            log.error("Failed to save DisplayUserSettings for displayId=" + displayId, e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/favorites/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFavorites() {
        try {
            // Returns the bare list instead of a wrapped response object. getFavoritesList handles
            // its own query errors, so this catch covers only failures outside that query.
            return Response.status(Response.Status.OK).entity(getFavoritesList()).build();
        } catch (Exception e) {
            log.error("Failed to get Favorites", e);
            return toErrorResponse(e);
        }
    }

    @DELETE
    @Path("/favorites/{favoritesId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteFavoriteDisplay(@PathParam("favoritesId") int favoritesId) {
        String settingsDescription = "Display user settings with id " + favoritesId;
        try {
            // Checks run in order: existence, then the favorites flag, then ownership by the
            // current user's id. Each failed check returns an error response and deletes nothing.
            final EntityDTO settingsDTO = QueryUtils.getRecordById("DisplayUserSettings", Integer.valueOf(favoritesId));
            if (settingsDTO == null) {
                return toErrorResponse(new NotFoundException("There is no " + settingsDescription));
            }

            if (!settingsDTO.getAsBooleanNullSub("isFavorites", false)) {
                return toErrorResponse(new IllegalArgumentException(settingsDescription + " isn't favorites settings"));
            }

            if (!ContextUtils.getCurrentUserId().equals(settingsDTO.getAsInteger("userId"))) {
                return toErrorResponse(new AccessException(settingsDescription + " isn't your settings"));
            }

            settingsDTO.doDelete();

            SingleObjectResponse response = new SingleObjectResponse();
            Map<String, Object> body = new HashMap<>();
            // The list is read after the delete, so it no longer contains the removed record.
            body.put("favorites", getFavoritesList());
            body.put("result", settingsDescription + " was deleted");
            response.setContents(body);

            return toSuccessResponse(response);
        } catch (Exception e) {
            log.error("Failed to delete " + settingsDescription, e);
            return toErrorResponse(e);
        }
    }

    private List<FavoritesItemResponse> getFavoritesList() {
        // Without favorites metadata, no query is attempted.
        if (!DisplayUserSettings.hasFavoritesMetadata()) {
            return Collections.emptyList();
        }
        try {
            // The chained column names are lowercased here, and their values are later read from
            // the record map under the same names wrapped in double quotes.
            String joinedTableName = QueryBuilderHelper.makeJoinChain("displayId", "tableName").toLowerCase();
            String joinedViewName = QueryBuilderHelper.makeJoinChain("displayId", "viewName").toLowerCase();
            return QueryUtils.select(Arrays.asList("displayUserSettingsId", "displayId", "displayName", joinedTableName, joinedViewName))
                    .from("DisplayUserSettings")
                    .where("isFavorites = 1 and userid = :userid")
                    .bind("userId", ContextUtils.getCurrentUserId())
                    .getRecordList()
                    .stream()
                    .map(r -> new FavoritesItemResponse(
                            r.getAsInteger("displayUserSettingsId"),
                            r.getAsInteger("displayId"),
                            r.getAsString("displayName"),
                            CastUtils.getStringValue(r.getFieldList().get("\"" + joinedTableName + "\"")),
                            CastUtils.getStringValue(r.getFieldList().get("\"" + joinedViewName + "\"")))
                    ).collect(Collectors.toList());
        } catch (Exception e) {
            // Errors are logged and replaced by an empty list, so callers cannot tell a failure
            // from a user having no favorites.
            log.error("Failed getFavoritesList for user " + ContextUtils.getCurrentUserId() + ": " + ExceptionUtils.getCauseMessage(e), e);
            return Collections.emptyList();
        }
    }
}
