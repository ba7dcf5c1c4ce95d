package solvotix.tsweb.juergenwagner.handlers;

public class Mapper {

    public Mapper() {
    }

    public void reset() {
    }
}
