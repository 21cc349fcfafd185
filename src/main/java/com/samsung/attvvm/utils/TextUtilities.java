package com.samsung.attvvm.utils;

/**
 * Text helpers for the message list.
 */
public class TextUtilities {
    /** Longest snippet kept for a transcript. */
    private static final int MAX_SNIPPET_LENGTH = 200;

    /**
     * One line of the transcript for the list: white space and line breaks collapsed to single
     * spaces, trimmed and cut to MAX_SNIPPET_LENGTH characters.
     */
    public static String makeSnippetFromPlainText(String text) {
        String snippet = text.replaceAll("\\s+", " ").trim();
        return snippet.length() > MAX_SNIPPET_LENGTH
                ? snippet.substring(0, MAX_SNIPPET_LENGTH) : snippet;
    }
}
