package solvotix.tsweb.juergenwagner.disk;

public class FileStats {

    public int entryCount;
    public long totalTime;
}
