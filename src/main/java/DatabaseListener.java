import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.swing.ImageIcon;

/**
 * A listener class to handle the management of events, alarms and pictures
 * in an SQL database.
 */
public class DatabaseListener {

    /**
     * Relative directory for serialized image files; createFileName joins it with the image ID.
     */
    private String imgPath = "testcases/scss/storage/imagedatabase/";
    private String jdbcUrl = "jdbc:mysql://localhost/storage?user=seescoa&password=PASSWORD";

    /**
     * <code>Statement</code> variable for executing SQL statements.
     */
    private Statement stmt;

    /**
     * <code>Connection</code> variable for connecting to the database.
     */
    private Connection con;

    /**
     * Returns the special <code>AlarmData</code> that was generated
     * closest to the parameter time specified.
     *
     * @param td <code>TimeData</code> object specifying the time for
     *           the <code>AlarmData</code> object that is sought for
     * @param camera <code>ID</code> object specifying the camera for which
     *               the alarm is expected
     * @return the specific <code>AlarmData</code> object that
     *         occurred closest to (before or after) the time specified
     * @see TimeData
     * @see AlarmData
     */
    public AlarmData queryAlarm(TimeData td, ID camera) {
        AlarmData a = null;
        int rows = 0;
        String timestamp = td.getTimestamp();
        String cam = camera.getIDstring();
        int milli = td.getMilliSec();
        Date toCompareDate = td.getTimeAsDate();
        String description = "";
        // The distance from the requested time is the difference in seconds scaled by 1000 plus the
        // millisecond difference. With times one second apart, request milli 500 and row millisec
        // 800, it is 1000 + (500 - 800) = 700. milli is an int, so concatenating it only adds
        // digits. LIMIT 1 keeps just the nearest alarm.
        String selectAlarm = "SELECT message, time, millisec, ABS(TIMESTAMPDIFF(SECOND, time, ?) * 1000 + (" + milli + " - millisec)) AS dtime " + "FROM alarm" + " " + "WHERE cameraID = ? " + "ORDER BY dtime LIMIT 1";

        // A missing driver is only logged; getConnection below then fails with SQLException and
        // the method returns null.
        try {
            Class.forName("org.gjt.mm.mysql.Driver");
        }
        catch(ClassNotFoundException e) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());
        }

        try {
            con = DriverManager.getConnection(jdbcUrl);
            PreparedStatement query = con.prepareStatement(selectAlarm);
            query.setString(1, timestamp);
            query.setString(2, cam);
            stmt = query;
            ResultSet result = query.executeQuery();
            // Because of LIMIT 1 this loop runs at most once; rows tells whether any alarm
            // matched.
            while (result.next()) {
                description = result.getString("message");
                toCompareDate = result.getTimestamp("time");
                milli = result.getInt("millisec");
                rows++;
            }
            stmt.close();
            con.close();
            // The exception thrown here is caught by the generic handler below, so an empty result
            // returns null instead of propagating.
            if (rows == 0) {
                System.out.println("No alarm found");
                throw new Exception("No alarm found");
            }
            else {
                // td is changed in place to the found alarm's time, so the caller's object now
                // holds the match, not the requested time.
                td.setTimeAsDate(toCompareDate);
                td.setMilliSec(milli);
                a = new AlarmData(td, camera, description);
            }
        }
        catch(SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        catch(Exception e) {
            System.out.println("Exception: Erroneous amount of alarms retrieved");
        }
        finally {
            closeConnection();
        }
        return a;
    }

    /**
     * Closes the connection of the last query or insert, and with it its statement.
     */
    private void closeConnection() {
        try { if (con != null) con.close(); }
        catch(SQLException e) { System.err.println("SQLException: " + e.getMessage()); }
    }

    /**
     * Creates a File name for the given image
     *
     * @param imageID name of the image
     * @return path of the file the image is stored in
     */
    private File createFileName(String imageID) {
        // With an ID like "cam1-<timestamp>-250" this gives imgPath + "cam1-<timestamp>-250.img".
        return new File(imgPath + imageID + ".img");
    }

    /**
     * Returns the special <code>StorageVideoImage</code> that was generated
     * closest to the parameter time specified.
     *
     * @param td <code>TimeData</code> object specifying the time for
     *           the <code>StorageVideoImage</code> object that is sought for
     * @param camera <code>ID</code> object specifying the camera for which
     *               the image is expected
     * @return the specific <code>StorageVideoImage</code> object that
     *         occurred closest to (before or after) the time specified
     * @see StorageVideoImage
     * @see TimeData
     * @see ID
     * @see VideoImage
     */
    public StorageVideoImage queryImage(TimeData td, ID camera) {
        StorageVideoImage i = null;
        int rows = 0;
        String timestamp = td.getTimestamp();
        String cam = camera.getIDstring();
        int milli = td.getMilliSec();
        Date toCompareDate = td.getTimeAsDate();
        String picturePath = "";
        // Same nearest-time search as queryAlarm, over the image table. The path column names the
        // file that insertImage wrote.
        String selectImageStatement = "SELECT path, time, millisec, ABS(TIMESTAMPDIFF(SECOND, time, ?) * 1000 + (" + milli + " - millisec)) AS dtime " + "FROM image" + " " + "WHERE cameraID = ? " + "ORDER BY dtime LIMIT 1";

        try {
            Class.forName("org.gjt.mm.mysql.Driver");
        }
        catch(ClassNotFoundException e) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());
        }

        try {
            con = DriverManager.getConnection(jdbcUrl);
            PreparedStatement query = con.prepareStatement(selectImageStatement);
            query.setString(1, timestamp);
            query.setString(2, cam);
            stmt = query;
            ResultSet result = query.executeQuery();
            while (result.next()) {
                picturePath = result.getString("path");
                toCompareDate = result.getTimestamp("time");
                milli = result.getInt("millisec");
                rows++;
            }
            stmt.close();
            con.close();
            if (rows == 0) {
                System.out.println("No image found");
                throw new Exception("No image found");
            }
            else {
                td.setTimeAsDate(toCompareDate);
                td.setMilliSec(milli);
                // The file must hold a serialized ImageIcon as written by createFile, or
                // readImageFile returns null or throws ClassCastException, which the generic
                // handler catches.
                File file = new File(picturePath);
                i = new StorageVideoImage(td, camera, readImageFile(file));
            }
        }
        catch(SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        catch(Exception e) {
            System.out.println("Exception: Erroneous amount of images retrieved");
        }
        finally {
            closeConnection();
        }
        return i;
    }

    /**
     * Inserts the particular <code>AlarmData</code> in the alarm table of the database.
     *
     * @param a <code>AlarmData</code> object specifying the details of the particular entity
     * @see AlarmData
     */
    public void insertAlarm(AlarmData a) {
        String time = a.getTime();
        int milli = a.getMilliSec();
        String camera = a.getCameraID().getIDstring();
        String description = a.getDescription();
        String id = a.getID().getIDstring();
        // No column list is given, so values follow the table's column order: ID, camera, time,
        // milliseconds, description. milli goes in as an int literal.
        String insertAlarmStatement = "INSERT INTO alarm" + " VALUES " + "(?,?,?," + milli + ",?)";

        try {
            Class.forName("org.gjt.mm.mysql.Driver");
        }
        catch(ClassNotFoundException e) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());
        }

        try {
            con = DriverManager.getConnection(jdbcUrl);
            PreparedStatement insert = con.prepareStatement(insertAlarmStatement);
            // The first column holds the camera-timestamp-millis key from getID().
            insert.setString(1, id);
            insert.setString(2, camera);
            insert.setString(3, time);
            insert.setString(4, description);
            stmt = insert;
            insert.executeUpdate();
            stmt.close();
            con.close();
        }
        catch(SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        catch(Exception e) {
            System.out.println("Exception: Erroneous amount of alarms retrieved");
        }
        finally {
            closeConnection();
        }
    }

    /**
     * Creates the actual image for the <code>StorageVideoImage</code> object,
     * and writes it to disk.
     *
     * @param image <code>Image</code> to be inserted in the database
     * @param file new file with the appropriate path
     */
    private boolean createFile(Image image, File file) {
        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(file);
            out = new ObjectOutputStream(fileOut);
            // Image itself is not Serializable, so it is wrapped in an ImageIcon; readImageFile
            // unwraps it the same way.
            out.writeObject(new ImageIcon(image));
            out.flush();
            out.reset();
            out.close();
            fileOut.close();
            // Frees the image's cached pixel data once it is written; the Image object itself can
            // still be used.
            image.flush();
            return true;
        }
        catch(IOException e) {
            System.err.println("Problems while creating an image (" + e.getMessage() + ")");
            return false;
        }
        finally {
            try { if (fileOut != null) fileOut.close(); }
            catch(IOException e) { }
        }
    }

    /**
     * Returns the special <code>EventData</code> that was generated
     * closest to the parameter time specified.
     *
     * @param td <code>TimeData</code> object specifying the time for
     *           the <code>EventData</code> object that is sought for
     * @param component <code>ID</code> object specifying the component for which
     *                  the event is expected
     * @return the specific <code>EventData</code> object that
     *         occurred closest to (before or after) the time specified
     * @see EventData
     * @see TimeData
     * @see ID
     */
    public EventData queryEvent(TimeData td, ID component) {
        EventData e = null;
        int rows = 0;
        int milli = td.getMilliSec();
        String timestamp = td.getTimestamp();
        String comp = component.getIDstring();
        Date toCompare = td.getTimeAsDate();
        String comment = "";
        // Events are matched on componentID rather than cameraID; otherwise this is the same
        // nearest-time search as for alarms.
        String selectEvent = "SELECT message, time, millisec, ABS(TIMESTAMPDIFF(SECOND, time, ?) * 1000 + (" + milli + " - millisec)) AS dtime " + "FROM event" + " " + "WHERE componentID = ? " + "ORDER BY dtime LIMIT 1";

        try {
            Class.forName("org.gjt.mm.mysql.Driver");
        }
        catch(ClassNotFoundException ee) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(ee.getMessage());
        }

        try {
            con = DriverManager.getConnection(jdbcUrl);
            PreparedStatement query = con.prepareStatement(selectEvent);
            query.setString(1, timestamp);
            query.setString(2, comp);
            stmt = query;
            ResultSet result = query.executeQuery();
            while (result.next()) {
                comment = result.getString("message");
                toCompare = result.getTimestamp("time");
                milli = result.getInt("millisec");
                rows++;
            }
            stmt.close();
            con.close();
            if (rows == 0) {
                System.out.println("No event found");
                throw new Exception("No event found");
            }
            else {
                // As in queryAlarm, td is changed in place to the matched event's time.
                td.setTimeAsDate(toCompare);
                td.setMilliSec(milli);
                e = new EventData(td, component, comment);
            }
        }
        catch(SQLException ee) {
            System.err.println("SQLException: " + ee.getMessage());
        }
        catch(Exception ee) {
            System.out.println("Exception: Erroneous amount of events retrieved");
        }
        finally {
            closeConnection();
        }
        return e;
    }

    /**
     * Returns the <code>Image</code> object contained in the image file denoted by
     * the <code>File</code> argument.
     *
     * @param f is a object containing the absolute path to the image's file
     * @return an <code>Image</code> object representing the extracted image
     */
    private Image readImageFile(File f) {
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        Image img = null;
        try {
            fileIn = new FileInputStream(f);
            in = new ObjectInputStream(fileIn);
            // Expects the object written by createFile. Any other type throws ClassCastException,
            // which is not caught here; the file is closed either way.
            img = ((ImageIcon)in.readObject()).getImage();
            in.close();
            fileIn.close();
        }
        catch(IOException e) {
            System.err.println("Problems while reading an image from file (" + e.getMessage() + ")");
        }
        catch(ClassNotFoundException e) {
            System.err.println("Unknown class contained in the image file (" + e.getMessage() + ")");
        }
        finally {
            try { if (fileIn != null) fileIn.close(); }
            catch(IOException e) { }
        }
        return img;
    }

    /**
     * Inserts the particular <code>StorageVideoImage</code> in the image table of the database,
     * and additionally writes the image to disk.
     *
     * @param i <code>StorageVideoImage</code> object specifying the details of the particular entity
     * @see StorageVideoImage
     */
    public void insertImage(StorageVideoImage i) {
        String time = i.getTime();
        int milli = i.getMilliSec();
        String camera = i.getCameraID().getIDstring();
        String id = i.getID().getIDstring();
        File f = createFileName(id);

        // The file is written before the row is inserted, so a failed insert leaves the file on
        // disk without a row; a file that cannot be written gets no row.
        if (!createFile(i.getImage(), f))
            return;
        String insertImageStatement = "INSERT INTO image" + " VALUES " + "(?,?,?," + milli + ",?)";

        try {
            Class.forName("org.gjt.mm.mysql.Driver");
        }
        catch(ClassNotFoundException e) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());
        }

        try {
            con = DriverManager.getConnection(jdbcUrl);
            PreparedStatement insert = con.prepareStatement(insertImageStatement);
            insert.setString(1, id);
            insert.setString(2, camera);
            insert.setString(3, time);
            // The stored path is the one queryImage later opens with new File(path).
            insert.setString(4, f.toString());
            stmt = insert;
            insert.executeUpdate();
            stmt.close();
            con.close();
        }
        catch(SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        catch(Exception e) {
            System.out.println("Exception: Erroneous amount of images retrieved");
        }
        finally {
            closeConnection();
        }
    }

    /**
     * Inserts the particular <code>EventData</code> in the event table of the database.
     *
     * @param e <code>EventData</code> object specifying the details of the particular entity
     * @see EventData
     */
    public void insertEvent(EventData e) {
        String time = e.getTime();
        int milli = e.getMilliSec();
        String component = e.getComponentID().getIDstring();
        String comment = e.getComment();
        String id = e.getID().getIDstring();
        String insertEventStatement = "INSERT INTO event" + " VALUES " + "(?,?,?," + milli + ",?)";

        try {
            Class.forName("org.gjt.mm.mysql.Driver");
        }
        catch(ClassNotFoundException ee) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(ee.getMessage());
        }

        try {
            con = DriverManager.getConnection(jdbcUrl);
            PreparedStatement insert = con.prepareStatement(insertEventStatement);
            insert.setString(1, id);
            insert.setString(2, component);
            insert.setString(3, time);
            insert.setString(4, comment);
            stmt = insert;
            insert.executeUpdate();
            stmt.close();
            con.close();
        }
        catch(SQLException ee) {
            System.err.println("SQLException: " + ee.getMessage());
        }
        catch(Exception ee) {
            System.out.println("Exception: Erroneous amount of events retrieved");
        }
        finally {
            closeConnection();
        }
    }
}
