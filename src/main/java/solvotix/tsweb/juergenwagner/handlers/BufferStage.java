package solvotix.tsweb.juergenwagner.handlers;

public class BufferStage {

    public BufferStage() {
    }

    public void reset() {
    }
}
