package solvotix.tsweb.juergenwagner.handlers;

public class FilterStage {

    public FilterStage() {
    }

    public void reset() {
    }
}
