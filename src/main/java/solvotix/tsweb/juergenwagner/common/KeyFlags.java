package solvotix.tsweb.juergenwagner.common;

public final class KeyFlags {

    public static final int EXTENDED = 0x80;
}
