package com.ralverio.phoneleashfree.helpers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fast local pre-filter that decides whether an incoming SMS is likely an OTP
 * message.
 *
 * The three-tier strength model (strong / weak / codeish) collapses each tier
 * to a single flat {@code Pattern.find()} at match time. Hard-drop vetoes are
 * checked BEFORE any positive match.
 */
public final class OtpFilter {

    // Text patterns match case-insensitively, with Unicode-aware case folding.
    private static final int TEXT_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    // Code shape is matched case-sensitively.
    private static final int CODE_FLAGS = 0;

    public final int version;
    private final List<Pattern> hardDrop;
    private final Pattern promo;
    private final Pattern promoException;
    private final Pattern strong;
    private final Pattern weak;
    private final Pattern codeish;

    private OtpFilter(int version,
                      List<Pattern> hardDrop,
                      Pattern promo,
                      Pattern promoException,
                      Pattern strong,
                      Pattern weak,
                      Pattern codeish) {
        this.version = version;
        this.hardDrop = hardDrop;
        this.promo = promo;
        this.promoException = promoException;
        this.strong = strong;
        this.weak = weak;
        this.codeish = codeish;
    }

    /**
     * Parses the filter JSON shape:
     * {
     *   "version": ...,
     *   "vetoes": { "hardDrop": [...], "promo": "...", "promoException": "..." },
     *   "strong": [ "...", ... ],
     *   "weak":   [ "...", ... ],
     *   "codeish": "..."
     * }
     * Each bucket is concatenated into a single alternation at build time so the
     * rest of the class stays a one-regex-per-tier implementation.
     */
    public static OtpFilter fromJson(String json) {
        // A missing key, a non-object root or a non-string entry makes Gson throw, and a bad regex
        // throws PatternSyntaxException. No partial filter is ever returned.
        JsonObject root = new JsonParser().parse(json).getAsJsonObject();
        int version = root.get("version").getAsInt();

        JsonObject vetoes = root.getAsJsonObject("vetoes");
        List<Pattern> hardDrop = new ArrayList<>();
        for (JsonElement el : vetoes.getAsJsonArray("hardDrop")) {
            // Hard-drop patterns are kept as separate patterns rather than joined, and any single
            // one matching is enough to veto.
            hardDrop.add(Pattern.compile(el.getAsString(), TEXT_FLAGS));
        }
        Pattern promo = Pattern.compile(vetoes.get("promo").getAsString(), TEXT_FLAGS);
        Pattern promoException = Pattern.compile(vetoes.get("promoException").getAsString(), TEXT_FLAGS);

        Pattern strong = Pattern.compile(join(root.getAsJsonArray("strong")), TEXT_FLAGS);
        Pattern weak = Pattern.compile(join(root.getAsJsonArray("weak")), TEXT_FLAGS);
        // Codeish is the only case-sensitive pattern. Every other tier ignores case.
        Pattern codeish = Pattern.compile(root.get("codeish").getAsString(), CODE_FLAGS);

        return new OtpFilter(version, hardDrop, promo, promoException, strong, weak, codeish);
    }

    /**
     * Entries are joined with a bare '|' and no grouping, so each entry must be a complete
     * alternative on its own. For example, ["a","b"] becomes "a|b". An empty list becomes "(?!)",
     * which matches nothing.
     */
    private static String join(JsonArray arr) {
        if (arr.size() == 0) return "(?!)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.size(); i++) {
            if (i > 0) sb.append('|');
            sb.append(arr.get(i).getAsString());
        }
        return sb.toString();
    }

    /**
     * True if the SMS body looks like an OTP.
     */
    public boolean isOtp(String body) {
        // A null or empty body is never an OTP, and the regexes are never run on it.
        if (body == null || body.isEmpty()) return false;

        // Layer 1: hard-drop vetoes — a single match kills it.
        for (Pattern p : hardDrop) {
            // Vetoes run before any positive check, so a body that hits a veto is rejected even if
            // it also holds a strong signal.
            if (p.matcher(body).find()) return false;
        }

        // Layer 2: promo veto with exceptions.
        if (promo.matcher(body).find() && !promoException.matcher(body).find()) {
            return false;
        }

        // Layer 3: strong single signal.
        if (strong.matcher(body).find()) return true;

        // Layer 4: weak signal + shape match.
        if (weak.matcher(body).find() && codeish.matcher(body).find()) {
            return true;
        }

        return false;
    }
}
