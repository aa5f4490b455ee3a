/*
 * An app setting of zh-Hans, zh-Hant or en is returned as is; anything else falls back to the
 * first device locale, or the JVM default when that list is empty, and to en when the tag is
 * empty.
 */
package locale;

import android.content.res.Resources;
import android.os.LocaleList;

import app.lumaq.support.LumaUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class LocaleUtils {
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public static String languageTag() {
        Locale locale;
        String tag = LumaUtils.getAppLanguage();
        if (!"zh-Hans".equals(tag)
                && !"zh-Hant".equals(tag)
                && !"en".equals(tag)) {
            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
            locale = locales.isEmpty() ? Locale.getDefault() : locales.get(0);
            tag = locale.toLanguageTag();
            if (tag.isEmpty()) {
                return "en";
            }
        }
        return tag;
    }
}
