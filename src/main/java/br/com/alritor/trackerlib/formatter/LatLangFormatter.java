package br.com.alritor.trackerlib.formatter;

public class LatLangFormatter {
	/**
	 * Extract latitude/longitude from a string in the format "LAT_DEGREES LAT_MINUTES LONG_DEGREES LONG_MINUTES"
	 * @param decimalFormat String
	 * @return Location with latitude/longitude
	 */
	public static Location extractLatLang(String decimalFormat) {
		decimalFormat = decimalFormat.replaceAll("\t", "");
		decimalFormat = decimalFormat.replaceAll("\\s+", " ");
		String[] lineSplitted = decimalFormat.split(" ");

		Double latitude = Double.parseDouble(lineSplitted[0]);							// Degrees
		Double longitude = Double.parseDouble(lineSplitted[2]);							// Degrees
		// Minutes take the sign of the degrees, so "-23 30 -46 15" gives -23.5 and -46.25, and
		// "-0 30" gives -0.5.
		latitude += (lineSplitted[0].startsWith("-") ? -1 : 1) * (Double.parseDouble(lineSplitted[1]) / 60);	// Minutes
		longitude += (lineSplitted[2].startsWith("-") ? -1 : 1) * (Double.parseDouble(lineSplitted[3]) / 60);

		return new Location(latitude, longitude);
	}

	public static class Location{
		Double latitude;
		Double longitude;

		Location(Double latitude, Double longitude){
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public Double getLatitude() {
			return latitude;
		}

		public Double getLongitude() {
			return longitude;
		}
	}
}
