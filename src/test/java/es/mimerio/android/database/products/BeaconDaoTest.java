/*
 * Checks beacon rows. Lookups must match uuid, major and minor together. isValidBeacon holds only
 * within a time window after the meeting, whose upper end follows the sleep seconds.
 */
package es.mimerio.android.database.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.mimerio.android.beacon.BeaconReading;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconDaoTest {

    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    @Test
    public void beaconsMatchUuidMajorAndMinor() {
        // Three rows: two differ only in minor, one only in uuid, so exactly one matches 1/2 under
        // UUID.
        new BeaconDao(reading(UUID, 1, 2)).save();
        new BeaconDao(reading(UUID, 1, 3)).save();
        new BeaconDao(reading("other", 1, 2)).save();

        List<BeaconDao> found = BeaconDao.getBeacons(UUID, 1, 2);
        assertEquals(1, found.size());
        assertEquals(UUID, found.get(0).getUuid());
        assertEquals(2, found.get(0).getMinor());
        // With major 2, nothing matches, even though the minor does.
        assertTrue(BeaconDao.getBeacons(UUID, 2, 2).isEmpty());
    }

    @Test
    public void validFromTenSecondsUntilSleepSecondsAfterTheMeeting() {
        BeaconDao beacon = new BeaconDao(reading(UUID, 1, 2));
        // Nothing here sets a meeting time, and the new beacon is not valid.
        assertFalse(beacon.isValidBeacon());
        long now = System.currentTimeMillis();
        // 60 s after the meeting it is valid; 301 s after, it is not.
        beacon.setMeetingTimeStamp(now - 60000L);
        assertTrue(beacon.isValidBeacon());
        beacon.setMeetingTimeStamp(now - 301000L);
        assertFalse(beacon.isValidBeacon());

        beacon.setMeetingTimeStamp(now - 60000L);
        // With 30 sleep seconds, 60 s after the meeting is already outside the window.
        beacon.setSleepSeconds(30);
        assertFalse(beacon.isValidBeacon());
    }

    private static BeaconReading reading(String uuid, int major, int minor) {
        // id1 carries the uuid, id2 the major and id3 the minor; the distance is fixed.
        BeaconReading reading = new BeaconReading();
        reading.setId1(uuid);
        reading.setId2(major);
        reading.setId3(minor);
        reading.setDistance(1.5);
        return reading;
    }
}
