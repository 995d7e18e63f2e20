package search;

import android.content.Context;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvovel.QuickSearch.R;

public final class SearchEngineHints
{
    public static final LengthDescComparator lengthComparator = new LengthDescComparator();

    // markup put in place of <b> and </b> around highlighted text
    public static String openTag;
    public static String closeTag;

    public static String highlight(String ret, final String match, final boolean useBounds)
    {
        // A null match or an empty suggestion is returned as is.
        if (match == null || ret.length() == 0)
            return ret;
        else if (ret.toLowerCase().startsWith(match.toLowerCase()))
        {
            // Prefix case returns at once, e.g. ret "Weather now" with match "wea" gives openTag +
            // "Wea" + closeTag + "ther now".
            int i = match.length();
            return openTag + ret.substring(0, i) + closeTag + ret.substring(i);
        }
        //wildcard chars: [ ] * + ? ( ) . { }
        boolean foundBrackets = false;
        // Punctuation and regex wildcards become spaces; the split keeps at most five pieces, the
        // fifth holding the remaining text with its spaces.
        String[] words = match.replaceAll("[,\"+*.?()\\[\\]\\{\\}]", " ").trim().split("\\s+", 5);
        // Longest words go first, so a shorter word found inside an already wrapped longer one is
        // skipped by the check below.
        Arrays.sort(words, lengthComparator);
        Matcher m;
        String match2;
        for (String a : words) {
            if (a.length() == 0)
                continue;
            // A query word "b" also matches the letter inside inserted tags; the flag enables the
            // repair after the loop.
            if (a.equalsIgnoreCase("b"))
                foundBrackets = true;
            m = Pattern.compile((useBounds ? "\\b" : "") + Pattern.quote(a), Pattern.CASE_INSENSITIVE).matcher(ret);
            // The matcher still scans the string it was built on, so offset adds 7 characters, the
            // size of <b></b>, per insertion to map its positions onto the edited ret.
            int offset = 0;
            while (m.find()) {
                match2 = m.group();
                int st = m.start() + offset;
                int bClose = ret.indexOf("</b>", st);
                int bOpen = ret.lastIndexOf("<b>", st);
                int otherClose = ret.lastIndexOf("</b>", st);
                // skip matches that already sit inside a <b>...</b> pair
                if (bOpen == -1 || bOpen >= st || st >= bClose || otherClose >= bOpen) {
                    match2 = "<b>" + match2 + "</b>";
                    // match2.length() - 7 is the original match length, so e.g. "cat" at st 4 has
                    // characters 4 to 7 replaced with "<b>cat</b>".
                    ret = new StringBuilder(ret).replace(st, st + match2.length() - 7, match2).toString();
                    offset += 7;
                }
            }
        }
        // Highlighted words separated by a single space merge into one span.
        ret = ret.replace("</b> <b>", " ");
        if (foundBrackets)
            ret = ret.replace("</<b>b</b>>", "</b>");

        // Any literal <b> already in the input is converted to the configured tags too.
        return ret.replace("<b>", openTag).replace("</b>", closeTag);
    }

    public static String unescapeUnicode(String str)
    /* converts \\unnnn escapes to unicode chars */
    {
        int count = (str.length() - str.replace("\\u", "").length()) / 2;
        if (count == 0)
            return str;
        else if (count < 6)
        {
            int j = 0;
            int end;
            // With few escapes, each complete six-character escape is replaced everywhere it
            // occurs; j moves one step so the search goes on, and invalid hex stays in place.
            while ((j = str.indexOf("\\u", j)) != -1 && (end = j + 6) <= str.length())
            {
                final String toReplace = str.substring(j, end);
                try {
                    str = str.replace(toReplace, Character.toString((char) Integer.parseInt(toReplace.substring(2), 16)));
                } catch (NumberFormatException ignored) {}
                ++j;
            }
            return str;
        } else {
            final int len = str.length();
            final StringBuilder builder = new StringBuilder(len);
            char ch;
            String num;
            for (int i = 0; i < len; ++i) {
                ch = str.charAt(i);
                if (ch == '\\' && i <= len - 6 && str.charAt(i + 1) == 'u') {
                    num = str.substring(i + 2, i + 6);
                    try {
                        builder.append((char)Integer.parseInt(num, 16));
                        i += 5;
                    } catch (NumberFormatException e) {
                        builder.append(ch);
                    }
                } else
                    builder.append(ch);
            }
            return builder.toString();
        }
    }

    public static String extractUserQuery(String body)
    {
        // The lookbehind anchors on the KEYWORD value key and takes the lazily matched quoted
        // value with its trailing comma, e.g. "KEYWORD","value":"rain", adds "rain", to the
        // result.
        final Matcher m = Pattern.compile("(?<=\"KEYWORD\",\"value\":)\".*?\",").matcher(body);
        final StringBuilder b = new StringBuilder("\"userQuery\",");
        while (m.find())
            b.append(m.group());

        return b.toString();
    }

    public static String extractQuotedStrings(String body)
    {
        // Matches text starting with ,[[ and an escaped quote, lazily up to the next
        // backslash-quote pair.
        final Matcher m = Pattern.compile(",\\[\\[\\\\\\\".*?\\\\\"").matcher(body);
        final StringBuilder b = new StringBuilder();

        while (m.find())
        {
            String m2 = m.group();
            // skip hex tokens that contain no spaces
            if (m2.contains("0x") && !m2.contains(" "))
                continue;

            m2 = m2.replace("\\\"", "\"").replace("\\\\u", "\\u");
            b.append(m2);
        }

        return b.toString();
    }

    /**
     * Orders strings longest first; equal lengths compare as 0, and Arrays.sort on objects is
     * stable, so their input order is kept.
     */
    public static final class LengthDescComparator implements Comparator<String>
    {
        @Override
        public final int compare(String o1, String o2)
        {
            return o1.length() > o2.length() ? -1 : (o1.length() < o2.length() ? 1 : 0);
        }
    }

    public static String getSearchLabel(final Context c, final int engineId)
    {
        // Engine 7 gets a fixed weather hint instead of an engine-based label.
        if (engineId == 7)
            return c.getString(R.string.hint_for_weather_search);

        final String lang = SearchEngineManager.language;
        final String engine = SearchEngineManager.getName(engineId), search = c.getString(R.string.search);
        String ret;
        int index;
        // Korean puts the engine name before the search word.
        if (lang.equals("ko"))
            ret = engine + " " + search;
        else if (lang.equals("ja") || lang.equals("de") || lang.equals("zh"))
        {
            // The search word goes after the first space of the engine name, e.g. "Foo Bar" with
            // "Suche" gives "Foo Suche Bar"; a name without a space just gets the word appended,
            // and engines 15 and 16 skip the insertion.
            index = engine.indexOf(' ');
            if (engineId == 15 || engineId == 16)
                ret = engine + " " + search;
            else {
                ret = index == -1
                    ? engine + " " + search
                    : engine.substring(0, index + 1) + search + engine.substring(index);

                // For engine 9 in German the space is searched from index 9 onward, so the word
                // lands after a later space.
                if ((engineId == 9 && lang.equals("de"))) {
                    index = engine.indexOf(' ', 9);
                    ret = index == -1
                            ? engine + " " + search
                            : engine.substring(0, index + 1) + search + engine.substring(index);
                }
            }
        } else {
            // All other languages put the search word first.
            ret = search + " " + engine;
        }
        return ret;
    }
}
