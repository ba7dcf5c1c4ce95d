package solvotix.tsweb.juergenwagner.rdp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/* A static virtual channel (MS-RDPBCGR 2.2.6) as its handler sees it: whole messages in, whole messages out. */
public abstract class VirtualChannel {

    /* what sends a message of a channel to the server: the RDP connection, in chunks */
    public interface Output {
        void send(VirtualChannel channel, byte[] message) throws IOException;
    }

    public final String name;
    public Output output;

    protected VirtualChannel(String name) {
        this.name = name;
    }

    /* one complete message from the server */
    public abstract void receive(byte[] message) throws IOException;

    /* the connection ended */
    public void close() {
    }

    protected void send(ByteBuffer message) throws IOException {
        byte[] b = new byte[message.position()];
        message.flip();
        message.get(b);
        output.send(this, b);
    }

    protected static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    protected static ByteBuffer wrap(byte[] message) {
        return ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    }
}
