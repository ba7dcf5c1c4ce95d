package solvotix.tsweb.juergenwagner.disk;

import java.util.Map;

public abstract class DriveHandler {

    public String path;
    public String volumeName;
    public int type;

    public abstract Map getOpenFiles();

    public abstract void clearOpenFiles();

    public abstract int getType();

    public abstract int openFile(int deviceId, int desiredAccess, int createDisposition, int createOptions, int[] fileId, String path);

    public abstract int closeFile(int fileId);

    public abstract int readFile(int fileId, byte[] buffer, int len, long offset, int[] bytesRead);

    public abstract int writeFile(int fileId, byte[] buffer, int len, long offset, int[] written);
}
