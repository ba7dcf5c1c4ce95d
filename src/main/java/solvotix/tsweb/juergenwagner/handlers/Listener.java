package solvotix.tsweb.juergenwagner.handlers;

public class Listener {

    public Listener() {
    }

    public void reset() {
    }
}
