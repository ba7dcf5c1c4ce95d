package com.dramerio.vpn;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import solvotix.tsweb.juergenwagner.CanvasScripts;
import solvotix.tsweb.juergenwagner.Connection;
import solvotix.tsweb.juergenwagner.RemoteCanvasSession;
import solvotix.tsweb.juergenwagner.SessionState;

/* Keyboard, mouse and clipboard of the browser as RFB client messages. */
public class VncConnection extends Connection {

    private static final int MSG_KEYBOARD = 4;
    private static final int MSG_MOUSE = 0x8001;

    /* X11 keysyms of a US keyboard by scancode (set 1); characters unshifted, then with Shift */
    private static final int[] KEYSYMS = new int[0x80];
    private static final int[] SHIFTED = new int[0x80];

    static {
        String chars = "\0\0" + "1234567890-=" + "\0\0" + "qwertyuiop[]" + "\0\0" + "asdfghjkl;'`" + "\0\\" + "zxcvbnm,./";
        String shifted = "\0\0" + "!@#$%^&*()_+" + "\0\0" + "QWERTYUIOP{}" + "\0\0" + "ASDFGHJKL:\"~" + "\0|" + "ZXCVBNM<>?";
        for (int i = 0; i < chars.length(); i++) {
            KEYSYMS[i] = chars.charAt(i);
            SHIFTED[i] = shifted.charAt(i);
        }
        int[] named = {
            0x01, 0xff1b, 0x0e, 0xff08, 0x0f, 0xff09, 0x1c, 0xff0d, 0x1d, 0xffe3, 0x2a, 0xffe1,
            0x36, 0xffe2, 0x38, 0xffe9, 0x39, 0x0020, 0x3a, 0xffe5, 0x45, 0xff7f, 0x57, 0xffc8,
            0x58, 0xffc9, 0x47, 0xff50, 0x48, 0xff52, 0x49, 0xff55, 0x4b, 0xff51, 0x4d, 0xff53,
            0x4f, 0xff57, 0x50, 0xff54, 0x51, 0xff56, 0x52, 0xff63, 0x53, 0xffff, 0x5b, 0xffeb,
            0x5c, 0xffec, 0x5d, 0xff67
        };
        for (int i = 0; i < named.length; i += 2) {
            KEYSYMS[named[i]] = named[i + 1];
        }
        for (int i = 0; i < 10; i++) {
            KEYSYMS[0x3b + i] = 0xffbe + i;
        }
    }

    private final DataOutputStream out;
    /* the server confirmed the QEMU Extended Key Event pseudo-encoding */
    volatile boolean extendedKeys;
    private int buttons;
    private boolean shift;
    /* keysym sent for each pressed key, so that its release names the same keysym */
    private final int[] pressed = new int[0x100];

    public VncConnection(SessionState state, RemoteCanvasSession canvas, DataOutputStream out) {
        this.session = state;
        this.browser = new CanvasScripts(canvas);
        this.out = out;
    }

    /*
     * Servers such as Xvnc use the keysym even in a QEMU key event and take it as the character
     * wanted, so a shifted key must carry its shifted keysym.
     */
    static int keysym(int scancode, boolean extended, boolean shift) {
        if (extended && scancode == 0x1d) {
            return 0xffe4;
        }
        if (extended && scancode == 0x38) {
            return 0xfe03;
        }
        if (scancode >= KEYSYMS.length) {
            return 0;
        }
        return shift && SHIFTED[scancode] != 0 ? SHIFTED[scancode] : KEYSYMS[scancode];
    }

    public void sendInput(int time, int messageType, int flags, int param1, int param2) {
        try {
            if (messageType == MSG_KEYBOARD) {
                boolean down = (flags & 0x8000) == 0;
                boolean extended = (flags & 0x100) != 0;
                if (param1 == 0x2a || param1 == 0x36) {
                    shift = down;
                }
                int code = (param1 | (extended ? 0x80 : 0)) & 0xff;
                int keysym = down || pressed[code] == 0 ? keysym(param1, extended, shift) : pressed[code];
                pressed[code] = down ? keysym : 0;
                if (extendedKeys) {
                    synchronized (out) {
                        out.write(255);
                        out.write(0);
                        out.writeShort(down ? 1 : 0);
                        out.writeInt(keysym);
                        out.writeInt(code);
                        out.flush();
                    }
                } else if (keysym != 0) {
                    keyEvent(down, keysym);
                }
            } else if (messageType == MSG_MOUSE) {
                int wheel = flags & 0x0380;
                if (wheel != 0) {
                    pointerEvent(buttons | ((wheel & 0x0100) == 0 ? 8 : 16), param1, param2);
                    pointerEvent(buttons, param1, param2);
                } else if ((flags & 0x0800) != 0) {
                    pointerEvent(buttons, param1, param2);
                } else {
                    int bit = (flags & 0x1000) != 0 ? 1 : (flags & 0x2000) != 0 ? 4 : (flags & 0x4000) != 0 ? 2 : 0;
                    buttons = (flags & 0x8000) != 0 ? buttons | bit : buttons & ~bit;
                    pointerEvent(buttons, param1, param2);
                }
            }
        } catch (IOException e) {
            System.out.println("VNC input not sent: " + e.getMessage());
        }
    }

    public void sendCharacter(int time, int code) {
        int keysym = code < 0x100 ? code : 0x01000000 | code;
        try {
            keyEvent(true, keysym);
            keyEvent(false, keysym);
        } catch (IOException e) {
            System.out.println("VNC input not sent: " + e.getMessage());
        }
    }

    public void sendCutText(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        try {
            synchronized (out) {
                out.write(6);
                out.write(new byte[3]);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("VNC clipboard not sent: " + e.getMessage());
        }
    }

    private void keyEvent(boolean down, int keysym) throws IOException {
        synchronized (out) {
            out.write(4);
            out.write(down ? 1 : 0);
            out.writeShort(0);
            out.writeInt(keysym);
            out.flush();
        }
    }

    private void pointerEvent(int mask, int x, int y) throws IOException {
        synchronized (out) {
            out.write(5);
            out.write(mask);
            out.writeShort(x);
            out.writeShort(y);
            out.flush();
        }
    }
}
