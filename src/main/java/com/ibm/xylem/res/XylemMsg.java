package com.ibm.xylem.res;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message table of Xylem. A message is looked up by key and its argument put in the
 * pattern's first place.
 */
public class XylemMsg extends ListResourceBundle {
    private static final Object[][] s_contents = {
        {"ERR_SYSTEM", "{0}"},
    };

    protected Object[][] getContents() {
        return s_contents;
    }

    private static ResourceBundle s_bundle;

    public static String createXylemMessage(String key, String argument) {
        if (s_bundle == null) {
            s_bundle = ResourceBundle.getBundle(XylemMsg.class.getName());
        }
        String pattern;
        try {
            pattern = s_bundle.getString(key);
        } catch (MissingResourceException e) {
            return key + ": " + argument;
        }
        return MessageFormat.format(pattern, new Object[] {argument});
    }
}
