// Stand-in for the Kingdee Cosmic platform's multi-language resources: gives the default (Chinese) text.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String defaultText, String resKey, String resourceId) {
        return defaultText;
    }

    public static String loadKDString(String defaultText, String resKey, String resourceId, Object... args) {
        return args == null || args.length == 0 ? defaultText : MessageFormat.format(defaultText, args);
    }
}
