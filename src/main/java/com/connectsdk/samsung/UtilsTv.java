/*
 * Parses TV model-name strings and holds a fixed country table. modelId and modelSeries read
 * single characters at fixed positions. modelId2020 and isSamsungTv share one scan that splits a
 * name into a non-digit run, a digit run, a second non-digit run, a second digit run and a
 * remaining suffix, from which a leading "TS" or "T" is split off. Each parser catches any
 * exception, including one from a null or too short name, and returns "0" or false instead of
 * throwing. All methods are static and share no state.
 */
package com.connectsdk.samsung;

import android.util.Log;

import com.connectsdk.samsung.struct.str_country;

import java.util.ArrayList;
import java.util.List;

public class UtilsTv {
    //pilih digit ke -4
    public static String modelId(String model) {
        try {
            // Takes the single character at index 4, the fifth one; a null name or one shorter
            // than five characters throws inside the try and yields "0".
            return model.substring(4, 5);
        } catch (Exception e) {
            return "0";
        }
    }

    public static String modelId2020(String modelName) {
        // Each string collects the characters of one scan stage; modelYearPost is reassigned on
        // every path that reaches the return.
        String prefix = "";
        String display = "";
        String modelYearPre = "";
        String modelYearPost = "T";
        String countryCode = "";
        String series = "";

        // Matching is done on one-character substrings, so only the ASCII characters 0 to 9 count
        // as digits and every other character falls into the non-digit runs.
        List<String> digit = new ArrayList<>();
        digit.add("1");
        digit.add("2");
        digit.add("3");
        digit.add("4");
        digit.add("5");
        digit.add("6");
        digit.add("7");
        digit.add("8");
        digit.add("9");
        digit.add("0");

        // i is the cursor shared by all four loops: each loop advances it past one run and the
        // next starts where the last stopped. substring(i, i + 1) throws once i reaches the end,
        // so the name needs at least one character after the second digit run, or the catch
        // returns "0". A name starting with a digit leaves prefix empty.
        int i = 0;
        try {
            //prefix
            while (!digit.contains(modelName.substring(i, i + 1))) {
                prefix += modelName.charAt(i);
                i = i + 1;
            }
            //display
            while (digit.contains(modelName.substring(i, i + 1))) {
                display += modelName.charAt(i);
                i = i + 1;
            }
            //modelYearPre
            while (!digit.contains(modelName.substring(i, i + 1))) {
                modelYearPre += modelName.charAt(i);
                i = i + 1;
            }
            //series
            while (digit.contains(modelName.substring(i, i + 1))) {
                series += modelName.charAt(i);
                i = i + 1;
            }
            // Everything after the second digit run, for example "TXYZ" in "AB12CD345TXYZ".
            countryCode = modelName.substring(i);

            // "TS" must be tested before "T", since any suffix starting with TS also starts with T
            // and would otherwise lose only its first character.
            if (countryCode.startsWith("TS")) {
                modelYearPost = "TS";
                countryCode = countryCode.substring(2);
            } else if (countryCode.startsWith("T")) {
                modelYearPost = "T";
                countryCode = countryCode.substring(1);
            } else {
                modelYearPost = "";
            }

            // Each part is logged at info level on every parse that completes.
            Log.i("UtilsTv", "-------");
            Log.i("UtilsTv", "modelName: " + modelName);
            Log.i("UtilsTv", "prefix: " + prefix);
            Log.i("UtilsTv", "display: " + display);
            Log.i("UtilsTv", "modelYearPre: " + modelYearPre);
            Log.i("UtilsTv", "series: " + series);
            Log.i("UtilsTv", "modelYearPost: " + modelYearPost);
            Log.i("UtilsTv", "countryCode: " + countryCode);
            Log.i("UtilsTv", "-------");

            // For "AB12CD345TXYZ": prefix "AB", display "12", modelYearPre "CD", series "345", and
            // suffix "TXYZ" gives modelYearPost "T" and countryCode "XYZ", so "CDT" is returned; a
            // suffix "TSXYZ" gives "CDTS", and a suffix without a leading T gives just "CD".
            return modelYearPre + "" + modelYearPost;
        } catch (Exception e) {
            // Reached on null or empty input, or when a loop indexes past the end.
            return "0";
        }
    }

    /**
     * Runs the same scan as modelId2020 and returns true only when the scan completes and the name
     * begins with at least one non-digit character. Completing requires optional non-digits, then
     * digits, then non-digits, then digits, then at least one more character; the content of the
     * suffix does not matter.
     */
    public static boolean isSamsungTv(String modelName) {
        boolean serie = false;
        String prefix = "";
        String display = "";
        String modelYearPre = "";
        String modelYearPost = "T";
        String countryCode = "";
        String series = "";

        List<String> digit = new ArrayList<>();
        digit.add("1");
        digit.add("2");
        digit.add("3");
        digit.add("4");
        digit.add("5");
        digit.add("6");
        digit.add("7");
        digit.add("8");
        digit.add("9");
        digit.add("0");

        int i = 0;
        try {
            //prefix
            while (!digit.contains(modelName.substring(i, i + 1))) {
                prefix += modelName.charAt(i);
                i = i + 1;
            }
            //display
            while (digit.contains(modelName.substring(i, i + 1))) {
                display += modelName.charAt(i);
                i = i + 1;
            }
            //modelYearPre
            while (!digit.contains(modelName.substring(i, i + 1))) {
                modelYearPre += modelName.charAt(i);
                i = i + 1;
            }
            //series
            while (digit.contains(modelName.substring(i, i + 1))) {
                series += modelName.charAt(i);
                i = i + 1;
            }
            countryCode = modelName.substring(i);

            if (countryCode.startsWith("TS")) {
                modelYearPost = "TS";
                countryCode = countryCode.substring(2);
            } else if (countryCode.startsWith("T")) {
                modelYearPost = "T";
                countryCode = countryCode.substring(1);
            } else {
                modelYearPost = "";
            }

            Log.i("UtilsTv", "-------");
            Log.i("UtilsTv", "modelName: " + modelName);
            Log.i("UtilsTv", "prefix: " + prefix);
            Log.i("UtilsTv", "display: " + display);
            Log.i("UtilsTv", "modelYearPre: " + modelYearPre);
            Log.i("UtilsTv", "series: " + series);
            Log.i("UtilsTv", "modelYearPost: " + modelYearPost);
            Log.i("UtilsTv", "countryCode: " + countryCode);
            Log.i("UtilsTv", "-------");

            // "AB12CD345TXYZ" gives prefix "AB" and true; "12CD345X" parses fully but has an empty
            // prefix, so false; "AB12CD345" runs off the end in the series loop and the catch sets
            // false.
            if (prefix.length() > 0) serie = true;
        } catch (Exception e) {
            serie = false;
        }

        return serie;
    }

    //ambil digit ke-5
    public static String modelSeries(String modelName) {
        try {
            // Checks the character at index 5 and, if it is not 1 to 9, the one at index 6. The
            // list leaves out 0, so a 0 at either position counts as a non-digit. For "AB12CD345",
            // index 5 is 'D' and index 6 is '3', giving "3". A name shorter than six characters,
            // or one of exactly six whose index 5 is no digit, throws and returns "0".
            String sValue = modelName.substring(5, 6);
            List<String> digit = new ArrayList<>();
            digit.add("1");
            digit.add("2");
            digit.add("3");
            digit.add("4");
            digit.add("5");
            digit.add("6");
            digit.add("7");
            digit.add("8");
            digit.add("9");
            if (digit.contains(sValue)) {
                return sValue;
            }

            sValue = modelName.substring(6, 7);
            if (digit.contains(sValue)) {
                return sValue;
            }
        } catch (Exception e) {
            return "0";
        }

        return "0";
    }

    /**
     * Builds a new list on each call, so every caller gets its own copy. Each entry is built from
     * a country name, a two-letter code and a four-letter code, in that constructor order. Many
     * two-letter codes share one four-letter code, for example all entries using PXPA. "United
     * Kingdom" appears twice, under GB and UK, and "China" is the name for both CN and HK, so a
     * lookup by name can match more than one entry.
     */
    public static List<str_country> getCountryList(){
        List<str_country> countryList = new ArrayList<>();
        countryList.add(new str_country("United States","US","FXZA"));
        countryList.add(new str_country("Canada","CA","FXZC"));
        countryList.add(new str_country("Argentina","AR","GXZB"));
        countryList.add(new str_country("Bahamas & Caribbean Islands","BS","PXPA"));
        countryList.add(new str_country("Bolivia","BO","PXPA"));
        countryList.add(new str_country("Brazil","BR","GXZD"));
        countryList.add(new str_country("Chile","CL","GXZS"));
        countryList.add(new str_country("Colombia","CO","KXZL"));
        countryList.add(new str_country("Costa Rica","CR","PXPA"));
        countryList.add(new str_country("Ecuador","EC","PXPA"));
        countryList.add(new str_country("EL Salvador","SV","PXPA"));
        countryList.add(new str_country("Guatemala","GT","PXPA"));
        countryList.add(new str_country("Honduras","HN","FXZA"));
        countryList.add(new str_country("Jamaica","JM","PXPA"));
        countryList.add(new str_country("Mexico","MX","FXZA"));
        countryList.add(new str_country("Nicaragua","NI","PXPA"));
        countryList.add(new str_country("Perú","PE","GXPE"));
        countryList.add(new str_country("Panama","PA","PXPA"));
        countryList.add(new str_country("Paraguay","PY","GXPR"));
        countryList.add(new str_country("Puerto Rico","PR","PXPA"));
        countryList.add(new str_country("Uruguay","UY","GXUG"));
        countryList.add(new str_country("Dominicana","DO","PXPA"));
        countryList.add(new str_country("Trinidad&Tobago","TT","PXPA"));
        countryList.add(new str_country("Afghanistan","AF","RXMM"));
        countryList.add(new str_country("Bahrain","BH","KXZN"));
        countryList.add(new str_country("Iraq","IQ","RXTW"));
        countryList.add(new str_country("Jordan","JO","RXTW"));
        countryList.add(new str_country("Kuwait","KW","KXZN"));
        countryList.add(new str_country("Lebanon","LB","RXTW"));
        countryList.add(new str_country("Oman","OM","KXZN"));
        countryList.add(new str_country("Pakistan","PK","RXMM"));
        countryList.add(new str_country("Palestine","PS","RXTW"));
        countryList.add(new str_country("Qatar","QA","KXZN"));
        countryList.add(new str_country("Saudi Arabia","SA","RXUM"));
        countryList.add(new str_country("United Arab Emirates","AE","KXZN"));
        countryList.add(new str_country("Yemen","YE","KXZN"));
        countryList.add(new str_country("Albania","AL","TXXH"));
        countryList.add(new str_country("Austria","AT","TXZG"));
        countryList.add(new str_country("Belgium","BE","LXXN"));
        countryList.add(new str_country("Bulgaria","BG","TXXH"));
        countryList.add(new str_country("Croatia","HR","TXXH"));
        countryList.add(new str_country("Czech Republic","CZ","TXXH"));
        countryList.add(new str_country("Danmark","DK","TXXC"));
        countryList.add(new str_country("Estonia","EE","TXXH"));
        countryList.add(new str_country("Finland","FI","TXXC"));
        countryList.add(new str_country("France","FR","TXXC"));
        countryList.add(new str_country("Deutschland","DE","TXZG"));
        countryList.add(new str_country("Greece","GR","TXXH"));
        countryList.add(new str_country("Hungary","HU","TXXH"));
        countryList.add(new str_country("Ireland","IE","TXXU"));
        countryList.add(new str_country("Israel","IL","TXSQ"));
        countryList.add(new str_country("Italia","IT","TXZT"));
        countryList.add(new str_country("Kazakhstan","KZ","UXCE"));
        countryList.add(new str_country("Lithuania","LT","TXXH"));
        countryList.add(new str_country("Latvia","LV","TXXH"));
        countryList.add(new str_country("Luxembourg","LU","LXXN"));
        countryList.add(new str_country("Malta","MT","TXZT"));
        countryList.add(new str_country("Nederland","NL","LXXN"));
        countryList.add(new str_country("Norge","NO","TXXC"));
        countryList.add(new str_country("Polska","PL","TXXH"));
        countryList.add(new str_country("Portugal","PT","TXXC"));
        countryList.add(new str_country("Romania","RO","UXXH"));
        countryList.add(new str_country("Russia","RU","UXRU"));
        countryList.add(new str_country("Serbia","RS","TXXH"));
        countryList.add(new str_country("Slovakia","SK","TXXH"));
        countryList.add(new str_country("Slovenia","SI","TXXH"));
        countryList.add(new str_country("Spain","ES","UXXC"));
        countryList.add(new str_country("Sweden","SE","TXXH"));
        countryList.add(new str_country("Switzerland","CH","UXZG"));
        countryList.add(new str_country("Turkey","TR","TXTK"));
        countryList.add(new str_country("Ukraine","UA","UXUA"));
        countryList.add(new str_country("United Kingdom","GB","TXXU"));
        countryList.add(new str_country("United Kingdom","UK","TXXU"));
        countryList.add(new str_country("Australia","AU","WXXY"));
        countryList.add(new str_country("China","CN","JXXZ"));
        countryList.add(new str_country("China","HK","JXZK"));
        countryList.add(new str_country("India","IN","KXXL"));
        countryList.add(new str_country("Indonesia","ID","KPXD"));
        countryList.add(new str_country("Korea","KR","FXKR"));
        countryList.add(new str_country("Malaysia","MY","KXXM"));
        countryList.add(new str_country("Myanmar","MM","KXXT"));
        countryList.add(new str_country("New Zealand","NZ","SXNZ"));
        countryList.add(new str_country("Philippines","PH","GXXP"));
        countryList.add(new str_country("Singapore","SG","KXXS"));
        countryList.add(new str_country("Taiwan","TW","WXZW"));
        countryList.add(new str_country("Thailand","TH","KXXT"));
        countryList.add(new str_country("Vietnam","VN","KXXV"));
        countryList.add(new str_country("Algeria","DZ","SXMV"));
        countryList.add(new str_country("Egypt","EG","RXEG"));
        countryList.add(new str_country("Libya","LY","RXEG"));
        countryList.add(new str_country("Morocco","MA","SXMV"));
        countryList.add(new str_country("Somalia","SO","RXEG"));
        countryList.add(new str_country("Sudan","SD","RXEG"));

        // The list keeps the order of the add calls, so a first-match search by name finds the GB
        // entry before UK and CN before HK.
        return  countryList;
    }


}
