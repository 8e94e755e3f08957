/*
 * Returns one page of events from the news feed attached to a display, rejecting a display with no
 * news feed id with a ServerException and reading the feed through a NewsFeedService built for
 * each call from the cached feed description.
 */
package ru.ip.server.rest.v2.service;

import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.ServerException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.report.news.NewsFeedEngine;
import ru.ip.server.report.news.NewsFeedService;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.NewsFeedResponse;

public class NewsDataService implements ViewDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {

        Integer newsFeedId = displayDescription.getNewsFeedId();

        if (newsFeedId == null)
            throw new ServerException("newsFeedId не определен для displayId=" + displayDescription.getDisplayId());

        NewsFeedResponse newsFeedResponse = new NewsFeedResponse(displayDescription);

        // Without client paging, the first page is requested: start row 0 and
        // NewsFeedEngine.DEFAULT_PAGE_SIZE events.
        Paging paging = Optional.ofNullable(request.getPaging()).orElse(new Paging(0, NewsFeedEngine.DEFAULT_PAGE_SIZE));

        NewsFeedService newsFeedService = new NewsFeedService(CacheManager.getInstance().getNewsFeedDescription(newsFeedId));

        newsFeedResponse.setContents(newsFeedService.getNewsEvents(paging.getStartRow(), paging.getCount()));

        return newsFeedResponse;
    }
}
