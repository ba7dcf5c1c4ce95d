package solvotix.tsweb.juergenwagner.disk;

public final class VolumeInfo {

    public String fsName;
    public String label;

    public VolumeInfo() {
    }
}
