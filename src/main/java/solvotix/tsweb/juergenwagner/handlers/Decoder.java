package solvotix.tsweb.juergenwagner.handlers;

public class Decoder {

    public Decoder() {
    }

    public void reset() {
    }
}
