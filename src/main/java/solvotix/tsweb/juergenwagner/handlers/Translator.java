package solvotix.tsweb.juergenwagner.handlers;

public class Translator {

    public Translator() {
    }

    public void reset() {
    }
}
