/*
 * Exposes the current user's notification feed and subscription settings under /v2/notifications,
 * always acting on ContextUtils.getCurrentUserId(). The feed endpoints turn user messages into
 * NewsItemDTO objects through NewsUtils and return them as maps inside a ListRecordResponse. The
 * /all endpoint also merges news publications into the feed and, after building the list, marks
 * publications as read and flushes the user's messages, while /messages only reads. The
 * subscription and show endpoints pass the request on to NotificationUtils or UserMessageUtils and
 * reply with an empty BaseServerResponse. Every endpoint catches any exception, logs it and
 * returns toErrorResponse.
 */
package ru.ip.server.rest.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.report.news.NewsFeedEngine;
import ru.ip.server.report.news.NewsItemDTO;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.NewsUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.UserMessageUtils;

@Path("/v2/notifications")
public class NotificationsRestController implements ApiV2RestController{
    /**
     * Shared static logger that the catch blocks use to record failures.
     */
    private static final Log log = Log.getLogger(NotificationsRestController.class);

    @GET
    @GZIP
    @NoCache
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPublications() {
        try {
            // Publications come first in the list and the user's messages are appended after them,
            // so the feed keeps that order.
            List<NewsItemDTO> allPublications = NewsFeedEngine.getPublicationList();
            List<EntityDTO> userMessages = UserMessageUtils.getAllMessagesFromDB(ContextUtils.getCurrentUserId());
            userMessages.forEach(userMessage -> allPublications.add(NewsUtils.getPublicationItemByUserMessage(userMessage)));
            ListRecordResponse listRecordResponse = new ListRecordResponse();
            // Each item becomes a map through NewsItemDTO::toMap before it is sent, so the
            // response holds plain maps.
            listRecordResponse.setContents(allPublications.stream().map(NewsItemDTO::toMap).collect(Collectors.toList()));
            // Marking as read and flushing happen only after the contents are built, so this
            // response still lists every item; if either step throws, the catch returns an error
            // response instead of the built list.
            NewsUtils.markAllPublicationsAsRead(ContextUtils.getCurrentUserId());
            UserMessageUtils.flushMessages(ContextUtils.getCurrentUserId());
            return toSuccessResponse(listRecordResponse);
        } catch (Exception e){
            log.error("Failed to load all notifications.", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @GZIP
    @NoCache
    @Path("/messages")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserMessages() {
        try {
            List<NewsItemDTO> allPublications = new ArrayList<>();
            // Only messages not yet shown are loaded and no publications are added; this endpoint
            // changes no read or shown state itself.
            List<EntityDTO> userMessages = UserMessageUtils.getNotShownMessagesFromDB(ContextUtils.getCurrentUserId());
            userMessages.forEach(userMessage -> allPublications.add(NewsUtils.getPublicationItemByUserMessage(userMessage)));
            ListRecordResponse listRecordResponse = new ListRecordResponse();
            listRecordResponse.setContents(allPublications.stream().map(NewsItemDTO::toMap).collect(Collectors.toList()));
            return toSuccessResponse(listRecordResponse);
        } catch (Exception e){
            log.error("Failed to load all user messages.", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/subscriptions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserSubscriptions(){
        try {
            ListRecordResponse listRecordResponse = new ListRecordResponse();
            // The subscription list from NotificationUtils is sent as the response contents as it
            // is returned.
            listRecordResponse.setContents(NotificationUtils.getUserSubscriptions(ContextUtils.getCurrentUserId()));
            return toSuccessResponse(listRecordResponse);
        } catch (Exception e){
            log.error("Failed to get subscriptions.", e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/subscriptions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setUserSubscriptions(List<Map<String, Object>> notifications){
        try {
            // The JSON body, a list of maps, is passed unchanged to NotificationUtils for the
            // current user; the reply carries no data.
            NotificationUtils.setUserSubscriptions(ContextUtils.getCurrentUserId(), notifications);
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e){
            log.error("Failed to set subscriptions.", e);
            return toErrorResponse(e);
        }
    }

    @POST
    @GZIP
    @NoCache
    @Path("/show/{messageId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response showNotification(@PathParam("messageId") int messageId){
        try {
            // messageId arrives as an int converted by JAX-RS from the path and is passed to
            // UserMessageUtils for the current user.
            UserMessageUtils.showMessageToUser(ContextUtils.getCurrentUserId(), messageId);
            return toSuccessResponse(new BaseServerResponse());
        } catch(Exception e) {
            log.error("Failed show message with messageId=" + messageId);
            return toErrorResponse(e);
        }
    }

    @POST
    @GZIP
    @NoCache
    @Path("/subscribe/{notificationShortName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response subscribe(@PathParam("notificationShortName") String notificationShortName){
        try {
            // Turns on the subscription named in the path for the current user; a failure is
            // logged with that name and returned as an error response.
            NotificationUtils.subscribe(ContextUtils.getCurrentUserId(), notificationShortName);
            return toSuccessResponse(new BaseServerResponse());
        } catch(Exception e) {
            log.error("Failed to enable subscription to notification: " + notificationShortName);
            return toErrorResponse(e);
        }
    }

    @POST
    @GZIP
    @NoCache
    @Path("/unsubscribe/{notificationShortName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response unsubscribe(@PathParam("notificationShortName") String notificationShortName){
        try {
            // Counterpart of subscribe: turns off the named subscription for the current user.
            NotificationUtils.unsubscribe(ContextUtils.getCurrentUserId(), notificationShortName);
            return toSuccessResponse(new BaseServerResponse());
        } catch(Exception e) {
            log.error("Failed to disable subscription to notification: " + notificationShortName);
            return toErrorResponse(e);
        }
    }
}
