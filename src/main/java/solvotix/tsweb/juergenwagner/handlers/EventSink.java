package solvotix.tsweb.juergenwagner.handlers;

public class EventSink {

    public EventSink() {
    }

    public void reset() {
    }
}
