package solvotix.tsweb.juergenwagner.handlers;

public class Dispatcher {

    public Dispatcher() {
    }

    public void reset() {
    }
}
