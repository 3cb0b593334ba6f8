// A small stand-in for the UTM coordinate converter the app called under the name c.a.a.a.c_2 (no
// registry serves it): turns a UTM position (WGS84) into latitude and longitude with the standard
// inverse transverse Mercator series.
package c.a.a.a;

public class c_2 {

    private static final double K0 = 0.9996;
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double E2 = F * (2 - F);
    private static final double EP2 = E2 / (1 - E2);

    private final double easting;
    private final double northing;
    private final char latitudeZone;
    private final int longitudeZone;

    /**
     * @param easting       metres
     * @param northing      metres
     * @param latitudeZone  UTM latitude band letter, 'N' and after for the northern hemisphere
     * @param longitudeZone UTM zone number, 1 to 60
     */
    public c_2(double easting, double northing, char latitudeZone, int longitudeZone) {
        this.easting = easting;
        this.northing = northing;
        this.latitudeZone = latitudeZone;
        this.longitudeZone = longitudeZone;
    }

    /**
     * The point in degrees.
     */
    public a_2 a() {
        double x = easting - 500000.0;
        double y = northing;
        if (Character.toUpperCase(latitudeZone) < 'N') {
            y -= 10000000.0;
        }

        double m = y / K0;
        double mu = m / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double phi1 = mu
                + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

        double sin = Math.sin(phi1);
        double cos = Math.cos(phi1);
        double tan = Math.tan(phi1);
        double n1 = A / Math.sqrt(1 - E2 * sin * sin);
        double t1 = tan * tan;
        double c1 = EP2 * cos * cos;
        double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
        double d = x / (n1 * K0);

        double lat = phi1 - (n1 * tan / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lon = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;

        double centralMeridian = (longitudeZone - 1) * 6 - 180 + 3;
        return new a_2(Math.toDegrees(lat), centralMeridian + Math.toDegrees(lon));
    }

    /**
     * A point: a() the latitude, b() the longitude, in degrees.
     */
    public static class a_2 {

        private final double latitude;
        private final double longitude;

        a_2(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double a() {
            return latitude;
        }

        public double b() {
            return longitude;
        }
    }
}
