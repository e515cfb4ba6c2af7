/*
 * Checks a set of small pattern-style classes in the default package. The mail class acts only for
 * certain caller classes and silently ignores other callers. The other tests cover observer
 * notification order and removal, memento save and restore, visitor dispatch, a chain of help
 * handlers, property change events on rename, and images built from raw RGB or grey bytes.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class LibraryTest {
    @Test public void mailUserWritesAndSystemDelivers() {
        USViewMail m = new USViewMail();
        // User writes the content, sets the receiver and sends; System then routes, approves and
        // delivers.
        assertEquals("hello", User.write(m));
        System.deliver(m);
        assertEquals("bob", m.getReceiver());
        assertEquals("r1", m.getRoute());
        assertTrue(m.isApproved() && m.isDelivered());
    }

    @Test public void mailRefusesOtherCallers() {
        USViewMail m = new USViewMail();
        m.setContent("x");
        m.setRoute("r");
        m.approve();
        // Calls made from this test class are ignored without an exception, so every field stays
        // unset.
        assertNull(m.getContent());
        assertNull(m.getRoute());
        assertFalse(m.isApproved());
    }

    @Test public void sliderNotifiesInOrderUntilRemoved() {
        Slider s = new Slider();
        List<String> seen = new ArrayList<>();
        // Label and ColorPanel each take a single method, so lambdas that record the slider's
        // value can stand in for them.
        Label l = x -> seen.add("label " + x.getValue());
        ColorPanel p = x -> seen.add("panel " + x.getValue());
        s.addObserver(l);
        s.addObserver(p);
        s.setValue(40);
        s.removeObserver(l);
        s.setValue(100);
        // Observers are notified in the order they were added; after removal only the panel sees
        // 100.
        assertEquals(Arrays.asList("label 40", "panel 40", "panel 100"), seen);
    }

    @Test public void mementoRestoresState() {
        AnOriginator o = new AnOriginator() {};
        SomeState s1 = new SomeState(), s2 = new SomeState();
        Mem1 a = new Mem1();
        a.setSomeState(s1);
        o.setMem1(a);
        // The Mem2 snapshot holds s1; switching to b changes the current state to s2, and
        // restoring the snapshot brings s1 back.
        Mem2 saved = o.createMem2();
        Mem1 b = new Mem1();
        b.setSomeState(s2);
        o.setMem1(b);
        assertSame(s2, o.createMem1().getSomeState());
        o.setMem2(saved);
        assertSame(s1, o.createMem1().getSomeState());
    }

    @Test public void visitorGetsTheElement() {
        FirstElement e = new FirstElement() {};
        FirstElement[] got = new FirstElement[1];
        e.acceptMyVisitor(x -> got[0] = x);
        assertSame(e, got[0]);
    }

    @Test public void helpPassesAlongTheChainAndEndsQuietly() {
        int[] calls = {0};
        HelpHandler last = new HelpHandler() { public void handleHelp() { calls[0]++; } };
        HelpHandler first = new HelpHandler() {}, mid = new HelpHandler() {};
        first.setSuccessorHelpHandler(mid);
        mid.setSuccessorHelpHandler(last);
        // The first call passes from first through mid to last, which counts once; after mid's
        // successor is cleared, the second call stops at mid without error.
        first.handleHelp();
        mid.setSuccessorHelpHandler(null);
        first.handleHelp();
        assertEquals(1, calls[0]);
    }

    @Test public void renameFiresAndNamespaceAcceptsVisitor() {
        List<PropertyChangeEvent> events = new ArrayList<>();
        ObservedModelElement e = new ObservedModelElement();
        e.addPropertyChangeListener(events::add);
        e.setName("Camera");
        assertEquals("name", events.get(0).getPropertyName());
        assertEquals("Camera", events.get(0).getNewValue());
        Namespace n = new Namespace() {};
        n.addElement(e);
        Namespace[] got = new Namespace[1];
        // The namespace passes itself to the visitor, which then reaches the added element through
        // getElements.
        n.acceptModelVisitor(x -> got[0] = x);
        assertSame(n, got[0]);
        assertSame(e, got[0].getElements().get(0));
    }

    @Test public void imageFromRgbAndGreyBytes() {
        ImageCreationStrategy s = new DefaultImageCreationStrategy();
        // With the RGB flag set, the assertions read three bytes per pixel: the first pixel is
        // opaque red and the second opaque blue.
        BufferedImage rgb = (BufferedImage) s.createImage(new RawImage(2, 1, new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255}, true));
        assertEquals(0xFFFF0000, rgb.getRGB(0, 0));
        assertEquals(0xFF0000FF, rgb.getRGB(1, 0));
        // Without the flag each byte is one grey pixel, repeated into all three channels with full
        // alpha.
        BufferedImage grey = (BufferedImage) s.createImage(new RawImage(2, 1, new byte[] {(byte) 0x80, 0}, false));
        assertEquals(0xFF808080, grey.getRGB(0, 0));
        assertEquals(0xFF000000, grey.getRGB(1, 0));
    }
}
