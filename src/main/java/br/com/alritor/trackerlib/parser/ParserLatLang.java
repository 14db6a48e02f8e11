/*
 * Parses location replies in either the short-label format or a legacy long-label format. A
 * successful parse returns its entries under the short labels, so EntityLatLang reads a single
 * layout.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.Response;

import java.util.Map;

/**
 * Handler for lat/lang response.
 */
class ParserLatLang extends ParserKeyValue {

    @Override
    public Map<String, String> tryParse(String message) {
        // The short-label format is tried first; the legacy form is checked only when it does not
        // match.
        if (contains(message, EntityLatLang.LATLANG, EntityLatLang.SAT, EntityLatLang.SPEED, EntityLatLang.LINK)) {
            return mapKeys(message, EntityLatLang.LATLANG, EntityLatLang.SAT, EntityLatLang.SPEED, EntityLatLang.LINK);
        } else {
            return tryParseLegacy(message);
        }
    }

    /**
     * Renames each legacy label to its short counterpart, removing the legacy entry. LINK is set
     * to an empty string because the legacy labels passed to mapKeys include no link. Returns null
     * when the legacy labels are not found either.
     */
    private Map<String, String> tryParseLegacy(String message) {
        Map<String, String> map = null;
        if (contains(message, EntityLatLang.LATLANG_LEGACY, EntityLatLang.SAT_LEGACY, EntityLatLang.SPEED_LEGACY)) {
            map = mapKeys(message, EntityLatLang.LATLANG_LEGACY, EntityLatLang.SAT_LEGACY, EntityLatLang.SPEED_LEGACY);

            map.put(EntityLatLang.LATLANG, map.get(EntityLatLang.LATLANG_LEGACY));
            map.remove(EntityLatLang.LATLANG_LEGACY);
            map.put(EntityLatLang.SAT, map.get(EntityLatLang.SAT_LEGACY));
            map.remove(EntityLatLang.SAT_LEGACY);
            map.put(EntityLatLang.SPEED, map.get(EntityLatLang.SPEED_LEGACY));
            map.remove(EntityLatLang.SPEED_LEGACY);

            map.put(EntityLatLang.LINK, "");
            map.remove(EntityLatLang.LINK_LEGACY);
        }
        return map;
    }

    @Override
    public Response getResponseHandler() {
        return Response.LOCATION;
    }

}
