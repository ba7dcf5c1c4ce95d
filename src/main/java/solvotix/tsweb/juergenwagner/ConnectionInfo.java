package solvotix.tsweb.juergenwagner;

public class ConnectionInfo {
}
