/*
 * Runs DatabaseListener against a live database. Each test writes alarms, events or images under
 * IDs of its own, then asks for the row nearest a given TimeData and checks which one comes back.
 * The expected answers measure distance in whole seconds, the precision of the 14-digit timestamp.
 */
import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import org.junit.Test;

/**
 * Needs the MariaDB database of sql/setup.sh (scripts/test.sh sets it up).
 */
public class DatabaseListenerTest {
    DatabaseListener db = new DatabaseListener();

    @Test public void findsNearestAlarm() {
        ID cam = new ID("testcam");
        db.insertAlarm(new AlarmData(2024, 1, 1, 12, 0, 50, 0, cam, "A"));
        db.insertAlarm(new AlarmData(2024, 1, 1, 12, 0, 58, 800, cam, "C"));
        // At 12:00:59 the alarm at :50 is 9 s away and the one at :58 is 1 s away, so C is
        // expected. Its key is camera-timestamp-millis, with the 800 ms kept.
        AlarmData a = db.queryAlarm(new TimeData(2024, 1, 1, 12, 0, 59, 500), cam);
        assertEquals("C", a.getDescription());
        assertEquals("testcam-20240101120058-800", a.getID().getIDstring());
        // One second before across the minute is nearer than two seconds after.
        ID cam2 = new ID("testcam2");
        db.insertAlarm(new AlarmData(2024, 1, 1, 12, 0, 59, 0, cam2, "D"));
        db.insertAlarm(new AlarmData(2024, 1, 1, 12, 1, 2, 0, cam2, "E"));
        // Plain subtraction of the 14-digit timestamps would give 20240101120100 - 20240101120059
        // = 41 against 2 and pick E, so this checks that the distance is measured in real seconds.
        assertEquals("D", db.queryAlarm(new TimeData(2024, 1, 1, 12, 1, 0, 0), cam2).getDescription());
    }

    @Test public void findsNearestEvent() {
        ID door = new ID("testdoor");
        db.insertEvent(new EventData(2024, 1, 1, 12, 0, 10, 100, door, "opened"));
        db.insertEvent(new EventData(2024, 1, 1, 12, 0, 20, 100, door, "closed"));
        // "opened" is 8 s before 12:00:18 and "closed" 2 s after, so "closed" is expected.
        // getTime() drops its 100 ms.
        EventData e = db.queryEvent(new TimeData(2024, 1, 1, 12, 0, 18, 0), door);
        assertEquals("closed", e.getComment());
        assertEquals("2024-01-01 12:00:20", e.getTime());
    }

    @Test public void storesAndFindsNearestImage() throws Exception {
        ID cam = new ID("testimgcam");
        BufferedImage red = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), green = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        red.setRGB(0, 0, 0xFF0000);
        green.setRGB(0, 0, 0x00FF00);
        db.insertImage(new StorageVideoImage(new TimeData(2024, 1, 1, 12, 0, 20, 0), cam, red));
        db.insertImage(new StorageVideoImage(new TimeData(2024, 1, 1, 12, 0, 30, 0), cam, green));
        // 12:00:31 is 1 s from the green image and 11 s from the red one.
        Image img = db.queryImage(new TimeData(2024, 1, 1, 12, 0, 31, 0), cam).getImage();
        int[] px = new int[2];
        new PixelGrabber(img, 0, 0, 2, 1, px, 0, 2).grabPixels();
        // PixelGrabber returns default ARGB pixels, so the stored 0x00FF00 comes back with an
        // opaque alpha byte.
        assertEquals(0xFF00FF00, px[0]);
    }

    @Test public void queryWithoutRowReturnsNull() {
        // The current time, for a camera no test writes to, must yield null rather than a row.
        assertNull(db.queryAlarm(new TimeData(), new ID("nocam")));
    }
}
