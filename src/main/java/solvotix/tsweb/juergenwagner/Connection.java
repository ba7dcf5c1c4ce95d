package solvotix.tsweb.juergenwagner;

public class Connection {

    public SessionState session;
    public ScriptChannel browser;

    public void sendInput(int time, int messageType, int flags, int param1, int param2) {
    }

    public void sendCharacter(int time, int code) {
    }
}
