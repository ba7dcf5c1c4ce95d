package solvotix.tsweb.juergenwagner;

import solvotix.tsweb.juergenwagner.common.ConnectionSettings;

// The keyboard of KeyboardController plus the mouse: browser pointer and wheel events to input events of the connection.
public class DesktopInput extends KeyboardController {

    private int buttons = 0;

    public DesktopInput(RemoteCanvasBase canvas, Connection connection, ConnectionSettings settings) {
        super(canvas, connection, settings);
    }

    // buttons: 1 left, 2 middle, 4 right, as the page sends them
    public final synchronized void pointer(int x, int y, int newButtons) {
        this.posX = x;
        this.posY = y;
        this.repeatCount = 0;
        this.pendingInput++;
        int id = nextMessageId();
        if (newButtons == this.buttons) {
            this.connection.sendInput(id, MSG_MOUSE_EVENT, MOUSE_FLAG_MOVE, x, y);
        }
        int[] masks = { 1, 2, 4 };
        int[] flags = { MOUSE_FLAG_LEFT_BUTTON, MOUSE_FLAG_MIDDLE_BUTTON, MOUSE_FLAG_RIGHT_BUTTON };
        for (int i = 0; i < masks.length; i++) {
            if ((newButtons & masks[i]) != (this.buttons & masks[i])) {
                this.connection.sendInput(id, MSG_MOUSE_EVENT, flags[i] | ((newButtons & masks[i]) != 0 ? MOUSE_FLAG_DOWN : 0), x, y);
            }
        }
        this.buttons = newButtons;
        this.pendingInput--;
    }

    // direction: -1 up, 1 down
    public final void wheel(int x, int y, int direction) {
        int flags = (direction < 0 ? MOUSE_FLAG_WHEEL_UP : MOUSE_FLAG_WHEEL_DOWN) | MOUSE_FLAG_DOWN;
        this.connection.sendInput(nextMessageId(), MSG_MOUSE_EVENT, flags, x, y);
    }
}
