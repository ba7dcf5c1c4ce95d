package solvotix.tsweb.juergenwagner.handlers;

public class InputFilter {

    public InputFilter() {
    }

    public void reset() {
    }
}
