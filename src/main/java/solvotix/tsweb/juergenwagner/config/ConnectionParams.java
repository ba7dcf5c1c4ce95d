package solvotix.tsweb.juergenwagner.config;

public class ConnectionParams {
}
