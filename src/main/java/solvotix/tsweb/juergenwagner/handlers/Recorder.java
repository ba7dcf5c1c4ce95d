package solvotix.tsweb.juergenwagner.handlers;

public class Recorder {

    public Recorder() {
    }

    public void reset() {
    }
}
