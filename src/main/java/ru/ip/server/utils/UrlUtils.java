/*
 * Builds links to entity records and extracts URLs from free text. The full link joins the system
 * base URL with the view name of the entity type's default list display, read through
 * CacheManager. The short form is a bare hash fragment addressed by entity type id. When a table
 * name has no entity description, a plain-text label is returned instead.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;

public class UrlUtils {

    private UrlUtils() {
    }

    public static String getBaseUrl() {
        return SystemUtils.getBaseURL();
    }

    /**
     * A null or empty entity yields just the base URL; otherwise the record's key value is used as
     * the id.
     */
    public static String getUrlToRecord(EntityDTO entity) {
        if (entity == null || entity.isEmpty()) {
            return SystemUtils.getBaseURL();
        }

        return getUrlToRecord(entity.getEntityTypeId(), entity.getAsInteger(entity.getKeyName()));
    }

    public static String getUrlToRecord(Integer entityTypeId, Integer entityId) {
        StringBuilder urlSb = new StringBuilder(SystemUtils.getBaseURL());

        if (entityTypeId == null || entityId == null) {
            return urlSb.toString();
        }

        Integer ddId = CacheManager.getInstance().getDefaultDisplayDescriptionId(entityTypeId, ViewType.LIST);
        DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(ddId);
        // Example: view name orders and id 42 append /#/orders/42 to the base URL.
        urlSb.append("/#/").append(dd.getViewName())
                .append("/").append(entityId);

        return urlSb.toString();
    }

    public static String getShortUrlToRecord(String tableName, Integer entityId) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        if (eDescription == null || eDescription.isEmpty()) {
            return tableName + " #" + entityId;
        }
        return getShortUrlToRecord(eDescription.getEntityTypeId(), entityId);
    }

    public static String getShortUrlToRecord(Integer entityTypeId, Integer entityId) {
        StringBuilder sb = new StringBuilder();
        // Example: type 5 and record 42 give #/entity/5/edit/42, with no base URL in front.
        sb.append("#/entity").append("/").append(entityTypeId).append("/").append("edit").append("/").append(entityId);
        return sb.toString();
    }

    public static List<String> getUrls(String text) {
        List<String> urls = new ArrayList<>();
        // The last character may not be ?, !, :, comma, period or semicolon, so a link followed by
        // a full stop or comma is matched without that punctuation; text with no match gives an
        // empty list.
        Pattern URL_PATTERN = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group(0));
        }
        return urls;
    }
}
