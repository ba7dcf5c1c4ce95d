package solvotix.tsweb.juergenwagner;

public interface ScriptChannel {

    void runScript(String script);

    void execute(String script);

    void execute(String script, boolean now);

    void send(String script);
}
