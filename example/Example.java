/*
 * Builds small objects for each library part, wires them together and prints one line per result,
 * so a run shows at a glance whether each part behaved. The blocks run in a fixed order. The image
 * block must come before the database block, because the rgb and grey images it makes are stored
 * again as video images there. The private pixels helper turns the first two pixels of an image
 * into hex text for those printouts.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.PrintStream;

/**
 * Runs each part of the default-package library once and prints the result. Run it from the
 * repository root, with the storage database set up by sql/setup.sh.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The default package holds a class named System, which hides java.lang.System, so the
        // standard output stream has to be reached by its full name.
        PrintStream out = java.lang.System.out;

        USViewMail mail = new USViewMail();
        out.println("User reads back: " + User.write(mail, "hello"));
        // This is the example's own System class, not java.lang.System. It sets the route,
        // approves and delivers, so the next line shows the state that call left behind.
        System.deliver(mail);
        out.println("route " + mail.getRoute() + ", approved " + mail.isApproved() + ", delivered " + mail.isDelivered());
        out.println("Example reads content: " + mail.getContent());

        Slider slider = new Slider();
        Label label = s -> out.println("label shows " + s.getValue());
        // The grey level uses integer arithmetic: a value of 40 gives 40 * 255 / 100 = 102, and a
        // value of 100 gives 255.
        ColorPanel panel = s -> out.println("panel grey level " + s.getValue() * 255 / 100);
        slider.addObserver(label);
        slider.addObserver(panel);
        slider.setValue(40);
        // The label is removed between the two setValue calls, so the second value is set with
        // only the panel still registered.
        slider.removeObserver(label);
        slider.setValue(100);

        AnOriginator originator = new AnOriginator() {};
        SomeState first = new SomeState();
        Mem1 m1 = new Mem1();
        m1.setSomeState(first);
        originator.setMem1(m1);
        Mem2 saved = originator.createMem2();
        originator.setMem1(new Mem1());
        originator.setMem2(saved);
        // Compares with == rather than equals, so the line prints true only if restoring the saved
        // Mem2 brings back the very same SomeState object that was set at first.
        out.println("memento restored first state: " + (originator.createMem1().getSomeState() == first));

        new FirstElement() {}.acceptMyVisitor(e -> out.println("visitor got a FirstElement: " + (e != null)));

        // Only the last handler overrides handleHelp. The request starts at head and passes
        // through middle, which both keep the inherited behaviour.
        HelpHandler last = new HelpHandler() { public void handleHelp() { out.println("help handled by the last handler"); } };
        HelpHandler head = new HelpHandler() {}, middle = new HelpHandler() {};
        head.setSuccessorHelpHandler(middle);
        middle.setSuccessorHelpHandler(last);
        head.handleHelp();

        ObservedModelElement element = new ObservedModelElement();
        element.addPropertyChangeListener(e -> out.println(e.getPropertyName() + " old=" + e.getOldValue() + " new=" + e.getNewValue()));
        element.setName("Camera");
        Namespace namespace = new Namespace() {};
        namespace.addElement(element);
        namespace.acceptModelVisitor(n -> out.println("namespace holds " + n.getElements().size() + " element"));

        ImageCreationStrategy strategy = new DefaultImageCreationStrategy();
        Image rgb = strategy.createImage(new RawImage(2, 1, new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255}, true));
        Image grey = strategy.createImage(new RawImage(2, 1, new byte[] {(byte) 0x80, 0}, false));
        out.println("RGB image " + pixels(rgb) + ", grey image " + pixels(grey));

        DatabaseListener db = new DatabaseListener();
        ID cam = new ID("cam1"), door = new ID("door");
        // The two alarms are 12:00:50.000 and 12:00:58.800. The query at 12:00:59.500 is 9.5 s
        // from the first and 0.7 s from the second, so the printout names alarm C.
        db.insertAlarm(new AlarmData(2024, 1, 1, 12, 0, 50, 0, cam, "A"));
        db.insertAlarm(new AlarmData(2024, 1, 1, 12, 0, 58, 800, cam, "C"));
        AlarmData alarm = db.queryAlarm(new TimeData(2024, 1, 1, 12, 0, 59, 500), cam);
        out.println("alarm nearest 12:00:59.500: " + alarm.getDescription() + " " + alarm.getTime() + "." + alarm.getMilliSec() + " id=" + alarm.getID().getIDstring());
        // For the event query at 12:00:18.000, opened at 10.100 is 7.9 s away and closed at 20.100
        // is 2.1 s away, so closed is the nearest.
        db.insertEvent(new EventData(2024, 1, 1, 12, 0, 10, 100, door, "opened"));
        db.insertEvent(new EventData(2024, 1, 1, 12, 0, 20, 100, door, "closed"));
        EventData event = db.queryEvent(new TimeData(2024, 1, 1, 12, 0, 18, 0), door);
        out.println("event nearest 12:00:18.000: " + event.getComment() + " " + event.getTime() + "." + event.getMilliSec());
        // Reuses the two images built above. The query at 12:00:31 is 11 s from the first and 1 s
        // from the second, so the grey pixels should print.
        db.insertImage(new StorageVideoImage(new TimeData(2024, 1, 1, 12, 0, 20, 0), cam, rgb));
        db.insertImage(new StorageVideoImage(new TimeData(2024, 1, 1, 12, 0, 30, 0), cam, grey));
        StorageVideoImage image = db.queryImage(new TimeData(2024, 1, 1, 12, 0, 31, 0), cam);
        out.println("image nearest 12:00:31.000: " + image.getTime() + " " + pixels(image.getImage()));
        out.println("alarm of unknown camera: " + db.queryAlarm(new TimeData(), new ID("nocam")));
    }

    /**
     * Grabs a 2 by 1 region at the origin into px with scan width 2. grabPixels blocks until the
     * pixels arrive, and PixelGrabber delivers them as default-model ARGB ints, which are printed
     * as eight hex digits each.
     */
    private static String pixels(Image img) throws InterruptedException {
        int[] px = new int[2];
        new PixelGrabber(img, 0, 0, 2, 1, px, 0, 2).grabPixels();
        return String.format("%08X %08X", px[0], px[1]);
    }
}
