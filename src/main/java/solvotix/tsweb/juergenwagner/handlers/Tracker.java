package solvotix.tsweb.juergenwagner.handlers;

public class Tracker {

    public Tracker() {
    }

    public void reset() {
    }
}
