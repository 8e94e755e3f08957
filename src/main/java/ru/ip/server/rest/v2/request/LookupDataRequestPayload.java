/*
 * Holds a word fragment and a Paging window for a lookup query, as a plain bean with getters and
 * setters.
 */
package ru.ip.server.rest.v2.request;

public class LookupDataRequestPayload {
    private String wordPart;
    private Paging paging;

    public String getWordPart() {
        return wordPart;
    }

    public void setWordPart(String wordPart) {
        this.wordPart = wordPart;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }
}
