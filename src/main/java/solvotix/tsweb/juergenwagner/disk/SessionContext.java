package solvotix.tsweb.juergenwagner.disk;

import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.SessionState;

public class SessionContext {

    public SessionState state;
    public DriveHandler[] drives;

    public static void readChars(PacketWriter in, char[] dest, int byteLen) {
        for (int i = 0; i < byteLen / 2; i++) {
            dest[i] = in.buffer.getChar();
        }
    }
}
