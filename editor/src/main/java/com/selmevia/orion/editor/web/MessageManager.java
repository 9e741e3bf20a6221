/*
 * Looks up the text for an enum key in the "messages" resource bundle for a locale. It falls back
 * to the key string, so a lookup never fails with an exception.
 */
package com.selmevia.orion.editor.web;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The editor's messages (messages.properties), by key. */
public class MessageManager {

    public enum MessageKeys {
        ERROR_TEMPLATE_NAME_BLANK("error.template.name.blank"), ERROR_TEMPLATE_EXISTS("error.template.exists"),
        ERROR_TEMPLATE_NAME_NUMERIC("error.template.name.numeric"), MEDIA_FIELD_FILENAME_TITLE("media.field.filename.title");

        private final String key;

        MessageKeys(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** The message in the locale, or the key itself when there is none. */
    public static String getMessage(MessageKeys key, Locale locale) {
        try {
            // getBundle falls back through the locale's parents to the base bundle; a missing
            // bundle and a missing key both throw MissingResourceException, which is caught below.
            return ResourceBundle.getBundle("messages", locale).getString(key.toString());
        } catch (MissingResourceException e) {
            return key.toString();
        }
    }
}
