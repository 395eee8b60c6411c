/*
 * Lets a Flutter localization channel read Android string resources in a requested locale, and
 * sends the device's locales to that channel. The constructor registers localeListener on the
 * channel, so string requests from Dart reach getStringResource, which turns the locale tag into a
 * Locale with parseLocale. resolveLocale picks one candidate locale by comparing it with the
 * device's configured locales, and falls back to the first candidate. updateLocales sends the
 * locales from a Configuration over the same channel. The context and the channel are fixed at
 * construction and shared by all of these.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

/**
 * 实现多语言操作的类，提供了根据给定的语言获取相应语言环境下的字符串的方法。以及根据传入的语言环境集合查找出当前语言环境相近的语言的方法。以及当系统语言发生改变时，更新所支持的语言环境的方法。
 */
public class LocaleStrings
{
    @NonNull
    private final Context context;

    @NonNull
    private final LocalizationChannel localeManager;

    /**
     * 多语言字符串操作类的构造方法，同时将内部的多语言监听器设置到传入的多语言通道中。
     * @param context         安卓环境的上下文
     * @param localeManager   多语言通道实例
     */
    public LocaleStrings(@NonNull Context context, @NonNull LocalizationChannel localeManager)
    {
        this.context = context;
        this.localeManager = localeManager;
        // Field initializers run before the constructor body, so localeListener is already built
        // when it is registered here, even though it is declared below.
        this.localeManager.setLocalizationMessageHandler(localeListener);
    }

    /**
     * Kept package-visible so tests can call the handler directly, without going through the
     * channel.
     */
    @VisibleForTesting
    final LocalizationChannel.LocalizationMessageHandler localeListener = new LocalizationChannel.LocalizationMessageHandler()
    {
        /**
         * 多语言监听器中实现的获取字符串的方法，该方法先获取配置信息中所支持的语言环境，并设置获取到的字符串的语言环境为传入的语言环境；之后获取对应名称的字符串资源，并恢复原先的所支持的语言环境信息；最后返回该字符串资源。
         * @param name            字符串资源的名字，即键
         * @param locale          该字符串的语言环境
         * @return                对应的字符串，若不存在对应的字符串则返回null
         */
        @Override
        public String getStringResource(@NonNull String name, @Nullable String locale) {
            // Starts as the plain context, so when locale is null the string is read in the
            // device's current configuration.
            Context localeContext = LocaleStrings.this.context;
            Locale currentLocale = null;

            if (null != locale) {
                final Locale newLocale = parseLocale(locale);

                // Below API 17 the shared Resources configuration is changed in place, so the old
                // locale is saved in currentLocale and must be restored after the lookup. From API
                // 17 a separate context is used, and the app's own resources are never touched.
                if (Build.VERSION.SDK_INT < 17) {
                    Resources resources = LocaleStrings.this.context.getResources();
                    Configuration configuration = resources.getConfiguration();
                    currentLocale = configuration.locale;
                    configuration.locale = newLocale;
                    resources.updateConfiguration(configuration, null);
                }
                // API 17 及以上通过新的配置上下文获取资源
                else
                {
                    // A copy is made so that setting the locale does not change the live
                    // configuration.
                    Configuration configuration = new Configuration(LocaleStrings.this.context.getResources().getConfiguration());
                    configuration.setLocale(newLocale);
                    localeContext = LocaleStrings.this.context.createConfigurationContext(configuration);
                }
            }

            final String packageName = LocaleStrings.this.context.getPackageName();
            // getIdentifier returns 0 when the package has no string resource with this name, and
            // message then stays null.
            final int identifier = localeContext.getResources().getIdentifier(name, "string", packageName);
            String message = null;

            if (0 != identifier) {
                message = localeContext.getResources().getString(identifier);
            }

            // The restore runs only on the in-place path, and only after getString, so the string
            // is read under the requested locale.
            if (null != locale && Build.VERSION.SDK_INT < 17)
            {
                // 将语言环境信息恢复原本的意义
                Resources resources = LocaleStrings.this.context.getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = currentLocale;
                resources.updateConfiguration(configuration, null);
            }

            return message;
        }
    };

    /**
     * 根据所给的语言环境字符串获取对应的语言环境实例，实现的过程为先标准化字符串，然后再解析成对应的语言实例。
     * @param locale   要转化的语言环境字符串
     * @return         对应的语言环境实例
     */
    @NonNull
    @VisibleForTesting
    public static Locale parseLocale(@NonNull String locale)
    {
        // Underscores become hyphens, so "zh_Hans_CN" and "zh-Hans-CN" parse the same way. With
        // limit -1, trailing empty parts are kept; for "en-" the parts are ["en", ""], and the
        // empty part fails the region length test.
        final String normalizedLocale = locale.replace('_', '-');
        final String[] parts = normalizedLocale.split("-", -1);
        final String language = parts[0];
        String script = "";
        String region = "";

        int index = 1;
        // Only a second part of exactly four characters counts as a script. Otherwise index stays
        // 1 and that same part is tested as a region: "zh_Hans_CN" gives script Hans and region
        // CN, while "en-US" gives region US.
        if (parts.length > index && 4 == parts[index].length())
        {
            script = parts[index];
            index += 1;
        }
        // A region of 2 or 3 characters is accepted, such as "US" or "419". Any later parts are
        // ignored.
        if (parts.length > index &&
                2 <= parts[index].length() &&
                3 >= parts[index].length())
        {
            region = parts[index];
        }

        // Empty script or region strings leave those fields unset. Locale.Builder throws
        // IllformedLocaleException for subtags that are not well formed.
        return new Locale.Builder().setLanguage(language).setScript(script).setRegion(region).build();
    }

    @Nullable
    /**
     * 根据给定的语言环境列表，查找并返回当前语言环境的相近语言。实现的过程为根据当前系统的API版本来选择合适的多语言操作方法。
     * @param locales   可选择的语言列表
     * @return          返回该列表中最合适的当前语言环境的语言，如果列表为空则返回null
     */
    public Locale resolveLocale(@Nullable List<Locale> locales) {
        // A null or empty list returns null before any device locale is read.
        if (null == locales || locales.isEmpty())
        {
            return null;
        }

        // From API 26, each device locale in preference order adds three ranges: its full tag, its
        // bare language, and language plus "-*". A device locale of zh-Hans-CN adds "zh-Hans-CN",
        // "zh" and "zh-*", all with the default weight.
        if (Build.VERSION.SDK_INT >= 26)
        {
            final List<Locale.LanguageRange> languageRanges = new ArrayList<>();
            final LocaleList localeList = context.getResources().getConfiguration().getLocales();
            for (int i = 0, limit = localeList.size(); i < limit; i += 1)
            {
                final Locale locale = localeList.get(i);
                String tag = locale.getLanguage();
                if (!locale.getScript().isEmpty())
                {
                    tag += "-" + locale.getScript();
                }
                if (!locale.getCountry().isEmpty())
                {
                    tag += "-" + locale.getCountry();
                }
                languageRanges.add(new Locale.LanguageRange(tag));
                languageRanges.add(new Locale.LanguageRange(locale.getLanguage()));
                languageRanges.add(new Locale.LanguageRange(locale.getLanguage() + "-*"));
            }
            final Locale result = Locale.lookup(languageRanges, locales);
            // When Locale.lookup finds nothing, control falls through to the first-candidate
            // fallback.
            if (result != null)
            {
                return result;
            }
        }
        else if (Build.VERSION.SDK_INT >= 24)
        {
            // On API 24–25, each device locale runs three passes over the candidates: exact
            // equality; then device language equal to the candidate's tag (device en-US matches a
            // candidate "en"); then same language (en-GB). The first device locale with any hit
            // decides the result.
            final LocaleList localeList = context.getResources().getConfiguration().getLocales();
            for (int i = 0, limit = localeList.size(); i < limit; i += 1)
            {
                final Locale locale = localeList.get(i);

                for (Locale match: locales)
                {
                    if (locale.equals(match))
                    {
                        return match;
                    }
                }
                for (Locale match: locales)
                {
                    if (locale.getLanguage().equals(match.toLanguageTag()))
                    {
                        return match;
                    }

                }
                for (Locale match: locales)
                {
                    if (locale.getLanguage().equals(match.getLanguage()))
                    {
                        return match;
                    }
                }
            }
        }
        else
        {
            // Below API 24 only the single configured locale is checked.
            Locale locale = context.getResources().getConfiguration().locale;

            if (null != locale)
            {
                for (Locale match: locales)
                {
                    if (locale.equals(match))
                    {
                        return match;
                    }
                }

                for (Locale match: locales)
                {
                    // Compares with toString(), so device en_US matches a candidate whose string
                    // form is just "en".
                    if (locale.getLanguage().equals(match.toString()))
                    {
                        return match;
                    }
                }
            }
        }

        // Reached when no rule matched or the device locale was null.
        return locales.get(0);
    }

    /**
     * 当系统语言发生改变时，根据系统的API版本去使用相应的多语言获取方式获取到系统支持的语言环境列表，并将该列表发送到多语言通道。
     * @param configuration  配置实例
     */
    public void updateLocales(@NonNull Configuration configuration) {
        // Keeps the configuration's order. From API 24 it holds every locale; below that it holds
        // only configuration.locale.
        List<Locale> locales = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = configuration.getLocales();
            for (int i = 0, limit = localeList.size(); i < limit; i += 1) {
                locales.add(localeList.get(i));
            }
        } else {
            locales.add(configuration.locale);
        }

        localeManager.sendLocales(locales);
    }
}
