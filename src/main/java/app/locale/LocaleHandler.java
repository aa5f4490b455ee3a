/*
 * Turns the device's locale configuration into a flat list of strings, four per locale, and sends
 * it as "setLocale" through the channel's primary handler. parseLocale goes the other way for a
 * single tag. The constructor installs a listener built from this handler as the channel's
 * secondary.
 */
package app.locale;

import app.devicemodel.RelightSyncHelper;
import app.image.NativeBridgeHandler;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class LocaleHandler {
   public final Context context;
   public final NativeBridgeHandler channel;

   public LocaleHandler(Context context, NativeBridgeHandler channel) {
      io.flutter.plugin.editing.a_2 listener = new io.flutter.plugin.editing.a_2(this, 6);
      this.context = context;
      this.channel = channel;
      channel.secondary = listener;
   }

   public static Locale parseLocale(String tag) {
      Locale.Builder builder = new Locale.Builder();
      // Underscores become hyphens, so "zh_Hans_CN" and "zh-Hans-CN" split the same way into
      // language, optional script and optional region.
      String[] parts = tag.replace('_', '-').split("-");
      builder.setLanguage(parts[0]);
      int regionIndex;
      // a four-letter second part is a script subtag
      if (parts.length > 1 && parts[1].length() == 4) {
         builder.setScript(parts[1]);
         regionIndex = 2;
      } else {
         regionIndex = 1;
      }

      // Only a part of two or three characters is taken as the region, such as "US" or "419". For
      // "en-US" regionIndex is 1 and for "zh-Hans-CN" it is 2; a part of any other length is
      // ignored.
      if (parts.length > regionIndex && parts[regionIndex].length() >= 2 && parts[regionIndex].length() <= 3) {
         builder.setRegion(parts[regionIndex]);
      }

      return builder.build();
   }

   public final void sendLocales(Configuration configuration) {
      LocaleList localeList = configuration.getLocales();
      ArrayList locales = new ArrayList();
      int index = 0;

      // Copies the LocaleList into a plain list in index order.
      for(int size = localeList.size(); index < size; ++index) {
         locales.add(localeList.get(index));
      }

      NativeBridgeHandler handler = this.channel;
      // Absent subtags are still added as empty strings, so two locales give eight entries and
      // each group starts at a multiple of four.
      ArrayList localeParts = new ArrayList();
      Iterator iterator = locales.iterator();

      // each locale is sent as language, country, script and variant
      while(iterator.hasNext()) {
         Locale locale = (Locale)iterator.next();
         locale.getLanguage();
         locale.getCountry();
         locale.getVariant();
         localeParts.add(locale.getLanguage());
         localeParts.add(locale.getCountry());
         localeParts.add(locale.getScript());
         localeParts.add(locale.getVariant());
      }

      ((RelightSyncHelper)handler.primary).putValueAsync("setLocale", localeParts, null);
   }
}
