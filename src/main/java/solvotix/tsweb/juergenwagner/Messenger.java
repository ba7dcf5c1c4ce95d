package solvotix.tsweb.juergenwagner;

public interface Messenger {

    void send(String message);

    void sendWithPayload(String message, Object payload);
}
