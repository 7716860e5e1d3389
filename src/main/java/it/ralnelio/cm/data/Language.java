/*
 * Supported languages, each tied to a Locale. A language is chosen from the JVM default locale or
 * from a language tag, and prints as its tag.
 */
package it.ralnelio.cm.data;

import java.util.Locale;
import java.util.Objects;

public enum Language {
    en_GB(Locale.UK), en_US(Locale.US), it_IT(Locale.ITALY), it_CH(new Locale("it", "CH"));
    private final Locale locale;

    private Language(Locale locale) {
        this.locale = locale;
    }

    public static Language fromSystemLanguage() {
        Locale l = Locale.getDefault();
        // Italian gives it_CH for a Swiss country and it_IT otherwise. Any other language with
        // country US gives en_US, and everything else gives en_GB.
        if (Objects.equals(Locale.ITALIAN.getLanguage(), l.getLanguage())) {
            if (Objects.equals(it_CH.locale.getCountry(), l.getCountry())) {
                return it_CH;
            }
            return it_IT;
        } else  if (Objects.equals(Locale.US.getCountry(), l.getCountry())) {
            return en_US;
        }
        return en_GB;
    }

    public static Language fromLanguageTag(String langTag) {
        if (langTag != null) {
        switch (langTag) {
            case "en-US":
                return en_US;
            case "en-GB":
                return en_GB;
            case "it-IT":
                return it_IT;
            case "it-CH":
                return it_CH;
        }
        }
        // Null or unknown tags fall back to en_US, while fromSystemLanguage defaults to en_GB.
        return en_US;
    }

    public Locale toLocale() {
        return locale;
    }

    @Override public String toString() {
        return locale.toLanguageTag();
    }
}
