/*
 * Holds the satellite count, speed and coordinates read from a location reply's entries. Only the
 * short labels are read. ParserLatLang renames legacy labels to these, so both reply formats reach
 * this class in the same layout.
 */
package br.com.alritor.trackerlib.parser;

import br.com.alritor.trackerlib.formatter.LatLangFormatter;

import java.util.Map;

public class EntityLatLang extends TrackerEntity {

    /**
     * Legacy labels; ParserLatLang uses them to find values and rename them to the short labels
     * below.
     */
    public static final String SAT_LEGACY = "SATELITES EM USO:";
    public static final String SPEED_LEGACY = "VELOCIDADE:";
    public static final String LATLANG_LEGACY = "LOCALIZACAO DO VEICULO:";
    public static final String LINK_LEGACY = "LINK";

    public static final String LATLANG = "LOC:";
    public static final String SAT = "SAT:";
    public static final String SPEED = "VEL:";
    public static final String LINK = "maps.google.com";

    private Integer satellitesCount;
    private Float currentSpeed;
    private Double latitude;
    private Double longitude;

    public EntityLatLang(Map<String, String> entries) {
        satellitesCount = getInteger( entries.get(SAT));
        currentSpeed = getFloat(entries.get(SPEED));
        // LatLangFormatter splits the raw location text into the latitude and longitude stored
        // below.
        LatLangFormatter.Location location = LatLangFormatter.extractLatLang(entries.get(LATLANG));
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public Integer getSatellitesCount() {
        return satellitesCount;
    }

    public Float getCurrentSpeed() {
        return currentSpeed;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
