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
    private ServerContext client;
    private byte markerByte;
    private byte closeBracketByte;
    private byte openBracketByte;
    private static byte backslashByte = 92;
    private static byte caretByte = 94;
    private static byte slashByte = 47;
    private AtomicInteger bufferedBytes;

    public PacketReader(ServerContext client) {
        this.markerByte = (byte) 124;
        this.closeBracketByte = (byte) 93;
        this.openBracketByte = (byte) 91;
        this.queueLock = new Object();
        this.notifyLock = new Object();
        this.waiting = false;
        this.stopped = false;
        this.bufferedBytes = new AtomicInteger(0);
        this.client = client;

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

            int lenthInternal = received.length;
            if (lenthInternal > 25) {
                lenthInternal = 25;
            }

            int starter = 3;
            String incomingPacketTag = "";

            while (starter < lenthInternal) {

                if (Character.isDigit(chr = (char) received[starter]))
                {
                    incomingPacketTag = incomingPacketTag + chr;
                    starter++;
                    continue;
                }

                starter++;

                if (
                        (starter >= lenthInternal) ||
                                (
                                        (received[starter] != this.markerByte) ||
                                                (received[0] != this.backslashByte) ||
                                                (received[1] != this.caretByte) ||
                                                (received[2] != this.slashByte)
                                )
                        )
                        break;
                int headerEnd = starter + 1;
                lenthInternal = starter + 9;

                String moreInfo = "";

                if (received.length < lenthInternal)
                    lenthInternal = received.length;

                // NOT A CLOSE BRACKET OR NO SPACE FOR ONE
                if ((headerEnd >= lenthInternal) || (received[(headerEnd)] != this.closeBracketByte))
                    break;

                headerEnd++;

                while ((headerEnd < lenthInternal) && (Character.isDigit(chr = (char) received[headerEnd]))) {
                    moreInfo = moreInfo + chr;
                    headerEnd++;
                }

                // NOT AN OPEN BRACKET OR NO SPACE FOR ONE, OR NO LENGTH
                if ((headerEnd >= lenthInternal) ||
                        (received[(headerEnd)] != this.openBracketByte) || moreInfo.length() == 0)
                    break;

                int declaredLength = Integer.parseInt(moreInfo);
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

                byte[] insideLeftovers = null;

                // SPLIT PACKET WITH BIG BUFFER !!!
                if (missing > 0)
                {

                    int incomingLength = received.length;

                    Iterator itr1 = this.queue.iterator();


                    int insideloops = 0;
                    while (incomingLength < declaredLength) {
                        try {
                            if (itr1.hasNext()) {
                                incomingLength += ((byte[]) itr1.next()).length;
                                insideloops++;
                            } else {
                                if (this.stopped)
                                    break outer;
                                Thread.sleep(50L);

                                itr1 = this.queue.iterator();
                                for (int i = 0; i < insideloops; i++) {
                                    itr1.next();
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

                    byte[] newArray = new byte[declaredLength];

                    System.arraycopy(received, 0, newArray, 0, received.length);

                    int bodyFrom = received.length;

                    for (int i = 0; i < insideloops; i++)
                    {
                        byte[] next = this.queue.poll();

                        subtractBuffered(next.length);

                        int incomeLength = next.length;

                        if (bodyFrom + incomeLength > declaredLength)
                        {
                            int diff = bodyFrom + incomeLength - declaredLength;

                            incomeLength = declaredLength - bodyFrom;

                            if (diff > 0)
                            {
                                insideLeftovers = new byte[diff];

                                System.arraycopy(next, incomeLength, insideLeftovers, 0, diff);
                            }
                        }

                        System.arraycopy(next, 0, newArray, bodyFrom, incomeLength);

                        bodyFrom += incomeLength;
                    }


                    received = newArray;
                }
                else // the buffer may hold more than this packet
                {
                    if (received.length > declaredLength)
                    {

                        int diff = received.length - declaredLength;


                        insideLeftovers = new byte[diff];

                        System.arraycopy(received, declaredLength, insideLeftovers, 0, diff);


                        byte[] incomingBuffer = new byte[declaredLength];

                        System.arraycopy(received, 0, incomingBuffer, 0, declaredLength);


                        received = incomingBuffer;
                    }

                }


                String callback = incomingPacketTag;
                byte cmd = received[(starter - 1)];
                int bodyStart = headerEnd + 1;

                if (cmd == 64)
                {
                    CallHandler methodos = new CallHandler(this.client, callback, received, bodyStart);

                    methodos.start();
                }
                else if (cmd == 33)
                {
                    CallHandler methodos = this.client.callHandlers.get(callback);
                    if (methodos != null)
                        methodos.receive(received, bodyStart);
                }
                else if (cmd == 99)
                {
                    NSIOServer.executor.execute(new RemoveClientTask(this.client, callback));
                }
                else
                {
                    System.out.println("Unknown message " + cmd);
                }


                if (insideLeftovers != null)
                {

                    received = insideLeftovers;
                    pickUpNextPacket = true;
                }

                continue outer;
            }


            // not recognized yet: append further queued chunks until a frame header appears
            byte[] incomingBuffer = new byte[received.length];

            System.arraycopy(received, 0, incomingBuffer, 0, received.length);


            int diff = incomingBuffer.length;
            int from = 0;

            Iterator itr = this.queue.iterator();

            scan:
            while (true)
            {

                if (this.bufferedBytes.get() + diff > diff)
                {
                    if (!itr.hasNext())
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
                                    itr = this.queue.iterator();
                                    for (int j = 0; j < from; j++)
                                        itr.next();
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

                    byte[] next = (byte[]) itr.next();
                    from++;

                    byte[] both = new byte[incomingBuffer.length + next.length];

                    System.arraycopy(incomingBuffer, 0, both, 0, incomingBuffer.length);
                    System.arraycopy(next, 0, both, incomingBuffer.length, next.length);


                    if (this.isRecognizedFrame(both)) {

                        subtractBuffered(both.length);

                        this.bufferedBytes.addAndGet(received.length);

                        for (int j = 0; j < from; j++)
                        {
                            this.queue.poll();
                        }

                        received = both;
                        pickUpNextPacket = true;
                        continue outer;
                    }

                    incomingBuffer = new byte[both.length];

                    System.arraycopy(both, 0, incomingBuffer, 0, both.length);

                    diff = incomingBuffer.length;
                }

                if (this.stopped)
                    break outer;

                if (diff > 150)
                {

                    System.out.println("Packet is over <= 150 bytes, but still not recognized! Try forward tracking!");

                    LinkedList startPoses = new LinkedList();

                    int c = 2;
                    int total = incomingBuffer.length;
                    try
                    {
                        for (; c < total; c++)
                        {
                            if (incomingBuffer[c] == this.slashByte)
                            {
                                if (incomingBuffer[(c - 1)] == this.caretByte)
                                {
                                    if (incomingBuffer[(c - 2)] == this.backslashByte)
                                    {
                                        startPoses.add(new Integer(c - 2));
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

                    if (startPoses.size() > 0)
                    {
                        for (int k = 0; k < startPoses.size(); k++) {
                            c = ((Integer) startPoses.get(k)).intValue();

                            byte[] newArray = new byte[incomingBuffer.length - c];

                            System.arraycopy(incomingBuffer, c, newArray, 0, newArray.length);

                            if (this.isRecognizedFrame(newArray))
                            {
                                System.out.println("Packet may be restored by " + (k + 1) + "th occurrence with next " + from + " packet(s)!");

                                startPoses.clear();

                                pickUpNextPacket = true;

                                subtractBuffered(incomingBuffer.length);

                                this.bufferedBytes.addAndGet(received.length);

                                received = newArray;

                                for (int j = 0; j < from; j++)
                                {
                                    this.queue.poll();
                                }

                                continue outer;
                            }
                        }

                        startPoses.clear();
                    }

                    System.out.println("Packet was dropped after failed try to restore!" + new String(incomingBuffer));

                    continue outer;
                }


                if (this.bufferedBytes.get() + diff < 151) {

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

        this.client = null;
    }


    private boolean isRecognizedFrame(byte[] dat)
    {
        char chr;
        boolean filledRight = false;
        int starter = 3;

        String incomingPacketTag = "";
        int lenthInternal = dat.length;
        if (lenthInternal > 25) {
            lenthInternal = 25;
        }

        while (starter < lenthInternal)
        {
            if (Character.isDigit(chr = (char) dat[starter]))
            {
                incomingPacketTag = incomingPacketTag + chr;
                starter++;
            }
            else
            {
                starter++;

                if (
                        (starter >= lenthInternal) ||
                                (
                                        ((chr = (char) dat[starter]) != this.markerByte) ||
                                                (dat[0] != this.backslashByte) ||
                                                (dat[1] != this.caretByte) ||
                                                (dat[2] != this.slashByte)
                                )
                        )
                        break;
                int declaredLength = starter + 1;
                lenthInternal = declaredLength + 8;

                String moreInfo = "";

                if (dat.length < lenthInternal) {
                    lenthInternal = dat.length;
                }

                // NOT A CLOSE BRACKET OR NO SPACE FOR ONE
                if ((declaredLength >= lenthInternal) || (dat[(declaredLength)] != this.closeBracketByte))
                    break;

                declaredLength++;

                while ((declaredLength < lenthInternal) && (Character.isDigit(chr = (char) dat[declaredLength]))) {
                    moreInfo = moreInfo + chr;
                    declaredLength++;
                }

                if ((declaredLength >= lenthInternal) ||
                        (dat[(declaredLength)] != this.openBracketByte) ||
                        moreInfo.length() == 0 || Integer.parseInt(moreInfo) <= declaredLength)
                    // NOT AN OPEN BRACKET OR NO SPACE FOR ONE, NO LENGTH OR ONE SHORTER THAN THE HEADER
                    break;
                filledRight = true;
                break;
            }
        }
        return filledRight;
    }
}
