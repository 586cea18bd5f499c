/*
 * Builds a one-line, localized text summary of an earthquake filter: magnitude threshold, radius
 * around a place, time window or exact date, depth bounds and an optional event count.
 * formatSummary is the single entry point. It picks a LocaleStrings bundle from the locale's
 * language and builds the radius, time and depth fragments through private helpers. It then passes
 * a full and a shorter variant to buildSummary, which appends the count and returns the first
 * variant within the bundle's length limit. Every member is static, and the only state is the
 * fixed language set.
 */
package app.helpers;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Declared abstract and holds only static members, so callers use formatSummary directly and never
 * create an instance.
 */
public abstract class QuakeSummaryFormatter {

	/**
	 * One language's words and format patterns. Radius patterns use positional arguments: %1$s is
	 * the distance number, %2$s the unit and %3$s the place. That lets each language order them
	 * freely, as the zh, ja and ko bundles do.
	 */
	private final static class LocaleStrings {
		final String languageCode;
		/**
		 * Holds a single %s that receives the localized span text, e.g. "past %s" with "24 hours".
		 */
		final String pastFormat;
		final String listSeparator;
		final String worldwideLabel;
		final String allLabel;
		/**
		 * The middle "few" forms are read only through pluralForm, which runs only when
		 * languageCode is in slavicLanguages. Other bundles pass null for them.
		 */
		final String hourOne, hourFew, hourMany;
		final String dayOne, dayFew, dayMany;
		final String yearOne, yearFew, yearMany;
		final String eventOne, eventFew, eventMany;
		/**
		 * Second event word that buildSummary tries when the text with the main word exceeds
		 * maxSummaryLength. Some bundles give an abbreviation here.
		 */
		final String altEventOne, altEventFew, altEventMany;
		/**
		 * Takes number, unit and place. radiusUserFormat takes number and unit and is used when
		 * the radius centres on the user. radiusFormat is for a radius with no place.
		 */
		final String radiusPlaceFormat;
		final String radiusUserFormat;
		final String radiusFormat;
		/**
		 * Receives allLabel and the year. monthYearFormat receives the short month name and the
		 * year. Either may ignore an argument: the de pattern uses only %2$d.
		 */
		final String yearOnlyFormat;
		final String monthYearFormat;
		/**
		 * When true, an unrecognized history length is shown as one year; when false, it is shown
		 * as 365 days.
		 */
		final boolean singleYearUnit;
		/**
		 * False yields the bare "M 5.0" form and ignores magnitudeLabel and magnitudeFormat.
		 */
		final boolean magnitudeWithLabel;
		final String magnitudeLabel;
		final String magnitudeFormat;
		/**
		 * Chooses how formatSummary ends the magnitude. Enabled with a word gives "<mag>
		 * <magnitudeOrHigher>". Enabled without a word fills magnitudeRangeFormat. Disabled
		 * appends "+".
		 */
		final boolean magnitudeSuffixEnabled;
		final boolean magnitudeSuffixIsWord;
		final String magnitudeOrHigher;
		final String magnitudeRangeFormat;
		/**
		 * Upper bound on String.length() checked by fitsLimit. It is 60 for ru and 64 for every
		 * other bundle.
		 */
		final int maxSummaryLength;
		final String depthLabel;
		/**
		 * Joins the two depth bounds when both are present.
		 */
		final String conjunction;

		/**
		 * Arguments are positional and most are String, so each call in forLocale must list them
		 * in exactly this order. A shift silently moves a word into the wrong field.
		 */
		private LocaleStrings(String languageCode, String pastFormat, String listSeparator, String worldwideLabel,
				String allLabel,
				String hourOne, String hourFew, String hourMany,
				String dayOne, String dayFew, String dayMany,
				String yearOne, String yearFew, String yearMany,
				String eventOne, String eventFew, String eventMany,
				String altEventOne, String altEventFew, String altEventMany,
				String radiusPlaceFormat, String radiusUserFormat, String radiusFormat, String yearOnlyFormat,
				String monthYearFormat,
				boolean singleYearUnit, boolean magnitudeWithLabel, String magnitudeLabel, String magnitudeFormat,
				boolean magnitudeSuffixEnabled, boolean magnitudeSuffixIsWord, String magnitudeOrHigher,
				String magnitudeRangeFormat,
				int maxSummaryLength, String depthLabel, String conjunction) {
			this.languageCode = languageCode;
			this.pastFormat = pastFormat;
			this.listSeparator = listSeparator;
			this.worldwideLabel = worldwideLabel;
			this.allLabel = allLabel;
			this.hourOne = hourOne;
			this.hourFew = hourFew;
			this.hourMany = hourMany;
			this.dayOne = dayOne;
			this.dayFew = dayFew;
			this.dayMany = dayMany;
			this.yearOne = yearOne;
			this.yearFew = yearFew;
			this.yearMany = yearMany;
			this.eventOne = eventOne;
			this.eventFew = eventFew;
			this.eventMany = eventMany;
			this.altEventOne = altEventOne;
			this.altEventFew = altEventFew;
			this.altEventMany = altEventMany;
			this.radiusPlaceFormat = radiusPlaceFormat;
			this.radiusUserFormat = radiusUserFormat;
			this.radiusFormat = radiusFormat;
			this.yearOnlyFormat = yearOnlyFormat;
			this.monthYearFormat = monthYearFormat;
			this.singleYearUnit = singleYearUnit;
			this.magnitudeWithLabel = magnitudeWithLabel;
			this.magnitudeLabel = magnitudeLabel;
			this.magnitudeFormat = magnitudeFormat;
			this.magnitudeSuffixEnabled = magnitudeSuffixEnabled;
			this.magnitudeSuffixIsWord = magnitudeSuffixIsWord;
			this.magnitudeOrHigher = magnitudeOrHigher;
			this.magnitudeRangeFormat = magnitudeRangeFormat;
			this.maxSummaryLength = maxSummaryLength;
			this.depthLabel = depthLabel;
			this.conjunction = conjunction;
		}

		/**
		 * Language codes that get the three-way plural rule. The anonymous HashSet subclass fills
		 * it at class load, hence the serial warning suppression. Among the bundles built in
		 * forLocale, only ru and pl carry these codes. Other listed codes fall to the default
		 * bundle, whose languageCode is "en".
		 */
		@SuppressWarnings("serial")
		private final static Set slavicLanguages = new HashSet<String>() {{
			addAll(Arrays.asList("ru", "uk", "pl", "cs", "sk", "sr", "hr", "bs", "bg"));
		}};

		// Slavic plural rule: one (…1 but not …11), few (…2-4 but not …12-14), many (the rest)
		private static String pluralForm(int count, String one, String few, String many) {
			// Worked cases: 21 gives mod10 1, mod100 21 and the "one" form. 111 gives mod100 11
			// and the "many" form. 24 gives the "few" form, while 12 and 14 give "many".
			int mod10 = Math.abs(count) % 10;
			int mod100 = Math.abs(count) % 100;
			if (mod10 == 1 && mod100 != 11) {
				return one;
			} else if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
				return few;
			} else {
				return many;
			}
		}

		/**
		 * For non-Slavic codes only an exact 1 is singular, so 0 and 21 both take the plural form,
		 * e.g. "0 quakes".
		 */
		String eventWord(int count) {
			if (slavicLanguages.contains(languageCode)) {
				return pluralForm(count, eventOne, eventFew, eventMany);
			}
			return count == 1 ? eventOne : eventMany;
		}

		String altEventWord(int count) {
			if (slavicLanguages.contains(languageCode)) {
				return pluralForm(count, altEventOne, altEventFew, altEventMany);
			}
			return count == 1 ? altEventOne : altEventMany;
		}

		/**
		 * Returns the number together with its unit word, e.g. 24 with English gives "24 hours".
		 */
		String hourCount(int count) {
			if (slavicLanguages.contains(languageCode)) {
				return count + " " + pluralForm(count, hourOne, hourFew, hourMany);
			}
			// ko, zh and ja attach a fixed unit with no space. id, tl, th and fa always use
			// hourOne, and tr always uses a fixed literal, whatever the count. For those codes the
			// hourMany field is never read.
			return switch (languageCode) {
				case "ko" -> count + "시간";
				case "zh" -> count + "小时";
				case "ja" -> count + "時間";
				case "id", "tl" -> count + " " + hourOne;
				case "tr" -> count + " saat";
				case "th" -> count + " " + hourOne;
				case "fa" -> count + " " + hourOne;
				case "ar" -> count + " " + (count == 1 ? hourOne : hourMany);
				case "hi" -> count + " " + (count == 1 ? hourOne : hourMany);
				default -> count + " " + (count == 1 ? hourOne : hourMany);
			};
		}

		/**
		 * Several codes, such as id, tl, tr, th and fa, use a hard-coded day word here, so editing
		 * dayOne or dayMany in those bundles has no effect on the output.
		 */
		String dayCount(int count) {
			if (slavicLanguages.contains(languageCode)) {
				return count + " " + pluralForm(count, dayOne, dayFew, dayMany);
			}
			return switch (languageCode) {
				case "ko" -> count + "일";
				case "zh" -> count + "天";
				case "ja" -> count + "日";
				case "id" -> count + " hari";
				case "tl" -> count + " araw";
				case "tr" -> count + " gün";
				case "th" -> count + " วัน";
				case "fa" -> count + " روز";
				case "ar" -> count + " " + (count == 1 ? dayOne : dayMany);
				case "hi" -> count + " " + (count == 1 ? dayOne : dayMany);
				default -> count + " " + (count == 1 ? dayOne : dayMany);
			};
		}

		/**
		 * Only the default branch and the Slavic path read the year fields. Every listed code,
		 * including ar and hi, uses a fixed word instead.
		 */
		String yearCount(int count) {
			if (slavicLanguages.contains(languageCode)) {
				return count + " " + pluralForm(count, yearOne, yearFew, yearMany);
			}
			return switch (languageCode) {
				case "ko" -> count + "년";
				case "zh" -> count + "年";
				case "ja" -> count + "年";
				case "id" -> count + " tahun";
				case "tl" -> count + " taon";
				case "tr" -> count + " yıl";
				case "th" -> count + " ปี";
				case "fa" -> count + " سال";
				case "ar" -> count + " سنة";
				case "hi" -> count + " वर्ष";
				default -> count + " " + (count == 1 ? yearOne : yearMany);
			};
		}

		/**
		 * formatMagnitude always yields one decimal with a dot. The label pattern is then
		 * formatted with Locale.US, so with the default bundle 5 becomes "Magnitude 5.0".
		 */
		String magnitudeText(double magnitude, java.util.Locale locale) {
			String val = formatMagnitude(magnitude);
			if (!magnitudeWithLabel) {
				return "M " + val;
			}
			return String.format(java.util.Locale.US, magnitudeFormat, magnitudeLabel, val);
		}

        /**
         * Reduces a locale to the key used by forLocale. An empty language falls back to "en", the
         * legacy code "in" maps to "id", and any zh variant collapses to "zh". Lowercasing uses
         * Locale.ROOT, so the default locale's casing rules cannot change the key.
         */
        static String languageOf(java.util.Locale locale) {
            String lang = locale.getLanguage();
            if (lang == null || lang.isEmpty()) {
                return "en";
            }
            if (lang.equalsIgnoreCase("in")) {
                return "id";
            }
            if (lang.startsWith("zh")) {
                return "zh";
            }
            return lang.toLowerCase(java.util.Locale.ROOT);
        }

		/**
		 * Builds a new bundle on every call. Any language without its own case, including Slavic
		 * codes other than ru and pl, gets the English bundle tagged "en", so it also gets English
		 * pluralization.
		 */
		static LocaleStrings forLocale(java.util.Locale locale) {
			String language = languageOf(locale);
			return switch (language) {
				case "ru" -> new LocaleStrings("ru", "за последние %s", ", ", "по всему миру", "все",
						"час", "часа", "часов", "день", "дня", "дней", "год", "года", "лет",
						"землетрясение", "землетрясения", "землетрясений",
						"землетр.", "землетр.", "землетр.",
						"в радиусе %1$s %2$s от %3$s", "в радиусе %1$s %2$s", "в радиусе %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "Маг.", "%1$s %2$s", false, true,
					"или выше", "", 60, "глубина", "и");
				case "es" -> new LocaleStrings("es", "últimas %s", ", ", "mundial", "todo",
						"hora", null, "horas", "día", null, "días", "año", null, "años",
						"sismo", null, "sismos",
						"sismo", null, "sismos",
						"a menos de %1$s %2$s de %3$s", "a menos de %1$s %2$s de su ubicación",
						"a menos de %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "Magnitud", "%1$s %2$s", true, true, "o mayor", "", 64, "profundidad", "y");
				case "pt" -> new LocaleStrings("pt", "últimas %s", ", ", "mundial", "todos",
						"hora", null, "horas", "dia", null, "dias", "ano", null, "anos",
						"sismo", null, "sismos",
						"sismo", null, "sismos",
						"a menos de %1$s %2$s de %3$s", "a menos de %1$s %2$s da sua localização",
						"a menos de %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "Magnitude", "%1$s %2$s", true, true, "ou superior", "", 64, "profundidade", "e");
				case "fr" -> new LocaleStrings("fr", "dernières %s", ", ", "monde entier", "tous",
						"heure", null, "heures", "jour", null, "jours", "an", null, "ans",
						"séisme", null, "séismes",
						"séisme", null, "séismes",
						"à moins de %1$s %2$s de %3$s", "à moins de %1$s %2$s de votre position",
						"à moins de %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "Magnitude", "%1$s %2$s", true, true, "ou plus", "", 64, "profondeur", "et");
				case "de" -> new LocaleStrings("de", "letzte %s", ", ", "weltweit", "alle",
						"Stunde", null, "Stunden", "Tag", null, "Tage", "Jahr", null, "Jahre",
						"Beben", "Beben", "Beben",
						"Beben", "Beben", "Beben",
						"im Umkreis von %1$s %2$s um %3$s", "im Umkreis von %1$s %2$s",
						"im Umkreis von %1$s %2$s",
					"%2$d (ganzes Jahr)", "%1$s %2$d", false, true, "Magnitude", "%1$s %2$s", true, true, "oder höher", "", 64, "Tiefe", "und");
				case "id" -> new LocaleStrings("id", "terakhir %s", ", ", "seluruh dunia", "semua",
						"jam", null, "jam", "hari", null, "hari", "tahun", null, "tahun",
						"gempa", null, "gempa",
						"gempa", null, "gempa",
						"dalam radius %1$s %2$s dari %3$s", "dalam radius %1$s %2$s dari lokasi Anda",
						"dalam radius %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "Magnitudo", "%1$s %2$s", true, true, "atau lebih tinggi", "", 64, "kedalaman", "dan");
				case "zh" -> new LocaleStrings("zh", "过去%s", "，", "全球", "全部",
						"小时", null, "小时", "天", null, "天", "年", null, "年",
						"地震", null, "地震",
						"地震", null, "地震",
						"距 %3$s %1$s%2$s 内", "方圆 %1$s%2$s 内", "方圆 %1$s%2$s 内",
						"%2$d年%1$s", "%2$d年%1$s", true, false, "", "", false, true, "以上", "", 64, "深度", "和");
				case "ja" -> new LocaleStrings("ja", "過去%s", "、", "世界", "すべて",
						"時間", null, "時間", "日", null, "日", "年", null, "年",
						"地震", null, "地震",
						"地震", null, "地震",
						"%3$s の半径 %1$s%2$s 以内", "半径 %1$s%2$s 以内", "半径 %1$s%2$s 以内",
						"%2$d年の%1$s", "%2$d年%1$s", true, false, "", "", false, true, "以上", "", 64, "深さ", "と");
				case "ko" -> new LocaleStrings("ko", "최근 %s", ", ", "전 세계", "전체",
						"시간", null, "시간", "일", null, "일", "년", null, "년",
						"지진", null, "지진",
						"지진", null, "지진",
						"%3$s 반경 %1$s%2$s 이내", "반경 %1$s%2$s 이내", "반경 %1$s%2$s 이내",
						"%2$d년 %1$s", "%2$d년 %1$s", true, false, "", "", false, true, "이상", "", 64, "심도", "및");
				case "fa" -> new LocaleStrings("fa", "%s گذشته", "، ", "در سراسر جهان", "همه",
						"ساعت", null, "ساعت", "روز", null, "روز", "سال", null, "سال",
						"زلزله", null, "زلزله",
						"زلزله", null, "زلزله",
						"در شعاع %1$s %2$s از %3$s", "در شعاع %1$s %2$s از موقعیت شما",
						"در شعاع %1$s %2$s",
						"%1$s %2$d", "%1$s %2$d", true, true, "بزرگی", "%1$s %2$s", true, true,
						"یا بیشتر", "", 64, "عمق", "و");
				case "ar" -> new LocaleStrings("ar", "آخر %s", "، ", "حول العالم", "كل",
						"ساعة", null, "ساعات", "يوم", null, "أيام", "سنة", null, "سنوات",
						"هزة", null, "هزات",
						"هزات", null, "هزات",
						"ضمن %1$s %2$s من %3$s", "ضمن %1$s %2$s من موقعك", "ضمن %1$s %2$s",
						"%1$s %2$d", "%1$s %2$d", true, true, "مقدار", "%1$s %2$s", true, true,
						"أو أعلى", "", 64, "العمق", "و");
				case "el" -> new LocaleStrings("el", "τελευταίες %s", ", ", "παγκοσμίως", "όλα",
						"ώρα", null, "ώρες", "ημέρα", null, "ημέρες", "έτος", null, "έτη",
						"σεισμός", null, "σεισμοί",
						"σεισ.", "σεισ.", "σεισ.",
						"σε ακτίνα %1$s %2$s από %3$s", "σε ακτίνα %1$s %2$s από την τοποθεσία σας",
						"σε ακτίνα %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", false, true, "Μέγεθος", "%1$s %2$s", true, true,
					"ή μεγαλύτερο", "", 64, "βάθος", "και");
				case "it" -> new LocaleStrings("it", "ultime %s", ", ", "globale", "tutti",
						"ora", null, "ore", "giorno", null, "giorni", "anno", null, "anni",
						"scossa", null, "scosse",
						"scossa", null, "scosse",
						"entro %1$s %2$s da %3$s", "entro %1$s %2$s dalla tua posizione",
						"entro %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "Magnitudo", "%1$s %2$s", true, true,
					"o superiore", "", 64, "profondità", "e");
				case "tr" -> new LocaleStrings("tr", "son %s", ", ", "dünya genelinde", "tüm",
						"saat", null, "saat", "gün", null, "gün", "yıl", null, "yıl",
						"deprem", null, "deprem",
						"dep.", null, "dep.",
						"%3$s çevresinde %1$s %2$s içinde", "%1$s %2$s içinde konumunuzda",
						"%1$s %2$s içinde",
					"%1$s %2$d", "%1$s %2$d", true, true, "Büyüklük", "%1$s %2$s", true, true,
					"veya daha büyük", "", 64, "derinlik", "ve");
				case "th" -> new LocaleStrings("th", "%s ที่ผ่านมา", ", ", "ทั่วโลก", "ทั้งหมด",
						"ชั่วโมง", null, "ชั่วโมง", "วัน", null, "วัน", "ปี", null, "ปี",
						"แผ่นดินไหว", null, "แผ่นดินไหว",
						"แผ่นดินไหว", null, "แผ่นดินไหว",
						"ภายในระยะ %1$s %2$s จาก %3$s", "ภายในระยะ %1$s %2$s จากตำแหน่งของคุณ",
						"ภายในระยะ %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "ขนาด", "%1$s %2$s", true, true,
					"ขึ้นไป", "", 64, "ความลึก", "และ");
				case "tl" -> new LocaleStrings("tl", "nakalipas na %s", ", ", "buong mundo", "lahat",
						"oras", null, "oras", "araw", null, "araw", "taon", null, "taon",
						"lindol", null, "lindol",
						"lindol", null, "lindol",
						"sa loob ng %1$s %2$s mula sa %3$s", "sa loob ng %1$s %2$s mula sa iyong lokasyon",
						"sa loob ng %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "Magnitude", "%1$s %2$s", true, true,
					"o mas mataas", "", 64, "lalim", "at");
				case "hi" -> new LocaleStrings("hi", "पिछले %s", ", ", "विश्वभर", "सभी",
						"घंटा", null, "घंटे", "दिन", null, "दिन", "वर्ष", null, "वर्ष",
						"भूकम्प", null, "भूकम्प",
						"भूकम्प", null, "भूकम्प",
						"%3$s के %1$s %2$s के भीतर", "आपके स्थान से %1$s %2$s के भीतर",
						"%1$s %2$s के भीतर",
					"%1$s %2$d", "%1$s %2$d", true, true, "मैग्नीट्यूड", "%1$s %2$s", true, true,
					"या अधिक", "", 64, "गहराई", "और");
				case "pl" -> new LocaleStrings("pl", "ostatnie %s", ", ", "na świecie", "wszystkie",
						"godzina", "godziny", "godzin", "dzień", "dni", "dni", "rok", "lata",
						"lat", "trzęsienie", "trzęsienia", "trzęsień", "trzęs.", "trzęs.",
						"trzęs.",
						"w promieniu %1$s %2$s od %3$s", "w promieniu %1$s %2$s",
						"w promieniu %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", false, true, "Magnituda", "%1$s %2$s", true, true,
					"lub większa", "", 64, "głębokość", "i");
					default -> new LocaleStrings("en", "past %s", ", ", "worldwide", "all",
						"hour", null, "hours", "day", null, "days", "year", null, "years",
						"quake", null, "quakes",
						"quake", null, "quakes",
						"within %1$s %2$s of %3$s", "within %1$s %2$s of your location",
						"within %1$s %2$s",
					"%1$s %2$d", "%1$s %2$d", true, true, "Magnitude", "%1$s %2$s",
					true, true,
					"or higher", "", 64, "depth", "and");
			};
		}
	}

	/**
	 * Holds the localized span text together with the number and unit it was built from.
	 * formatSummary reads only text.
	 */
	private final static class TimeSpan {
		final String text;
		final int amount;
		final TimeUnit2 unit;

		TimeSpan(String text, int amount, TimeUnit2 unit) {
			this.text = text;
			this.amount = amount;
			this.unit = unit;
		}
	}

	private enum TimeUnit2 { HOURS, DAYS, YEARS }

	/**
	 * Number text and unit label ("km" or "mi") that feed %1$s and %2$s of the radius patterns.
	 * The unit label itself is not translated.
	 */
	private final static class DistanceValue {
		final String numberText;
		final String unitLabel;

		DistanceValue(String numberText, String unitLabel) {
			this.numberText = numberText;
			this.unitLabel = unitLabel;
		}
	}

	/**
	 * Combines the fragments in a fixed order: magnitude, radius, list separator, time, then
	 * depth. Two variants are built; the second always uses the short "<mag>+" form so
	 * buildSummary has a fallback. With an exact date, magnitude and radius are dropped.
	 */
	public static String formatSummary(double magnitude, String place, String reason,
			String undercardinalDirection, int secondsHistory, boolean useExactDate, int exactDateDay,
			int exactDateMonth, int exactDateYear, long exactRadiusPlaceId, int radiusKm, boolean useMiles,
			Integer minDepth, Integer maxDepth, java.util.Locale locale, Integer quakesCount) {

		LocaleStrings strings = LocaleStrings.forLocale(locale);
		String radiusText;
		// exactRadiusPlaceId of -1 with a positive radius means a radius around the user. The
		// place is ignored here, and radiusUserFormat, e.g. "within 50 km of your location", is
		// used instead.
		if (exactRadiusPlaceId == -1 && radiusKm > 0) {
			DistanceValue distance = toDistance(radiusKm, useMiles);
			radiusText = String.format(locale, strings.radiusUserFormat, distance.numberText, distance.unitLabel);
		} else {
			radiusText = radiusText(locale, strings, place, radiusKm, useMiles);
		}
		String timeSpanText;
		// An exact date replaces the rolling window entirely, so secondsHistory is ignored on this
		// path.
		if (useExactDate) {
			timeSpanText = formatDate(strings, locale, exactDateDay, exactDateMonth, exactDateYear);
		} else {
			TimeSpan span = timeSpanFor(secondsHistory, strings);
			timeSpanText = String.format(locale, strings.pastFormat, span.text);
		}
		String baseSummary;
		String baseSummaryNoMag;
		if (!useExactDate) {
			String magText = strings.magnitudeText(magnitude, locale);
			String magLabel;
			// Example with the default bundle and magnitude 4.5: the full label is "Magnitude 4.5
			// or higher", while baseSummaryNoMag starts "Magnitude 4.5+". With suffix disabled, as
			// in ru, zh, ja and ko, both variants share the same "+" form.
			if (strings.magnitudeSuffixEnabled) {
				if (strings.magnitudeSuffixIsWord) {
					magLabel = magText + " " + strings.magnitudeOrHigher;
				} else {
					magLabel = strings.magnitudeRangeFormat.replace("%s", formatMagnitude(magnitude));
				}
			} else {
				magLabel = magText + "+";
			}
			// The radius and its leading space are left out when radiusText is empty, e.g. a
			// radius of 0 with a non-worldwide place.
			baseSummary = magLabel + (radiusText != null && !radiusText.isEmpty() ? " " + radiusText : "") +
					strings.listSeparator + timeSpanText;
			baseSummaryNoMag = magText + "+" + (radiusText != null && !radiusText.isEmpty() ? " " + radiusText : "") +
					strings.listSeparator + timeSpanText;
		} else {
			baseSummary = timeSpanText;
			baseSummaryNoMag = timeSpanText;
		}
		// Depth is appended with a literal ", " rather than listSeparator, and it goes into both
		// variants, so shortening never drops it.
		String depthText = distanceBoundsText(strings, minDepth, maxDepth);
		if (!depthText.isEmpty()) {
			baseSummary = baseSummary + ", " + depthText;
			baseSummaryNoMag = baseSummaryNoMag + ", " + depthText;
		}
		return buildSummary(baseSummary, baseSummaryNoMag, strings, locale, quakesCount);
	}

	/**
	 * Only exact values are recognized: 7200, 21600, 86400, 172800 and 604800 seconds. Two days is
	 * shown as 48 hours. Anything else, including 0 or three days, becomes one year or 365 days
	 * depending on singleYearUnit; for example de shows "365 Tage".
	 */
	private static TimeSpan timeSpanFor(int secondsHistory, LocaleStrings strings) {
		if (secondsHistory == 60 * 60 * 2) {
			return new TimeSpan(strings.hourCount(2), 2, TimeUnit2.HOURS);
		} else if (secondsHistory == 60 * 60 * 6) {
			return new TimeSpan(strings.hourCount(6), 6, TimeUnit2.HOURS);
		} else if (secondsHistory == 60 * 60 * 24) {
			return new TimeSpan(strings.hourCount(24), 24, TimeUnit2.HOURS);
		} else if (secondsHistory == 60 * 60 * 24 * 2) {
			return new TimeSpan(strings.hourCount(48), 48, TimeUnit2.HOURS);
		} else if (secondsHistory == 60 * 60 * 24 * 7) {
			return new TimeSpan(strings.dayCount(7), 7, TimeUnit2.DAYS);
		} else if (strings.singleYearUnit) {
			return new TimeSpan(strings.yearCount(1), 1, TimeUnit2.YEARS);
		}
		return new TimeSpan(strings.dayCount(365), 365, TimeUnit2.DAYS);
	}

	/**
	 * A trimmed, case-insensitive "worldwide" wins regardless of radius. Otherwise, a radius of 0
	 * or less returns "", so the place name is dropped. A positive radius with a blank or null
	 * place uses radiusFormat.
	 */
	private static String radiusText(java.util.Locale locale, LocaleStrings strings, String place, int radiusKm, boolean useMiles) {
		if (place != null && place.trim().equalsIgnoreCase("worldwide")) {
			return strings.worldwideLabel;
		}
		if (radiusKm > 0) {
			DistanceValue distance = toDistance(radiusKm, useMiles);
			if (place != null && !place.trim().isEmpty()) {
				return String.format(locale, strings.radiusPlaceFormat,
						distance.numberText, distance.unitLabel, place.trim());
			}
			return String.format(locale, strings.radiusFormat,
					distance.numberText, distance.unitLabel);
		}
		return "";
	}

	/**
	 * Null or negative means no bound, while 0 is a valid bound. Units are always km, even when
	 * the radius is in miles. With both bounds the maximum comes first, e.g. min 10 and max 70
	 * give "<=70 km and >=10 km depth".
	 */
	private static String distanceBoundsText(LocaleStrings strings, Integer minDepth, Integer maxDepth) {
		boolean hasMin = minDepth != null && minDepth >= 0;
		boolean hasMax = maxDepth != null && maxDepth >= 0;
		if (!hasMin && !hasMax) {
			return "";
		}
		String minText = hasMin ? ">=" + minDepth + " km" : null;
		String maxText = hasMax ? "<=" + maxDepth + " km" : null;
		if (hasMin && hasMax) {
			return maxText + " " + strings.conjunction + " " + minText + " " + strings.depthLabel;
		}
		if (hasMax) {
			return maxText + " " + strings.depthLabel;
		}
		return minText + " " + strings.depthLabel;
	}

	// Tries the full and short texts with each event word; falls back to the last variant even if too long
	private static String buildSummary(String fullText, String shortText, LocaleStrings strings,
			java.util.Locale locale, Integer quakesCount) {
		// Without a count, the full text is returned if it fits; otherwise the short text is
		// returned, even when it is still too long.
		if (quakesCount == null) {
			return fitsLimit(fullText, strings) ? fullText : shortText;
		}
		// The count is grouped in US style, e.g. 1234 becomes "1,234". Example with the default
		// bundle: "Magnitude 4.5 or higher within 100 km of Tokyo, past 24 hours" is 61
		// characters. Adding " (12 quakes)" makes 73, over 64. The alternative word is the same,
		// so it also fails. The short variant plus count is exactly 64, which fits.
		String count = NumberFormat.getIntegerInstance(java.util.Locale.US).format(quakesCount);
		String word = strings.eventWord(quakesCount);
		String altWord = strings.altEventWord(quakesCount);
		String withCount = fullText + " (" + count + " " + word + ")";
		if (fitsLimit(withCount, strings)) {
			return withCount;
		}
		withCount = fullText + " (" + count + " " + altWord + ")";
		if (fitsLimit(withCount, strings)) {
			return withCount;
		}
		withCount = shortText + " (" + count + " " + word + ")";
		if (fitsLimit(withCount, strings)) {
			return withCount;
		}
		withCount = shortText + " (" + count + " " + altWord + ")";
		fitsLimit(withCount, strings);
		return withCount;
	}

	/**
	 * Compares UTF-16 length, so characters outside the Basic Multilingual Plane count twice
	 * against the limit.
	 */
	private static boolean fitsLimit(String text, LocaleStrings strings) {
		return text.length() <= strings.maxSummaryLength;
	}

	/**
	 * Kilometres pass through as an integer. Miles use the factor 0.621371: 100 km gives 62.1 and
	 * rounds to "62". Values under 10 miles keep one decimal, so 10 km gives "6.2". A decimal that
	 * rounds to .0 is dropped, so 8 km gives 4.97, then 5.0, then "5".
	 */
	private static DistanceValue toDistance(int radiusKm, boolean useMiles) {
		if (!useMiles) {
			return new DistanceValue(Integer.toString(radiusKm), "km");
		}
		double miles = radiusKm * 0.621371;
		if (miles >= 20) {
			return new DistanceValue(Long.toString(Math.round(miles)), "mi");
		}
		if (miles < 10) {
			double rounded = Math.round(miles * 10) / 10.0;
			if (rounded == Math.floor(rounded)) {
				return new DistanceValue(String.format(java.util.Locale.US, "%.0f", rounded), "mi");
			}
			return new DistanceValue(String.format(java.util.Locale.US, "%.1f", rounded), "mi");
		}
		return new DistanceValue(Long.toString(Math.round(miles)), "mi");
	}

	/**
	 * Always exactly one fraction digit with a dot, independent of the user's locale, e.g. 5 gives
	 * "5.0" and 6.27 gives "6.3".
	 */
	private static String formatMagnitude(double magnitude) {
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(java.util.Locale.US);
		df.setMaximumFractionDigits(1);
		df.setMinimumFractionDigits(1);
		return df.format(magnitude);
	}

	/**
	 * Picks the most specific form the fields allow. A year of 0 or less gives allLabel. A month
	 * outside 1–12 gives the year-only form, e.g. "all 2020". A day outside 1–31 gives the short
	 * month and year, e.g. "Mar 2020". Otherwise it returns a MEDIUM locale date.
	 */
	private static String formatDate(LocaleStrings strings, java.util.Locale locale, int dateDay, int dateMonth, int dateYear) {
		boolean hasMonth = dateMonth > 0 && dateMonth <= 12;
		boolean hasDay = dateDay > 0 && dateDay <= 31;
		boolean hasYear = dateYear > 0;
		if (!hasYear) {
			return strings.allLabel;
		}
		if (!hasMonth) {
			String format = strings.yearOnlyFormat != null && !strings.yearOnlyFormat.isEmpty()
					? strings.yearOnlyFormat
					: "%1$s %2$d";
			// Falls back to "%1$s %2$d" when the bundle pattern is null or empty. The zh pattern
			// reverses the order, giving "2020年全部".
			return String.format(locale, format, strings.allLabel, dateYear);
		}
		if (!hasDay) {
			// Month names come from the JDK's symbols for the caller's locale, not from the
			// bundle, so they follow the full locale rather than the language key.
			String[] months = new DateFormatSymbols(locale).getShortMonths();
			String monthName = (dateMonth >= 1 && dateMonth <= 12) ? months[dateMonth - 1] : "";
			monthName = monthName.trim();
			String format = strings.monthYearFormat != null && !strings.monthYearFormat.isEmpty()
					? strings.monthYearFormat
					: "%1$s %2$d";
			return String.format(locale, format, monthName, dateYear);
		}
		Calendar calendar = new GregorianCalendar(locale);
		// clear() resets every field, so no current time of day leaks into the date. Leniency lets
		// an impossible day roll over, e.g. April 31 becomes May 1 instead of throwing.
		calendar.setLenient(true);
		calendar.clear();
		calendar.set(Calendar.YEAR, dateYear);
		calendar.set(Calendar.MONTH, dateMonth - 1);
		calendar.set(Calendar.DAY_OF_MONTH, dateDay);
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		return df.format(calendar.getTime());
	}
}
