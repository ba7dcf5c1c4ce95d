package solvotix.tsweb.juergenwagner;

public interface PrintHandler {

    void print(String file);
}
