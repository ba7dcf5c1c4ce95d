package solvotix.tsweb.juergenwagner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selranex.socketjw.BrowserCommandHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import solvotix.tsweb.juergenwagner.common.ConnectionSettings;

/* The en-US layout and the scancode events that typing through DesktopInput sends. */
class KeyboardLayoutTest {

    private static final int SHIFT = 0x2a, A = 0x1e, ONE = 0x02, SPACE = 0x39, HOME = 0x47;
    private final List<String> events = new ArrayList<String>();
    private DesktopInput input;

    @BeforeEach
    void typist() {
        if (!BrowserCommandHandler.keyboardLayouts.containsKey("en-US")) {
            new KeyboardLayout("en-US");
        }
        SessionState state = new SessionState();
        state.keyboardLanguage = "en-US";
        state.connected = true;
        Connection recorder = new Connection() {
            public void sendInput(int time, int messageType, int flags, int param1, int param2) {
                events.add(((flags & 0x8000) != 0 ? "-" : "+") + Integer.toHexString(param1));
            }

            public void sendCharacter(int time, int code) {
                events.add("u" + code);
            }
        };
        recorder.session = state;
        input = new DesktopInput(null, recorder, new ConnectionSettings());
    }

    private static String keys(int... codes) {
        StringBuilder b = new StringBuilder();
        for (int c : codes) {
            b.append(b.length() > 0 ? " " : "").append(c < 0 ? "-" : "+").append(Integer.toHexString(Math.abs(c)));
        }
        return b.toString();
    }

    @Test
    void theLayoutGivesKeyActions() {
        KeyboardLayout us = BrowserCommandHandler.keyboardLayouts.get("en-US");
        assertArrayEquals(new int[] { A, -A }, us.getScanCodes("97"));
        assertArrayEquals(new int[] { SHIFT, A, -A, -SHIFT }, us.getScanCodes("65"));
        assertArrayEquals(new int[] { ONE, -ONE }, us.getScanCodes("49"));
        assertArrayEquals(new int[] { SHIFT, ONE, -ONE, -SHIFT }, us.getScanCodes("33"));
        assertArrayEquals(new int[] { SPACE, -SPACE }, us.getScanCodes("32"));
        assertEquals(SHIFT, us.getKeyCode("Shift"));
        new KeyboardLayout("xx"); /* no such layout: not registered */
        assertFalse(BrowserCommandHandler.keyboardLayouts.containsKey("xx"));
    }

    @Test
    void typedCharactersBecomeScancodeEvents() {
        for (char c : "aA1! ".toCharArray()) {
            input.typeCharacter("k.k" + (int) c);
        }
        input.typeCharacter("k.k8364"); /* the euro sign has no key on en-US: a Unicode event */
        assertEquals(keys(A, -A, SHIFT, A, -A, -SHIFT, ONE, -ONE, SHIFT, ONE, -ONE, -SHIFT, SPACE, -SPACE) + " u8364",
                String.join(" ", events));
    }

    @Test
    void aCombinationLeavesNoShiftStuck() {
        input.keyDown("!.!Shift");
        input.sendKeySequence(new String[] { "kShift", "kHome" });
        input.keyUp(":.:Shift");
        assertFalse(input.shiftDown);
        assertEquals("-" + Integer.toHexString(SHIFT), events.get(events.size() - 1), String.join(" ", events));
        assertEquals(keys(SHIFT, -SHIFT, SHIFT, HOME, -HOME, -SHIFT, SHIFT, -SHIFT), String.join(" ", events));
    }
}
