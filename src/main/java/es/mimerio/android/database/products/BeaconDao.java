/*
 * Stores beacon sightings as rows of the beacons table through ActiveAndroid's Model, with static
 * queries that return all rows or the rows matching one uuid, major and minor. Each row records
 * when the beacon was met and a sleep period, and isValidBeacon uses both to decide whether the
 * sighting is currently in force.
 */
package es.mimerio.android.database.products;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import es.mimerio.android.beacon.BeaconReading;

import java.util.List;

@Table(name = "beacons")
public class BeaconDao extends Model {

    private static int DEFAULT_SLEEP_TIME = 300;

    @Column(name = "uuid")
    private String uuid;
    @Column(name = "major")
    private int major;
    @Column(name = "minor")
    private int minor;
    @Column(name = "proximity")
    private Double distance;
    @Column(name = "meetingTimeStamp")
    private long meetingTimeStamp;
    @Column(name = "sleepSeconds")
    private int sleepSeconds = DEFAULT_SLEEP_TIME;

    public BeaconDao() {
        super();
    }

    /**
     * Copies the three identifiers and the distance from a reading and stamps the current time as
     * the meeting time.
     */
    public BeaconDao(BeaconReading br) {
        this.uuid = br.getId1();
        this.major = br.getId2();
        this.minor = br.getId3();
        this.distance = br.getDistance();
        this.meetingTimeStamp = System.currentTimeMillis();
        this.sleepSeconds = DEFAULT_SLEEP_TIME;
    }

    public static List<BeaconDao> getAllBeacons() {

        return new Select().from(BeaconDao.class)
                .execute();
    }

    public static List<BeaconDao> getBeacons(String uuid, int major, int minor) {

        return new Select().from(BeaconDao.class)
                .where("uuid = ? AND major = ? AND minor = ?", uuid, major, minor)
                .execute();
    }

    public int getMajor() {
        return major;
    }

    public long getMeetingTimeStamp() {
        return meetingTimeStamp;
    }

    public int getMinor() {
        return minor;
    }

    public int getSleepSeconds() {
        return sleepSeconds;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * True only between 10 seconds and sleepSeconds after the meeting, both ends excluded. With
     * the default of 300, a beacon met at time T is valid from T+10000 ms to T+300000 ms.
     */
    public boolean isValidBeacon() {
        return System.currentTimeMillis() - this.getMeetingTimeStamp() > 10000L &&
                this.getMeetingTimeStamp() + this.getSleepSeconds()*1000 > System.currentTimeMillis();
    }

    public void setMeetingTimeStamp(long meetingTimeStamp) {
        this.meetingTimeStamp = meetingTimeStamp;
    }

    public void setSleepSeconds(int sleepSeconds) {
        this.sleepSeconds = sleepSeconds;
    }


}
