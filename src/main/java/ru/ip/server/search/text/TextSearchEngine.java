package ru.ip.server.search.text;

public class TextSearchEngine {

    private TextSearchEngine() {
    }

    /**
     * A text is worth a text search when it holds at least one letter or digit.
     */
    public static boolean isSearchable(String text) {
        return text != null && text.codePoints().anyMatch(Character::isLetterOrDigit);
    }
}
