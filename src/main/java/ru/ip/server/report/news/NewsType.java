/*
 * Kinds of news feed item, held in NewsItemDTO.newsType.
 */
package ru.ip.server.report.news;

public enum NewsType {
    REGISTRATION,
    UPDATE,
    COMMENT,
    PUBLICATION,
    PUSH_MESSAGE;
}
