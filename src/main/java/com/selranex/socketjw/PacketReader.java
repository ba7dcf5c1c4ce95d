package com.selranex.socketjw;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

// Reassembles received chunks into frames of the form
// \^/<tag digits><command>|]<length digits>[<body>
public final class PacketReader implements Runnable {

    public ConcurrentLinkedQueue<byte[]> queue;
    public Object queueLock;
    public Object notifyLock;
    public volatile boolean stopped;
    public volatile boolean waiting;
    private ServerContext context;
    private byte markerByte;
    private byte closeBracketByte;
    private byte openBracketByte;
    private static byte backslashByte = 92;
    private static byte caretByte = 94;
    private static byte slashByte = 47;
    private AtomicInteger bufferedBytes;

    public PacketReader(ServerContext context) {
        this.markerByte = (byte) 124;
        this.closeBracketByte = (byte) 93;
        this.openBracketByte = (byte) 91;
        this.queueLock = new Object();
        this.notifyLock = new Object();
        this.waiting = false;
        this.stopped = false;
        this.bufferedBytes = new AtomicInteger(0);
        this.context = context;

        this.queue = new ConcurrentLinkedQueue<byte[]>();
    }


    private int subtractBuffered(int value) {
        int current;
        int next;
        do {
            current = this.bufferedBytes.get();

            next = current - value;
        } while (!this.bufferedBytes.compareAndSet(current, next));

        return next;
    }


    public final void enqueue(byte[] data, int length) {
        try {

            this.queue.add(data);

            this.bufferedBytes.addAndGet(length);

            // under the lock that the reader holds from its empty check to its wait
            synchronized (this.notifyLock)
            {
                if (this.waiting)
                    this.notifyLock.notify();
            }
        }
        catch (Exception e)
        {
        }
    }


    public final void run()
    {
        byte[] received = null;
        boolean pickUpNextPacket = false;
        char chr;

        outer:
        while (true)
        {
            if (pickUpNextPacket)
            {
                pickUpNextPacket = false;
            }
            else
            {
                while (this.queue.isEmpty())
                {
                    if (this.stopped)
                        break outer;
                    synchronized (this.notifyLock)
                    {
                        try
                        {
                            if (!this.queue.isEmpty())
                                break;
                            this.waiting = true;
                            this.notifyLock.wait(10000L);
                        }
                        catch (Exception e)
                        {
                        }
                        this.waiting = false;
                    }
                }

                received = this.queue.poll();

                subtractBuffered(received.length);

                if (received.length == 1)
                {
                    while (this.queue.isEmpty())
                    {
                        if (this.stopped)
                            break outer;
                        synchronized (this.notifyLock)
                        {
                            try
                            {
                                if (!this.queue.isEmpty())
                                    break;
                                this.waiting = true;
                                this.notifyLock.wait(10000L);
                            }
                            catch (Exception e)
                            {
                            }

                            this.waiting = false;
                        }
                    }

                    byte[] next = this.queue.poll();

                    subtractBuffered(next.length);

                    byte[] both = new byte[1 + next.length];

                    System.arraycopy(received, 0, both, 0, 1);
                    System.arraycopy(next, 0, both, 1, next.length);

                    received = both;
                }

            }

            int scanEnd = received.length;
            if (scanEnd > 25) {
                scanEnd = 25;
            }

            int pos = 3;
            String tag = "";

            while (pos < scanEnd) {

                if (Character.isDigit(chr = (char) received[pos]))
                {
                    tag = tag + chr;
                    pos++;
                    continue;
                }

                pos++;

                if (
                        (pos >= scanEnd) ||
                                (
                                        (received[pos] != this.markerByte) ||
                                                (received[0] != this.backslashByte) ||
                                                (received[1] != this.caretByte) ||
                                                (received[2] != this.slashByte)
                                )
                        )
                        break;
                int headerEnd = pos + 1;
                scanEnd = pos + 9;

                String lengthDigits = "";

                if (received.length < scanEnd)
                    scanEnd = received.length;

                // NOT A CLOSE BRACKET OR NO SPACE FOR ONE
                if ((headerEnd >= scanEnd) || (received[(headerEnd)] != this.closeBracketByte))
                    break;

                headerEnd++;

                while ((headerEnd < scanEnd) && (Character.isDigit(chr = (char) received[headerEnd]))) {
                    lengthDigits = lengthDigits + chr;
                    headerEnd++;
                }

                // NOT AN OPEN BRACKET OR NO SPACE FOR ONE, OR NO LENGTH
                if ((headerEnd >= scanEnd) ||
                        (received[(headerEnd)] != this.openBracketByte) || lengthDigits.length() == 0)
                    break;

                int declaredLength = Integer.parseInt(lengthDigits);
                // A LENGTH SHORTER THAN THE HEADER ITSELF
                if (declaredLength <= headerEnd)
                    break;
                int missing = declaredLength - received.length;

                while (this.bufferedBytes.get() < missing)
                {
                    if (this.stopped)
                        break outer;
                    synchronized (this.notifyLock)
                    {
                        try
                        {
                            if (this.bufferedBytes.get() >= missing)
                                break;


                            this.waiting = true;
                            this.notifyLock.wait(2500L);
                        }
                        catch (Exception e)
                        {
                        }

                        this.waiting = false;
                    }
                }

                byte[] leftover = null;

                // SPLIT PACKET WITH BIG BUFFER !!!
                if (missing > 0)
                {

                    int available = received.length;

                    Iterator<byte[]> chunks = this.queue.iterator();


                    int chunkCount = 0;
                    while (available < declaredLength) {
                        try {
                            if (chunks.hasNext()) {
                                available += chunks.next().length;
                                chunkCount++;
                            } else {
                                if (this.stopped)
                                    break outer;
                                Thread.sleep(50L);

                                chunks = this.queue.iterator();
                                for (int i = 0; i < chunkCount; i++) {
                                    chunks.next();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            System.out.println("Error by getting data, out of bound, iterate next!");
                            try {
                                Thread.sleep(50L);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    byte[] frame = new byte[declaredLength];

                    System.arraycopy(received, 0, frame, 0, received.length);

                    int bodyFrom = received.length;

                    for (int i = 0; i < chunkCount; i++)
                    {
                        byte[] next = this.queue.poll();

                        subtractBuffered(next.length);

                        int copyLength = next.length;

                        if (bodyFrom + copyLength > declaredLength)
                        {
                            int diff = bodyFrom + copyLength - declaredLength;

                            copyLength = declaredLength - bodyFrom;

                            if (diff > 0)
                            {
                                leftover = new byte[diff];

                                System.arraycopy(next, copyLength, leftover, 0, diff);
                            }
                        }

                        System.arraycopy(next, 0, frame, bodyFrom, copyLength);

                        bodyFrom += copyLength;
                    }


                    received = frame;
                }
                else // the buffer may hold more than this packet
                {
                    if (received.length > declaredLength)
                    {

                        int diff = received.length - declaredLength;


                        leftover = new byte[diff];

                        System.arraycopy(received, declaredLength, leftover, 0, diff);


                        byte[] frame = new byte[declaredLength];

                        System.arraycopy(received, 0, frame, 0, declaredLength);


                        received = frame;
                    }

                }


                byte cmd = received[(pos - 1)];
                int bodyStart = headerEnd + 1;

                if (cmd == 64)
                {
                    CallHandler call = new CallHandler(this.context, tag, received, bodyStart);

                    call.start();
                }
                else if (cmd == 33)
                {
                    CallHandler call = this.context.callHandlers.get(tag);
                    if (call != null)
                        call.receive(received, bodyStart);
                }
                else if (cmd == 99)
                {
                    NSIOServer.executor.execute(new RemoveCallTask(this.context, tag));
                }
                else
                {
                    System.out.println("Unknown message " + cmd);
                }


                if (leftover != null)
                {

                    received = leftover;
                    pickUpNextPacket = true;
                }

                continue outer;
            }


            // not recognized yet: append further queued chunks until a frame header appears
            byte[] collected = new byte[received.length];

            System.arraycopy(received, 0, collected, 0, received.length);


            int collectedLength = collected.length;
            int consumed = 0;

            Iterator<byte[]> chunks = this.queue.iterator();

            scan:
            while (true)
            {

                if (this.bufferedBytes.get() + collectedLength > collectedLength)
                {
                    if (!chunks.hasNext())
                    {
                        if (!this.stopped)
                        {
                            try
                            {
                                Thread.sleep(50L);
                            }
                            catch (Exception e)
                            {
                            }
                            while (true)
                            {
                                try
                                {
                                    chunks = this.queue.iterator();
                                    for (int j = 0; j < consumed; j++)
                                        chunks.next();
                                    continue scan;
                                }
                                catch (Exception e)
                                {
                                    if (this.stopped)
                                        break;
                                    try
                                    {
                                        Thread.sleep(50L);
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }
                            }
                        }
                        break outer;
                    }

                    byte[] next = chunks.next();
                    consumed++;

                    byte[] both = new byte[collected.length + next.length];

                    System.arraycopy(collected, 0, both, 0, collected.length);
                    System.arraycopy(next, 0, both, collected.length, next.length);


                    if (this.isRecognizedFrame(both)) {

                        subtractBuffered(both.length);

                        this.bufferedBytes.addAndGet(received.length);

                        for (int j = 0; j < consumed; j++)
                        {
                            this.queue.poll();
                        }

                        received = both;
                        pickUpNextPacket = true;
                        continue outer;
                    }

                    collected = new byte[both.length];

                    System.arraycopy(both, 0, collected, 0, both.length);

                    collectedLength = collected.length;
                }

                if (this.stopped)
                    break outer;

                if (collectedLength > 150)
                {

                    System.out.println("Packet is over <= 150 bytes, but still not recognized! Try forward tracking!");

                    LinkedList<Integer> frameStarts = new LinkedList<Integer>();

                    int c = 2;
                    int total = collected.length;
                    try
                    {
                        for (; c < total; c++)
                        {
                            if (collected[c] == this.slashByte)
                            {
                                if (collected[(c - 1)] == this.caretByte)
                                {
                                    if (collected[(c - 2)] == this.backslashByte)
                                    {
                                        frameStarts.add(new Integer(c - 2));
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception arrayex)
                    {
                        System.out.println("Packet was dropped after array error!");
                        continue outer;
                    }

                    if (frameStarts.size() > 0)
                    {
                        for (int k = 0; k < frameStarts.size(); k++) {
                            c = frameStarts.get(k).intValue();

                            byte[] candidate = new byte[collected.length - c];

                            System.arraycopy(collected, c, candidate, 0, candidate.length);

                            if (this.isRecognizedFrame(candidate))
                            {
                                System.out.println("Packet may be restored by " + (k + 1) + "th occurrence with next " + consumed + " packet(s)!");

                                frameStarts.clear();

                                pickUpNextPacket = true;

                                subtractBuffered(collected.length);

                                this.bufferedBytes.addAndGet(received.length);

                                received = candidate;

                                for (int j = 0; j < consumed; j++)
                                {
                                    this.queue.poll();
                                }

                                continue outer;
                            }
                        }

                        frameStarts.clear();
                    }

                    System.out.println("Packet was dropped after failed try to restore!" + new String(collected));

                    continue outer;
                }


                if (this.bufferedBytes.get() + collectedLength < 151) {

                    if (this.stopped)
                        break outer;

                    synchronized (this.notifyLock)
                    {
                        try
                        {
                            this.waiting = true;
                            this.notifyLock.wait(100L);
                        }
                        catch (Exception e)
                        {
                        }

                        this.waiting = false;
                    }
                }
            }
        }


        this.queue = null;

        this.queueLock = null;

        this.notifyLock = null;

        this.context = null;
    }


    private boolean isRecognizedFrame(byte[] data)
    {
        char chr;
        boolean recognized = false;
        int pos = 3;

        String tag = "";
        int scanEnd = data.length;
        if (scanEnd > 25) {
            scanEnd = 25;
        }

        while (pos < scanEnd)
        {
            if (Character.isDigit(chr = (char) data[pos]))
            {
                tag = tag + chr;
                pos++;
            }
            else
            {
                pos++;

                if (
                        (pos >= scanEnd) ||
                                (
                                        ((chr = (char) data[pos]) != this.markerByte) ||
                                                (data[0] != this.backslashByte) ||
                                                (data[1] != this.caretByte) ||
                                                (data[2] != this.slashByte)
                                )
                        )
                        break;
                int headerEnd = pos + 1;
                scanEnd = headerEnd + 8;

                String lengthDigits = "";

                if (data.length < scanEnd) {
                    scanEnd = data.length;
                }

                // NOT A CLOSE BRACKET OR NO SPACE FOR ONE
                if ((headerEnd >= scanEnd) || (data[(headerEnd)] != this.closeBracketByte))
                    break;

                headerEnd++;

                while ((headerEnd < scanEnd) && (Character.isDigit(chr = (char) data[headerEnd]))) {
                    lengthDigits = lengthDigits + chr;
                    headerEnd++;
                }

                if ((headerEnd >= scanEnd) ||
                        (data[(headerEnd)] != this.openBracketByte) ||
                        lengthDigits.length() == 0 || Integer.parseInt(lengthDigits) <= headerEnd)
                    // NOT AN OPEN BRACKET OR NO SPACE FOR ONE, NO LENGTH OR ONE SHORTER THAN THE HEADER
                    break;
                recognized = true;
                break;
            }
        }
        return recognized;
    }
}
