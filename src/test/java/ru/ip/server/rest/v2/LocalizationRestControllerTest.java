/*
 * Creates three web client texts through the batch API: login in Russian and English, and logout
 * only in English. It then reads back the Russian texts and the keys that Russian lacks, both for
 * one language and for all languages.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestSupport;

class LocalizationRestControllerTest {

    @Test
    void webTextsOfALanguageAndTheKeysItLacks() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.Reply created = rest.post("/v2/xapi/batch/localizedName/create",
                    "[{\"localization\":\"ru\",\"tablename\":\"_web_client\",\"internalname\":\"login\",\"displayname\":\"Войти\"},"
                    + "{\"localization\":\"en\",\"tablename\":\"_web_client\",\"internalname\":\"login\",\"displayname\":\"Sign in\"},"
                    + "{\"localization\":\"en\",\"tablename\":\"_web_client\",\"internalname\":\"logout\",\"displayname\":\"Sign out\"}]");
            assertEquals(200, created.status, created.body);

            // Only the ru row of _web_client is returned, keyed by internal name.
            assertEquals("{\"login\":\"Войти\"}", rest.get("/v2/localization/web/ru").body);
            // logout exists in en but not in ru, so it is reported as tablename|internalname| with
            // a trailing separator.
            assertEquals("[\"_web_client|logout|\"]", rest.get("/v2/localization/missed/ru").body);
            // Without a language, missing keys are grouped per language; en has both keys, so only
            // ru appears.
            assertEquals("{\"ru\":[\"_web_client|logout|\"]}", rest.get("/v2/localization/missed").body);
        }
    }
}
