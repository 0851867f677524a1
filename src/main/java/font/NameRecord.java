/*
 * Holds the four identifying numbers of a font name record and gives them value semantics.
 * Equality and hashing use all four fields, and ordering sorts by platform, then encoding, then
 * language, then name id. toString turns the platform and name ids into labels by matching each id
 * through Interp against the candidates from Hasher.values, so only toString depends on those
 * helpers.
 */
package font;

import solver.Hasher;
import client.cache.Interp;

public final class NameRecord implements Comparable {
    public int platformId;
    public int encodingId;
    public int languageId;
    public int nameId;

    /**
     * Returns the first non-zero field difference in priority order; for example, two records that
     * differ only in nameId 1 and 4 give -3, so sorting groups records by platform first.
     */
    @Override
    public final int compareTo(Object o) {
        NameRecord r = (NameRecord) o;
        if (platformId == r.platformId) {
            if (encodingId == r.encodingId) {
                if (languageId == r.languageId) {
                    return nameId - r.nameId;
                }
                return languageId - r.languageId;
            }
            return encodingId - r.encodingId;
        }
        return platformId - r.platformId;
    }

    @Override
    public final boolean equals(Object o) {
        // A null argument fails instanceof, so it is unequal like any other non-NameRecord.
        if (!(o instanceof NameRecord)) return false;
        NameRecord r = (NameRecord) o;
        return this.encodingId == r.encodingId
                && this.languageId == r.languageId
                && this.platformId == r.platformId
                && this.nameId == r.nameId;
    }

    @Override
    public final int hashCode() {
        // Packs the low bits of each field into separate ranges: 8 bits of language at 0, 4 of
        // platform at 12, 6 of name at 16 and 6 of encoding at 26. For example, platform 3,
        // encoding 1, language 0x409 and name 4 give 0x09 | 0x3000 | 0x40000 | 0x4000000 =
        // 0x4043009; records that differ only in dropped bits share a hash but stay unequal.
        return languageId & 0xFF
                | (platformId & 0xF) << 12
                | (nameId & 0x3F) << 16
                | (encodingId & 0x3F) << 26;
    }

    @Override
    public final String toString() {
        var sb = new StringBuilder("P=");
        // Starts at 1 so that a platformId that matches no candidate prints as Unknown.
        int platform = 1;
        for (int candidate : Hasher.values(6)) {
            if (platformId == Interp.platformValue(candidate)) {
                platform = candidate;
                break;
            }
        }
        String p;
        switch (platform) {
            case 1 -> p = "Unknown";
            case 2 -> p = "Unicode";
            case 3 -> p = "Macintosh";
            case 4 -> p = "ISO";
            case 5 -> p = "Windows";
            case 6 -> p = "Custom";
            default -> p = "null";
        }
        // Produces text such as "P=Unknown, E=0xa, L=0x409, N=", with encoding and language in
        // unpadded lowercase hex.
        sb.append(p).append(", E=0x").append(Integer.toHexString(encodingId)).append(", L=0x").append(Integer.toHexString(languageId)).append(", N=");

        // lookup whose result is not used
        int[] nameIds = Hasher.values(24);
        for (int index = 0; index < nameIds.length && nameId != Interp.nameValue(nameIds[index]); index++) {
        }
        // Uses the same fallback as the platform search, so an unmatched nameId prints as Unknown.
        int nameCode = 1;
        for (int candidate : Hasher.values(24)) {
            if (nameId == Interp.nameValue(candidate)) {
                nameCode = candidate;
                break;
            }
        }
        String name;
        switch (nameCode) {
            case 1 -> name = "Unknown";
            case 2 -> name = "CopyrightNotice";
            case 3 -> name = "FontFamilyName";
            case 4 -> name = "FontSubfamilyName";
            case 5 -> name = "UniqueFontIdentifier";
            case 6 -> name = "FullFontName";
            case 7 -> name = "VersionString";
            case 8 -> name = "PostscriptName";
            case 9 -> name = "Trademark";
            case 10 -> name = "ManufacturerName";
            case 11 -> name = "Designer";
            case 12 -> name = "Description";
            case 13 -> name = "VendorURL";
            case 14 -> name = "DesignerURL";
            case 15 -> name = "LicenseDescription";
            case 16 -> name = "LicenseInfoURL";
            case 17 -> name = "Reserved15";
            case 18 -> name = "PreferredFamily";
            case 19 -> name = "PreferredSubfamily";
            case 20 -> name = "CompatibleFullName";
            case 21 -> name = "SampleText";
            case 22 -> name = "PostscriptCID";
            case 23 -> name = "WWSFamilyName";
            case 24 -> name = "WWSSubfamilyName";
            default -> name = "null";
        }
        return sb.append(name).toString();
    }
}
