/*
 * Normalises text by punctuation: it swaps full-width punctuation for ASCII, strips markup
 * fragments, and finds where a value ends at a separator.
 */
package kd.imc.rim.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;

public class StringRegUtils {

    /**
     * The first five full-width marks pair by position with the last five ASCII marks, so the
     * array must keep an even length with aligned halves.
     */
    private static final String [] REGS = {"！", "，", "。", "；", "：", "!", ",", ".", ";", ":"};

    public static final List<String> END_CHAR_LIST = Stream.of(";", "\r", "\n","&lt", "<", " ", ".","代开企业").collect(Collectors.toList());

    /**
     * Each full-width mark i is replaced by mark i+5, e.g. "a，b。" becomes "a,b."; the patterns are
     * regexes, but the full-width characters have no special meaning in them.
     */
    public static String chineseCharToEnglishChar(String str) {
        for(int i = 0; i < REGS.length/2; i++) {
            str = str.replaceAll(REGS[i], REGS[i + REGS.length/2]);
        }
        return str;
    }


    /**
     * 过滤字符
     */
    public static String filterChar(String str){
        if (StringUtils.isBlank(str)) {
            return str;
        }
        // Semicolons go first, so "&lt;" is left as "&lt" and then removed; e.g. "a;<br/>b&gt; "
        // becomes "ab".
        return str
                .replaceAll(";", "")
                .replaceAll("<br/>", "")
                .replaceAll("&lt", "")
                .replaceAll("br/", "")
                .replaceAll("&gt", "")
                .trim();
    }

    /**
     * Returns the first separator found in a fixed priority order, not the one that occurs
     * earliest: "a b;c" gives ";". No match gives null.
     */
    public static String getEndSeparator(String string) {
        if (StringUtils.contains(string, ";")) {
            return ";";
        } else if (StringUtils.contains(string, "\r")) {
            return "\r";
        } else if (StringUtils.contains(string, "\n")) {
            return "\n";
        } else if (StringUtils.contains(string,"&lt")) {
            return "&lt";
        } else if (StringUtils.contains(string, " ")) {
            return " ";
        } else if (StringUtils.contains(string,"<")){
            return "<";
        } else if (StringUtils.contains(string, " ")) {
            return " ";
        }
        return null;
    }
    /**
     * Returns the smallest case-insensitive position of any END_CHAR_LIST entry, or the full
     * length when none occurs; e.g. "ab c;" gives 2.
     */
    public static int getEndIndex(String string){
        List<Integer> indexList = END_CHAR_LIST.stream().map(k -> StringUtils.indexOfIgnoreCase(string,k))
                .filter(k -> k > -1).collect(Collectors.toList());
        if(indexList.isEmpty()){
            return string.length();
        }
        return Collections.min(indexList);
    }
}
