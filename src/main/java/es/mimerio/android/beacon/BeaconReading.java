package es.mimerio.android.beacon;

/**
 * One sighting of a beacon: id1 is its uuid, id2 and id3 its major and minor, with the signal
 * strength, the transmit power and the estimated distance.
 */
public class BeaconReading {

    private String id1;
    /**
     * id2 and id3 are 0 until set.
     */
    private int id2;
    private int id3;
    private int rssi;
    private int txPower;
    /**
     * Boxed, so it is null until a distance is set.
     */
    private Double distance;

    public Double getDistance() {
        return distance;
    }

    public String getId1() {
        return id1;
    }

    public int getId2() {
        return id2;
    }

    public int getId3() {
        return id3;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setId1(String id1) {
        this.id1 = id1;
    }

    public void setId2(int id2) {
        this.id2 = id2;
    }

    public void setId3(int id3) {
        this.id3 = id3;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

}
