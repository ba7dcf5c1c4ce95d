package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.PollingSession;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.BrowserCommandHandler;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class RemoteCanvasSession extends RemoteCanvasBase {

    public RemoteCanvasSession(int width, int height, SessionState session) {
        super(width, height, session);

        int frameMin = 55;
        int frameMax = 75;

        String frameSetting = session.frames;

        if (frameSetting.length() > 0 && !frameSetting.endsWith(":") && frameSetting.indexOf(":") > 0) {
            int colon = frameSetting.indexOf(":");
            try {
                int minVal = Integer.parseInt(frameSetting.substring(0, colon));
                int maxVal = Integer.parseInt(frameSetting.substring(colon + 1));
                if (maxVal > minVal) {
                    frameMin = minVal;
                    frameMax = maxVal;
                }
            } catch (Exception e) {
            }
        } else {
            session.frames = "";
        }
        this.frameRange = new int[] { frameMin, frameMax };

        this.activeCanvas = this;
        session.canvas = this;

        this.frameHub = this;
        this.width = width;
        this.height = height;
        if (session.client != null) {
            this.client = session.client;
        }

        int colRest = this.width % this.frameExtent;
        int rowRest = this.height % this.frameExtent;
        this.framesPerRow = (this.width - colRest + (colRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
        int rows = (this.height - rowRest + (rowRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
        this.frameBuckets = this.framesPerRow * rows;

        System.out.println("Current depth: " + session.options.colorDepth + ">" + this.width + ":" + this.height);

        // Shrink or grow the tile size until the tile count fits; stop after the first overshoot
        boolean reached = false;
        while (true) {
            if (this.frameBuckets < frameMin || this.frameBuckets > frameMax) {
                if (this.frameBuckets < frameMin) {
                    this.frameExtent -= 2;
                    colRest = this.width % this.frameExtent;
                    rowRest = this.height % this.frameExtent;
                    this.framesPerRow = (this.width - colRest + (colRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                    rows = (this.height - rowRest + (rowRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                    this.frameBuckets = this.framesPerRow * rows;
                    if (!reached) {
                        if (this.frameBuckets > frameMax) {
                            reached = true;
                        }
                        continue;
                    }
                } else {
                    if (this.frameBuckets <= frameMax) {
                        continue;
                    }
                    this.frameExtent += 2;
                    colRest = this.width % this.frameExtent;
                    rowRest = this.height % this.frameExtent;
                    this.framesPerRow = (this.width - colRest + (colRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                    rows = (this.height - rowRest + (rowRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                    this.frameBuckets = this.framesPerRow * rows;
                    if (!reached) {
                        if (this.frameBuckets < frameMin) {
                            reached = true;
                        }
                        continue;
                    }
                }
            }
            break;
        }

        System.out.println("Frames: " + this.frameBuckets + " by size: " + this.frameExtent);
        this.frameHashes = new String[this.frameBuckets + 1];
        for (int n = 0; n < this.frameHashes.length; ++n) {
            this.frameHashes[n] = "";
        }

        this.frameRects = new int[(this.frameBuckets + 1) << 2];
        this.frameRects[0] = 0;
        this.frameRects[1] = 0;
        this.frameRects[2] = this.width;
        this.frameRects[3] = this.height;
        int fullWidth = this.width;
        int fullHeight = this.height;
        int lastColWidth = fullWidth % this.frameExtent;
        int lastRowHeight = fullHeight % this.frameExtent;
        int paddedWidth = fullWidth - lastColWidth + (lastColWidth != 0 ? this.frameExtent : 0);
        int paddedHeight = fullHeight - lastRowHeight + (lastRowHeight != 0 ? this.frameExtent : 0);
        int cols = paddedWidth / this.frameExtent;
        int rowCount = paddedHeight / this.frameExtent;
        for (int row = 0; row < rowCount; ++row) {
            for (int col = 0; col < cols; ++col) {
                int base = (row * this.framesPerRow + col + 1) << 2;
                this.frameRects[base] = col * this.frameExtent;
                this.frameRects[base + 1] = row * this.frameExtent;
                this.frameRects[base + 2] = col * this.frameExtent + this.frameExtent > this.width ? lastColWidth : this.frameExtent;
                this.frameRects[base + 3] = row * this.frameExtent + this.frameExtent > this.height ? lastRowHeight : this.frameExtent;
            }

        }

        this.pollingUsed = session.options.polling;
        if (this.pollingUsed) {
            System.out.println("Polling used!");
        }

        this.canvasFlash = session.options.canvasFlash;
        if (this.canvasFlash) {
            System.out.println("Canvas flash used!");
        }

        this.slotEditable = new ArrayList<>(100);
        this.slotScripts = new ArrayList<>(100);
        this.slotEditable.ensureCapacity(this.cursorCapacity);
        this.slotScripts.ensureCapacity(this.cursorCapacity);

        while (this.slotEditable.size() != this.cursorCapacity) {
            this.slotEditable.add(new Boolean(false));
        }

        while (this.slotScripts.size() != this.cursorCapacity) {
            this.slotScripts.add(new String(""));
        }

        this.binarySocket = session.options.binarySocket;
        this.nativeApi = session.options.nativeProtocol;
        if (this.binarySocket) {
            if (this.client != null && this.client instanceof PollingSession) {
                this.binarySocket = false;
                this.nativeApi = false;
                System.out.println("Polling does not allow binary!");
            }

            if (this.binarySocket && this.client != null && this.client.getContext() != null && this.client.getContext().getChannel() != null && this.client.getContext().getChannel().getAttachment() != null) {
                Object attachment = this.client.getContext().getChannel().getAttachment();
                if (attachment instanceof HttpRequest) {
                    String uri = ((HttpRequest) attachment).getUri();
                    if (uri.contains(BrowserCommandHandler.flashSocketPath)) {
                        this.binarySocket = false;
                        this.nativeApi = false;
                        System.out.println("Flashsocket does not allow binary!");
                    }
                }
            }

            if (this.binarySocket) {
                System.out.println("Use binary web socket!");
            }

            if (this.nativeApi) {

                if (session.compression != 0)
                {
                    if (session.compression == -1)
                    {
                        session.deflater = new Deflater();
                    } else
                    {
                        session.deflater = new Deflater(session.compression);
                    }
                    System.out.println("Use native RDP JavaScript protocol with compression: " + session.compression);
                } else
                {
                    System.out.println("Use native RDP JavaScript protocol!");
                }
            }

        }

        session.options.binarySocket = this.binarySocket;
        session.options.nativeProtocol = this.nativeApi;
        this.encoderIndex = BrowserCommandHandler.nextEncoderIndex();
        System.out.println("Used core:" + (this.encoderIndex + 1));


        String objectsFlag = "1";
        if (!this.state.objectsEnabled) {
            objectsFlag = "0";
        }

        String scriptBlock = (this.nativeApi ? "W.setNative(true," + session.options.colorDepth + ");" : "W.setNative(false, " + session.options.colorDepth + ");");
        this.pendingScript[0] = scriptBlock + "W.setFrames('" + session.frames + "');" + "W.setObjects(" + objectsFlag + ");" + "W.initCursorPos();";


        if (this.binarySocket) {
            if (this.nativeApi) {
                this.sender = new NativePump(this, this.frameHub, "", false);
                this.installNativeScript();
            } else {
                this.sender = new BinaryPump(this, this.frameHub, "", false);
            }
        } else {
            this.sender = new TextPump(this, this.frameHub, "", false);
        }

        BrowserCommandHandler.executor.execute(this.sender);

        String speedContent = ChannelUtil.readFile(NSIOServer.appDirectory + "maxspeed.bin");
        int rewriteFile = 0;
        if (speedContent.length() > 3) {
            try {
                int parsedSpeed = Integer.parseInt(speedContent);
                if (parsedSpeed > 5000) {
                    maxSpeed = parsedSpeed;
                    System.out.println("Max speed set: " + maxSpeed);
                } else {
                    rewriteFile = 1;
                }
            } catch (Exception ex) {
                rewriteFile = 1;
            }
        } else {
            rewriteFile = 1;
        }

        if (rewriteFile != 0) {
            ChannelUtil.writeFile(NSIOServer.appDirectory + "maxspeed.bin", "" + (int) maxSpeed, true);
        }
    }




    public static void runNativeLoop(FrameQueue frameQueue, RemoteCanvasSession canvas) {
        int[] waitMs = new int[1];
        loop:
        for (; ; ) {
            waitMs[0] = 0;
            if (canvas.pendingScript[0].length() > 0) {
                canvas.sendScript(canvas.queueScript(null), false);
            }

            ChannelBuffer frame = null;
            int pieces = 0;
            while (!frameQueue.queue.isEmpty()) {
                try {
                    while (System.nanoTime() - frameQueue.lastSendNanos < 1000000L) {
                        synchronized (canvas.pumpLock) {
                            canvas.pumpWaiting = true;
                            canvas.pumpLock.wait(0L, 100);
                            canvas.pumpWaiting = false;
                        }
                    }
                } catch (Exception ex) {
                }
                ChannelBuffer piece = frameQueue.queue.poll();
                if (piece != null) {
                    canvas.addQueuedFrames(-1);
                    frame = frame != null ? ChannelBuffers
                            .wrappedBuffer(new ChannelBuffer[]{frame, piece}) : piece;
                    if (++pieces <= 5) {
                        continue;
                    }
                    break;
                }
                if (!frameQueue.queue.isEmpty()) {
                    continue;
                }
                break;
            }

            // Drop queued frames while the session is suspended
            if (canvas.isSuspended()) {
                frameQueue.queue.clear();
                canvas.resetFrameCounts();
                frame = null;
                canvas.takeSentBytes(0);
            }

            if (frame != null) {
                if (!canvas.sendBufferWithinSpeed(waitMs, frame, false)) {
                    // over the maximum speed: wait as the tile pump does
                    try {
                        Thread.sleep(waitMs[0]);
                    } catch (Exception ex) {
                    }
                }
                frameQueue.lastSendNanos = System.nanoTime();

                while ((!canvas.client.isReady() || canvas.soundPending) && !canvas.closed) {
                    try {
                        synchronized (canvas.readyLock) {
                            canvas.readyWaiting = true;
                            canvas.readyLock.wait(500L);
                        }
                    } catch (Exception ex1) {
                    }
                }
                canvas.readyWaiting = false;
            }

            if (canvas.closed) {
                try {
                    frameQueue.queue.clear();
                    canvas.resetFrameCounts();
                    return;
                } catch (Exception ex2) {
                    return;
                }
            }
            if (canvas.client.isActive()) {
                if (frameQueue.queue.isEmpty() && canvas.pendingScript[0].length() <= 0) {
                    try {
                        do {
                            synchronized (canvas.pumpLock) {
                                canvas.pumpWaiting = true;
                                canvas.pumpLock.wait(500L);
                                canvas.pumpWaiting = false;
                            }
                            if (!frameQueue.queue.isEmpty() || canvas.pendingScript[0].length() > 0) {
                                continue loop;
                            }
                        } while (!canvas.closed);
                        return;
                    } catch (Exception ex3) {
                        return;
                    }
                }
                continue;
            }
            try {
                do {
                    synchronized (canvas.pumpLock) {
                        canvas.pumpWaiting = true;
                        canvas.pumpLock.wait(500L);
                        canvas.pumpWaiting = false;
                    }
                    if (!frameQueue.queue.isEmpty() || canvas.pendingScript[0].length() > 0) {
                        continue loop;
                    }
                } while (!canvas.closed);
                return;
            } catch (Exception ex4) {
                return;
            }
        }
    }

    private static String buildJsetCall(String cacheKey, int x, int y, int width, int height) {
        StringBuilder sb = new StringBuilder();
        sb.append("W.Jset(");
        sb.append(x);
        sb.append(",");
        sb.append(y);
        sb.append(",");
        sb.append(width);
        sb.append(",");
        sb.append(height);
        sb.append(",\'a");
        sb.append(cacheKey);
        sb.append("\');");
        return sb.toString();
    }

    private static String buildCsetCall(byte[] image, int x, int y, int width, int height, String separator) {
        String encoded = com.selranex.socketjw.base64.Base64.encode(image);
        StringBuilder sb = new StringBuilder();
        sb.append("W.Cset(");
        sb.append(x);
        sb.append(",");
        sb.append(y);
        sb.append(",");
        sb.append(width);
        sb.append(",");
        sb.append(height);
        sb.append(",\'");
        sb.append(encoded);
        sb.append("\',\'");
        sb.append(separator);
        sb.append("\');");
        return sb.toString();
    }

    private static String buildCsetEmptyCall(int x, int y, int width, int height, String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append("W.Cset(");
        sb.append(x);
        sb.append(",");
        sb.append(y);
        sb.append(",");
        sb.append(width);
        sb.append(",");
        sb.append(height);
        sb.append(",\'");
        sb.append("\',\'");
        sb.append(separator);
        sb.append("\');");
        return sb.toString();
    }

    private boolean sendBatchWithinSpeed(int[] waitMs, String script, boolean sendImmediate, Object[] images, int[] imageFrames, int imageCount) {
        if (this.client == null) {
            return true;
        } else {
            if (imageCount > 0) {
                this.client.sendBatch(images, imageFrames, imageCount, script, false);
            } else {
                this.client.sendText(script, false);
            }

            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - this.lastSpeedCheck;
            if (elapsedTime > this.speedCheckIntervalMillis) {
                this.lastSpeedCheck = currentTime;
                int bytes = this.takeSentBytes(0);
                double actSpeed = (double) bytes / elapsedTime * 1000.0;
                if (actSpeed > this.maxSpeed) {
                    double waitMillis = Math.round((actSpeed - this.maxSpeed) / this.maxSpeed * 1000.0);
                    if (waitMillis > 50.0) {
                        this.throttled = true;
                        try {
                            if (waitMillis > 1000.0) {
                                this.penaltyMillis = (int) (this.penaltyMillis + (waitMillis - 1000.0));
                                waitMillis = 1000.0;
                            }

                            waitMs[0] += (int) waitMillis;
                        } catch (Exception ex) {
                        }

                        if (this.slowCount > 5) {
                            return true;
                        }

                        return false;
                    }
                } else {
                    if (this.throttled && this.penaltyMillis > 0) {
                        this.penaltyMillis -= 1000;
                        if (this.penaltyMillis > 5000) {
                            this.penaltyMillis = 5000;
                        }
                    } else {
                        this.throttled = false;
                        this.penaltyMillis = 0;
                    }
                }
            }

            return true;
        }
    }

    private boolean sendBufferWithinSpeed(int[] waitMs, ChannelBuffer frame, boolean sendImmediate) {
        if (this.client == null) {
            return true;
        } else {
            waitMs[0] = 0;

            this.client.sendBuffer(frame, false);

            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - this.lastSpeedCheck;
            if (elapsedTime > this.speedCheckIntervalMillis) {
                this.lastSpeedCheck = currentTime;
                int bytes = this.takeSentBytes(0);
                double actSpeed = (double) bytes / elapsedTime * 1000.0;
                if (actSpeed > this.maxSpeed) {
                    double waitMillis = Math.round((actSpeed - this.maxSpeed) / this.maxSpeed * 1000.0);
                    if (waitMillis > 50.0) {
                        this.throttled = true;
                        try {
                            if (waitMillis > 1000.0) {
                                this.penaltyMillis = (int) (this.penaltyMillis + (waitMillis - 1000.0));
                                waitMillis = 1000.0;
                            }

                            waitMs[0] += (int) waitMillis;
                        } catch (Exception ex) {
                        }

                        return false;
                    }
                } else {
                    if (this.throttled && this.penaltyMillis > 0) {
                        this.penaltyMillis -= 1000;
                        if (this.penaltyMillis > 5000) {
                            this.penaltyMillis = 5000;
                        }
                    } else {
                        this.throttled = false;
                        this.penaltyMillis = 0;
                    }
                }
            }

            return true;
        }
    }

    private boolean sendTextWithinSpeed(int[] waitMs, String script, boolean sendImmediate) {
        if (this.client == null) {
            return true;
        } else {
            this.client.sendText(script, false);

            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - this.lastSpeedCheck;
            if (elapsedTime > this.speedCheckIntervalMillis) {
                this.lastSpeedCheck = currentTime;
                int bytes = this.takeSentBytes(0);
                double actSpeed = (double) bytes / elapsedTime * 1000.0;
                if (actSpeed > this.maxSpeed) {
                    double waitMillis = Math.round((actSpeed - this.maxSpeed) / this.maxSpeed * 1000.0);
                    if (waitMillis > 50.0) {
                        this.throttled = true;
                        try {
                            if (waitMillis > 1000.0) {
                                this.penaltyMillis = (int) (this.penaltyMillis + (waitMillis - 1000.0));
                                waitMillis = 1000.0;
                            }

                            waitMs[0] += (int) waitMillis;
                        } catch (Exception ex) {
                        }

                        if (this.slowCount > 5) {
                            return true;
                        }

                        return false;
                    }
                } else {
                    if (this.throttled && this.penaltyMillis > 0) {
                        this.penaltyMillis -= 1000;
                        if (this.penaltyMillis > 5000) {
                            this.penaltyMillis = 5000;
                        }
                    } else {
                        this.throttled = false;
                        this.penaltyMillis = 0;
                    }
                }
            }

            return true;
        }
    }

    public final void sendScript(String script, boolean now) {
        if (this.client != null) {
            this.client.sendText(script, false);
        }

    }

    public final void playSound(byte[] sound, int length, int format) {
        String encoded = com.selranex.socketjw.base64.Base64.encodeWithLength(sound, length);
        this.soundPending = true;
        if (this.client.isActive() && !this.closed) {
            this.sendScript("W.soundPlay('" + encoded + "', '" + format + "');", false);
        }

        while (!this.client.isReady() && !this.closed) {
            try {
                synchronized (this.soundLock) {
                    this.soundWaiting = true;
                    this.soundLock.wait(500L);
                }
            } catch (Exception ex) {
            }
        }

        this.soundWaiting = false;
        this.soundPending = false;
        if (this.readyWaiting) {
            try {
                synchronized (this.readyLock) {
                    this.readyLock.notifyAll();
                    this.readyWaiting = false;
                }
            } catch (Exception ex1) {
            }
        }

    }

    @Override
    protected final Cursor createCursor(Image image, Point hotSpot, int slot) {
        return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, "");
    }

    private int addQueuedFrames(int delta) {
        return queuedFramesUpdater.addAndGet(this, delta);
    }

    public final int addUnackedFrames(int delta) {
        return unackedFramesUpdater.addAndGet(this, delta);
    }

    // native mode: the page drew count frames (its n.n message), so a sendFrame waiting on sendLock may go on;
    // acknowledgements of frames dropped by a reset do not count below zero
    public final void releaseFrames(int count) {
        if (count <= 0) {
            return;
        }
        int unacked;
        do {
            unacked = this.unackedFrames;
        } while (!unackedFramesUpdater.compareAndSet(this, unacked, Math.max(0, unacked - count)));
        synchronized (this.sendLock) {
            this.sendLock.notifyAll();
        }
    }

    private void resetFrameCounts() {
        queuedFramesUpdater.getAndSet(this, 0);
        unackedFramesUpdater.getAndSet(this, 0);
    }

    public final Object removeCacheId(String key) {
        return this.cacheIds.remove(key);
    }

    private synchronized int takeSentBytes(int amount) {
        if (amount <= 0) {
            int total = this.sentBytes;
            this.sentBytes = 0;
            return total;
        } else {
            this.sentBytes += amount;
            return this.sentBytes;
        }
    }

    private synchronized void nextCacheSeq() {
        this.cacheSeq++;
    }

    public final void drawCursor(Image image, int slot, int width, int height, int editable, int hotX, int hotY) {
        String text = "";
        if (slot != -1) {
            BufferedImage bi = new BufferedImage(width, height, 2);
            Graphics2D g = bi.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            boolean editableChanged = true;

            this.cursorEditable = editable == 1;

            try {
                while (slot >= this.cursorCapacity) {
                    this.cursorCapacity += 100;
                    this.slotEditable.ensureCapacity(this.cursorCapacity);
                    this.slotScripts.ensureCapacity(this.cursorCapacity);

                    while (this.slotEditable.size() != this.cursorCapacity) {
                        this.slotEditable.add(new Boolean(false));
                    }

                    while (this.slotScripts.size() != this.cursorCapacity) {
                        this.slotScripts.add(new String(""));
                    }
                }

                Boolean oldEditable = this.slotEditable.get(slot);
                if (oldEditable != null && (oldEditable.booleanValue() ? 1 : 0) == editable) {
                    editableChanged = false;
                }
            } catch (Exception ex) {
                System.out.println("Error in cursor editable info: " + ex.getMessage());
            }

            if (editableChanged) {
                try {
                    this.slotEditable.set(slot, new Boolean(this.cursorEditable));
                } catch (Exception ex2) {
                    System.out.println("Error2 in cursor editable info: " + ex2.getMessage());
                }
            }

            try {
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                ImageWriter iw = ImageIO.getImageWritersByMIMEType("image/png").next();
                ImageOutputStream ios = ImageIO.createImageOutputStream(byteOutput);
                iw.setOutput(ios);
                iw.write(null, new IIOImage(bi, null, null), null);
                ios.flush();
                byteOutput.flush();
                byte[] cursorBytes = byteOutput.toByteArray();
                ios.close();
                iw.dispose();
                String encodedCursor = com.selranex.socketjw.base64.Base64.encode(cursorBytes);
                StringBuilder sb = new StringBuilder();
                sb.append("W.Kset(");
                sb.append(slot);
                sb.append(",\'");
                sb.append(encodedCursor);
                sb.append("\', \'");
                sb.append(hotX);
                sb.append("\', \'");
                sb.append(hotY);
                sb.append("\');");
                sb.append("W.Oset(");
                sb.append(slot);
                sb.append(",");
                sb.append(editable);
                sb.append(");");
                text = sb.toString();

                try {
                    this.slotScripts.set(slot, new String(text));
                } catch (Exception ex3) {
                    System.out.println("Error3 in cursor editable info: " + ex3.getMessage());
                }

                synchronized (this.slotScripts) {
                    this.cursorScript = "";
                    for (String part : this.slotScripts) {
                        if (part != null) {
                            this.cursorScript = this.cursorScript + part;
                        }
                    }
                    this.cursorScript = this.cursorScript + this.extraCursorScript;
                }
            } catch (Exception ex4) {
                System.out.println("Cursor image error: " + ex4.getMessage());
            }

            this.cursorSlot = slot;
        } else {
            this.cursorEditable = false;
            this.cursorSlot = -1;
            text = "W.Xset(-1);";
        }

        text = "W.Cid(" + (this.cursorEditable ? 1 : 0) + ");" + text;
        this.queueScript(text);
    }

    public final void selectCursor(int slot) {
        this.cursorSlot = slot;
        if (slot != -1) {
            try {
                this.cursorEditable = this.slotEditable.get(slot);
            } catch (Exception ex) {
                this.cursorEditable = false;
            }
        } else {
            try {
                if (this.keyboard.posX != this.keyboard.lastPosX || this.keyboard.posY != this.keyboard.lastPosY) {
                    this.cursorEditable = false;
                }
            } catch (Exception ex2) {
            }
        }

        String text = "W.Cid(" + (this.cursorEditable ? 1 : 0) + ");";
        text = text + "W.Xset(" + slot + ");";
        this.queueScript(text);
    }

    public final void sendFrame(byte[] update, String script) {
        if (this.isSuspended()) {
            this.sender.queue.clear();
            this.resetFrameCounts();
            this.takeSentBytes(0);
        } else {
            this.sender.enqueue(this.client.wrapFrame(update, script));
            this.addQueuedFrames(1);
            this.addUnackedFrames(1);
            if (this.client.isReady() && !this.closed) {
                try {
                    if (this.pumpWaiting) {
                        synchronized (this.pumpLock) {
                            if (this.pumpWaiting) {
                                this.pumpLock.notifyAll();
                                this.pumpWaiting = false;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }

            int count = 0;

            try {
                while (this.unackedFrames > 150) {
                    synchronized (this.sendLock) {
                        this.sendWaiting = true;
                        this.sendLock.wait(500L);
                        this.sendWaiting = false;
                    }

                    if (this.closed) {
                        break;
                    }

                    ++count;
                    if (count > 7 && this.client.isReady()) {
                        this.addUnackedFrames(-this.unackedFrames);
                    }
                }
            } catch (Exception ex2) {
            }
        }
    }

    public final String queueScript(String script) {
        if (script != null) {
            synchronized (this.pendingScript) {
                this.pendingScript[0] = this.pendingScript[0] + script;
            }

            if (this.client.isReady()) {
                this.flushDirtyFrames();
            }

            return "";
        } else {
            String last;
            synchronized (this.pendingScript) {
                last = this.pendingScript[0];
                this.pendingScript[0] = "";
                return last;
            }
        }
    }

    public static void runBinaryLoop(FrameQueue frameQueue, RemoteCanvasSession canvas) {
        int[] sendInfo = new int[2];

        for (; ; ) {
            sendInfo[0] = 0;
            if (canvas.cacheResetRequested) {
                canvas.cacheResetRequested = false;
                canvas.clearCache();
            }

            if (canvas.pendingScript[0].length() > 0) {
                canvas.sendScript(canvas.queueScript(null), false);
            }

            int encoderIndex = canvas.encoderIndex;
            String frameLine = frameQueue.swapFrames("", false);
            int frameLen = frameLine.length();

            if (frameLen == 0) {
                if (canvas.closed) {
                    return;
                }

                if (canvas.updating || !canvas.client.isReady()) {
                    try {
                        synchronized (canvas.pumpLock) {
                            canvas.pumpWaiting = true;
                            canvas.pumpLock.wait();
                            canvas.pumpWaiting = false;
                        }
                    } catch (Exception ex3) {
                        return;
                    }

                    if (canvas.closed) {
                        return;
                    }

                    continue;
                }

                if (canvas.dirtyFrames.length() > 0) {
                    canvas.flushCaches();
                    continue;
                }

                try {
                    synchronized (canvas.pumpLock) {
                        canvas.pumpWaiting = true;
                        canvas.pumpLock.wait();
                        canvas.pumpWaiting = false;
                    }
                } catch (Exception ex2) {
                    return;
                }

                if (canvas.closed) {
                    return;
                }

                continue;
            }

            String[] frames = null;
            try {
                String line = frameLine.substring(0, frameLen - 1);
                line = line.replaceAll(":", "");
                frames = line.split(",");
            } catch (Exception ex1) {
            }

            String separator = "";
            int cacheIdOrPause = -1;
            int frameCount = frames.length;
            String command = "";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int imageCount = 0;
            String[] hashes = new String[frameCount];
            int[] ids = new int[frameCount];
            int[] offsets = new int[frameCount];
            Object[] imgData = new Object[frameCount];
            int[] imageFrames = new int[frameCount];

            try {
                for (int i = 0; i < frameCount; i++) {
                    int frameIdx;
                    try {
                        frameIdx = Integer.parseInt(frames[i]);
                    } catch (Exception ex) {
                        frameIdx = 0;
                    }

                    byte[] encoded;
                    String tileHash;

                    if (frameIdx > 0) {
                        int offset = frameIdx << 2;
                        offsets[i] = offset;

                        tileHash = BrowserCommandHandler.encoders[encoderIndex].encode(canvas.sink.getRegion(canvas.frameRects[offset],
                                canvas.frameRects[offset + 1],
                                canvas.frameRects[offset + 2],
                                canvas.frameRects[offset + 3]),
                                baos);

                        baos.flush();
                        encoded = baos.toByteArray();
                        baos.reset();
                    } else {
                        tileHash = "";
                        BrowserCommandHandler.encoders[encoderIndex].encode(canvas.sink.getRegion(0, 0, canvas.frameRects[2], canvas.frameRects[3]), baos);
                        baos.flush();
                        encoded = baos.toByteArray();
                        baos.reset();
                    }

                    hashes[i] = tileHash;
                    ids[i] = frameIdx;
                    imgData[i] = encoded;
                }

                for (int i = 0; i < frameCount; i++) {
                    int frameIdx = ids[i];
                    cacheIdOrPause = -1;

                    if (frameIdx > 0) {
                        int offset = offsets[i];
                        byte[] bytes = (byte[]) imgData[i];
                        int step = bytes.length / 4 - 2;

                        // Cache key: encoder hash followed by four sampled bytes of the encoded tile
                        String tileHash = hashes[i] + bytes[step] + bytes[step << 1] + bytes[step * 3]
                                + bytes[step * 3 + step / 2];

                        if (!canvas.frameHashes[frameIdx].equals(tileHash)) {
                            String tileScript = "";
                            try {
                                cacheIdOrPause = canvas.cacheIds.get(tileHash).intValue();
                            } catch (NullPointerException npe) {
                                cacheIdOrPause = -1;
                            }

                            if (cacheIdOrPause <= 0) {
                                if (canvas.captureMode || canvas.throttled) {
                                    imageFrames[imageCount] = i;
                                    imageCount++;

                                    tileScript = buildCsetEmptyCall(canvas.frameRects[offset],
                                            canvas.frameRects[offset + 1],
                                            canvas.frameRects[offset + 2],
                                            canvas.frameRects[offset + 3], separator);
                                    command = command + tileScript;
                                    canvas.takeSentBytes(bytes.length + tileScript.length());
                                } else {
                                    Integer seen = canvas.seenCounts.get(tileHash);
                                    if (seen != null) {
                                        int seenCount = seen.intValue();

                                        if (seenCount == 7) {
                                            imageFrames[imageCount] = i;
                                            imageCount++;

                                            int left = canvas.frameRects[offset];
                                            int top = canvas.frameRects[offset + 1];
                                            int tileWidth = canvas.frameRects[offset + 2];
                                            int tileHeight = canvas.frameRects[offset + 3];

                                            canvas.cacheIds.put(tileHash, Integer.valueOf(canvas.cacheSeq));
                                            String cacheScript = "W.Eset(" + left + "," + top + "," + tileWidth + "," + tileHeight + ",\'" + separator + "\',\'a" + tileHash + "\',\'\');";

                                            canvas.nextCacheSeq();
                                            command = command + cacheScript;
                                            canvas.takeSentBytes(bytes.length + cacheScript.length());

                                            canvas.seenCounts.remove(tileHash);
                                        } else {
                                            seenCount += 1;

                                            imageFrames[imageCount] = i;
                                            imageCount++;

                                            tileScript = buildCsetEmptyCall(canvas.frameRects[offset],
                                                    canvas.frameRects[offset + 1],
                                                    canvas.frameRects[offset + 2],
                                                    canvas.frameRects[offset + 3], separator);
                                            canvas.seenCounts.put(tileHash, Integer.valueOf(seenCount));
                                            command = command + tileScript;
                                            canvas.takeSentBytes(bytes.length + tileScript.length());
                                        }
                                    } else {
                                        imageFrames[imageCount] = i;
                                        imageCount++;

                                        tileScript = buildCsetEmptyCall(canvas.frameRects[offset],
                                                canvas.frameRects[offset + 1],
                                                canvas.frameRects[offset + 2],
                                                canvas.frameRects[offset + 3], separator);
                                        canvas.seenCounts.put(tileHash, Integer.valueOf(1));
                                        command = command + tileScript;
                                        canvas.takeSentBytes(bytes.length + tileScript.length());
                                    }
                                }
                            } else {
                                tileScript = buildJsetCall(tileHash,
                                        canvas.frameRects[offset],
                                        canvas.frameRects[offset + 1],
                                        canvas.frameRects[offset + 2],
                                        canvas.frameRects[offset + 3]);

                                command = command + tileScript;
                                canvas.takeSentBytes(tileScript.length());
                            }

                            canvas.frameHashes[frameIdx] = tileHash;
                        }
                    } else {
                        byte[] bytes = (byte[]) imgData[i];

                        imageFrames[imageCount] = i;
                        imageCount++;

                        String tileScript = buildCsetEmptyCall(0, 0,
                                canvas.frameRects[2],
                                canvas.frameRects[3], separator);
                        command = command + tileScript;
                        canvas.takeSentBytes(bytes.length + tileScript.length());

                        for (int n = 0; n < canvas.frameHashes.length; n++) {
                            canvas.frameHashes[n] = "";
                        }
                    }

                }

                cacheIdOrPause = 0;
                sendInfo[1] = command.length();
                if (sendInfo[1] > 0) {
                    command = "W.uM('" + imageCount + "');" + command;
                    if (canvas.pendingScript[0].length() > 0) {
                        command = canvas.queueScript(null) + command;
                    }

                    if (canvas.sendBatchWithinSpeed(sendInfo, command, false, imgData, imageFrames, imageCount)) {
                        if (canvas.slowCount > 5) {
                            cacheIdOrPause = 450;
                        } else if (canvas.captureMode) {
                            cacheIdOrPause = 120;
                        } else {
                            cacheIdOrPause = canvas.dirtyFrames.length() < 50 ? 70 : 40;
                        }
                    }

                    if (sendInfo[0] > cacheIdOrPause) {
                        cacheIdOrPause = sendInfo[0];
                    }

                    command = "";
                } else if (canvas.pendingScript[0].length() > 0) {
                    canvas.sendScript(canvas.queueScript(null), false);
                }
            } catch (Throwable th) {
            }

            if (sendInfo[1] > 0) {
                long systemTime = System.currentTimeMillis();

                while ((!canvas.client.isReady() || canvas.soundPending) && !canvas.closed) {
                    try {
                        synchronized (canvas.readyLock) {
                            canvas.readyWaiting = true;
                            canvas.readyLock.wait(500L);
                        }
                    } catch (Exception ex) {
                    }
                }

                canvas.readyWaiting = false;
                int remainingPause = cacheIdOrPause - (int) (System.currentTimeMillis() - systemTime);
                if (remainingPause > 10) {
                    synchronized (command) {
                        try {
                            command.wait(remainingPause);
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            if (canvas.closed) {
                return;
            }

            if (canvas.updating || !canvas.client.isActive()) {
                try {
                    synchronized (canvas.pumpLock) {
                        canvas.pumpWaiting = true;
                        canvas.pumpLock.wait();
                        canvas.pumpWaiting = false;
                    }
                } catch (Exception ex1) {
                    return;
                }

                if (canvas.closed) {
                    return;
                }

                continue;
            }

            if (canvas.dirtyFrames.length() > 0) {
                canvas.flushCaches();
                continue;
            }

            try {
                synchronized (canvas.pumpLock) {
                    canvas.pumpWaiting = true;
                    canvas.pumpLock.wait();
                    canvas.pumpWaiting = false;
                }
            } catch (Exception ex) {
                return;
            }

            if (canvas.closed) {
                return;
            }
        }
    }

    public static void runTextLoop(FrameQueue frameQueue, RemoteCanvasSession canvas) {
        int[] sendInfo = new int[2];

        for (; ; ) {
            sendInfo[0] = 0;
            if (canvas.cacheResetRequested) {
                canvas.cacheResetRequested = false;
                canvas.clearCache();
            }

            if (canvas.pendingScript[0].length() > 0) {
                canvas.sendScript(canvas.queueScript(null), false);
            }

            int encoderIndex = canvas.encoderIndex;
            String frameLine = frameQueue.swapFrames("", false);
            int frameLen = frameLine.length();

            if (frameLen == 0) {
                if (canvas.closed) {
                    break;
                }

                if (canvas.updating || !canvas.client.isReady()) {
                    try {
                        synchronized (canvas.pumpLock) {
                            canvas.pumpWaiting = true;
                            canvas.pumpLock.wait();
                            canvas.pumpWaiting = false;
                        }
                    } catch (Exception ex3) {
                        break;
                    }

                    if (canvas.closed) {
                        break;
                    }

                    continue;
                }

                if (canvas.dirtyFrames.length() > 0) {
                    canvas.flushCaches();
                    continue;
                }

                try {
                    synchronized (canvas.pumpLock) {
                        canvas.pumpWaiting = true;
                        canvas.pumpLock.wait();
                        canvas.pumpWaiting = false;
                    }
                } catch (Exception ex2) {
                    break;
                }

                if (canvas.closed) {
                    break;
                }

                continue;
            }

            String[] frames = null;
            try {
                String line = frameLine.substring(0, frameLen - 1);
                line = line.replaceAll(":", "");
                frames = line.split(",");
            } catch (Exception ex1) {
            }

            String separator = "";
            int cacheIdOrPause = -1;
            int frameCount = frames.length;
            String command = "";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String[] hashes = new String[frameCount];
            int[] ids = new int[frameCount];
            int[] offsets = new int[frameCount];
            Object[] imgData = new Object[frameCount];

            try {
                for (int i = 0; i < frameCount; i++) {
                    int frameIdx;
                    try {
                        frameIdx = Integer.parseInt(frames[i]);
                    } catch (Exception ex) {
                        frameIdx = 0;
                    }

                    byte[] encoded;
                    String tileHash;

                    if (frameIdx > 0) {
                        int offset = frameIdx << 2;
                        offsets[i] = offset;

                        tileHash = BrowserCommandHandler.encoders[encoderIndex].encode(canvas.sink.getRegion(canvas.frameRects[offset],
                                canvas.frameRects[offset + 1],
                                canvas.frameRects[offset + 2],
                                canvas.frameRects[offset + 3]),
                                baos);

                        baos.flush();
                        encoded = baos.toByteArray();
                        baos.reset();
                    } else {
                        tileHash = "";
                        BrowserCommandHandler.encoders[encoderIndex].encode(canvas.sink.getRegion(0, 0, canvas.frameRects[2], canvas.frameRects[3]), baos);

                        baos.flush();
                        encoded = baos.toByteArray();
                        baos.reset();
                    }

                    hashes[i] = tileHash;
                    ids[i] = frameIdx;
                    imgData[i] = encoded;
                }




                for (int i = 0; i < frameCount; i++) {
                    int frameIdx = ids[i];
                    cacheIdOrPause = -1;

                    if (frameIdx > 0) {
                        int offset = offsets[i];
                        byte[] bytes = (byte[]) imgData[i];
                        int step = bytes.length / 4 - 2;

                        // Cache key: encoder hash followed by four sampled bytes of the encoded tile
                        String tileHash = hashes[i] + bytes[step] + bytes[step << 1] + bytes[step * 3]
                                + bytes[step * 3 + step / 2];

                        if (!canvas.frameHashes[frameIdx].equals(tileHash)) {
                            String tileScript = "";
                            try {
                                cacheIdOrPause = canvas.cacheIds.get(tileHash).intValue();
                            } catch (NullPointerException npe) {
                                cacheIdOrPause = -1;
                            }

                            if (cacheIdOrPause <= 0) {
                                if (canvas.captureMode || canvas.throttled) {
                                    tileScript = buildCsetCall(bytes,
                                            canvas.frameRects[offset],
                                            canvas.frameRects[offset + 1],
                                            canvas.frameRects[offset + 2],
                                            canvas.frameRects[offset + 3], separator);

                                    command = command + tileScript;
                                    canvas.takeSentBytes(tileScript.length());
                                } else {
                                    Integer seen = canvas.seenCounts.get(tileHash);
                                    if (seen != null) {
                                        int seenCount = seen.intValue();

                                        if (seenCount == 7) {
                                            int left = canvas.frameRects[offset];
                                            int top = canvas.frameRects[offset + 1];
                                            int tileWidth = canvas.frameRects[offset + 2];
                                            int tileHeight = canvas.frameRects[offset + 3];

                                            canvas.cacheIds.put(tileHash, Integer.valueOf(canvas.cacheSeq));
                                            String encodedTile = com.selranex.socketjw.base64.Base64.encode(bytes);
                                            String cacheScript = "W.Eset(" + left + "," + top + "," + tileWidth + "," + tileHeight + ",\'" + separator + "\',\'a" + tileHash + "\',\'" + encodedTile + "\');";

                                            canvas.nextCacheSeq();
                                            command = command + cacheScript;
                                            canvas.takeSentBytes(cacheScript.length());

                                            canvas.seenCounts.remove(tileHash);
                                        } else {
                                            seenCount += 1;

                                            tileScript = buildCsetCall(bytes,
                                                    canvas.frameRects[offset],
                                                    canvas.frameRects[offset + 1],
                                                    canvas.frameRects[offset + 2],
                                                    canvas.frameRects[offset + 3], separator);

                                            canvas.seenCounts.put(tileHash, Integer.valueOf(seenCount));
                                            command = command + tileScript;
                                            canvas.takeSentBytes(tileScript.length());
                                        }
                                    } else {
                                        tileScript = buildCsetCall(bytes,
                                                canvas.frameRects[offset],
                                                canvas.frameRects[offset + 1],
                                                canvas.frameRects[offset + 2],
                                                canvas.frameRects[offset + 3], separator);

                                        canvas.seenCounts.put(tileHash, Integer.valueOf(1));
                                        command = command + tileScript;
                                        canvas.takeSentBytes(tileScript.length());
                                    }
                                }
                            } else {
                                tileScript = buildJsetCall(tileHash,
                                        canvas.frameRects[offset],
                                        canvas.frameRects[offset + 1],
                                        canvas.frameRects[offset + 2],
                                        canvas.frameRects[offset + 3]);

                                command = command + tileScript;
                                canvas.takeSentBytes(tileScript.length());
                            }

                            canvas.frameHashes[frameIdx] = tileHash;
                        }
                    } else {
                        byte[] bytes = (byte[]) imgData[i];

                        String tileScript = buildCsetCall(bytes,
                                0,
                                0,
                                canvas.frameRects[2],
                                canvas.frameRects[3], separator);

                        command = command + tileScript;
                        canvas.takeSentBytes(tileScript.length());

                        for (int n = 0; n < canvas.frameHashes.length; n++) {
                            canvas.frameHashes[n] = "";
                        }
                    }
                }

                cacheIdOrPause = 0;
                sendInfo[1] = command.length();
                if (sendInfo[1] > 0) {
                    if (canvas.pendingScript[0].length() > 0) {
                        command = canvas.queueScript(null) + command;
                    }

                    if (canvas.sendTextWithinSpeed(sendInfo, command, false)) {
                        if (canvas.slowCount > 5) {
                            cacheIdOrPause = 450;
                        } else if (canvas.captureMode) {
                            cacheIdOrPause = 120;
                        } else {
                            cacheIdOrPause = canvas.dirtyFrames.length() < 50 ? 70 : 40;
                        }
                    }

                    if (sendInfo[0] > cacheIdOrPause) {
                        cacheIdOrPause = sendInfo[0];
                    }

                    command = "";
                } else if (canvas.pendingScript[0].length() > 0) {
                    canvas.sendScript(canvas.queueScript(null), false);
                }
            } catch (Throwable th) {
            }

            if (sendInfo[1] > 0) {
                long systemTime = System.currentTimeMillis();

                while ((!canvas.client.isReady() || canvas.soundPending) && !canvas.closed) {
                    try {
                        synchronized (canvas.readyLock) {
                            canvas.readyWaiting = true;
                            canvas.readyLock.wait(500L);
                        }
                    } catch (Exception ex) {
                    }
                }

                canvas.readyWaiting = false;
                int remainingPause = cacheIdOrPause - (int) (System.currentTimeMillis() - systemTime);
                if (remainingPause > 10) {
                    synchronized (command) {
                        try {
                            command.wait(remainingPause);
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            if (canvas.closed) {
                break;
            }

            if (canvas.updating || !canvas.client.isActive()) {
                try {
                    synchronized (canvas.pumpLock) {
                        canvas.pumpWaiting = true;
                        canvas.pumpLock.wait();
                        canvas.pumpWaiting = false;
                    }
                } catch (Exception ex1) {
                    break;
                }

                if (canvas.closed) {
                    break;
                }

                continue;
            }

            if (canvas.dirtyFrames.length() > 0) {
                canvas.flushCaches();
                continue;
            }

            try {
                synchronized (canvas.pumpLock) {
                    canvas.pumpWaiting = true;
                    canvas.pumpLock.wait();
                    canvas.pumpWaiting = false;
                }
            } catch (Exception ex) {
                break;
            }

            if (canvas.closed) {
                break;
            }
        }
    }

    public final void markDirtyAndSend(int left, int top, int width, int height) {
        this.updating = true;
        int right = left + width;
        int bottom = top + height;
        int leftOffset = left % this.frameExtent;
        int topOffset = top % this.frameExtent;
        int rightOffset = right % this.frameExtent;
        int bottomOffset = bottom % this.frameExtent;
        int alignedLeft = left - leftOffset;
        int alignedTop = top - topOffset;
        int alignedRight = right - rightOffset + (rightOffset != 0 ? this.frameExtent : 0);
        int alignedBottom = bottom - bottomOffset + (bottomOffset != 0 ? this.frameExtent : 0);
        int frameRight = alignedRight / this.frameExtent;
        int frameBottom = alignedBottom / this.frameExtent;
        int frameLeft = alignedLeft / this.frameExtent;
        int frameTop = alignedTop / this.frameExtent;
        String framesBefore = this.readDirtyFrames(0);
        String text = framesBefore;
        int frameRow = frameTop;

        while (frameRow < frameBottom) {
            int frameColumn = frameLeft;

            while (frameColumn < frameRight) {
                int index = frameRow * this.framesPerRow + frameColumn + 1;
                String frameStr = ":" + index + ",";
                if (text.indexOf(frameStr) < 0) {
                    text = text + frameStr;
                }

                ++frameColumn;
            }

            ++frameRow;
        }

        if (!this.dirtyFrames.equals(":0,")) {
            if (!this.trySetDirtyFrames(text, 0)) {
                int lastLen = this.dirtyFrames.length();
                int curLen = framesBefore.length();
                if (lastLen == 0 && text.length() > curLen) {
                    this.swapDirtyFrames(text.substring(curLen));
                }
            }
        }

        if (this.client.isReady() && !this.closed) {
            try {
                if (this.pumpWaiting) {
                    synchronized (this.pumpLock) {
                        text = this.swapDirtyFrames(null);
                        this.sender.swapFrames(text, true);
                        if (this.pumpWaiting) {
                            this.pumpLock.notifyAll();
                            this.pumpWaiting = false;
                        }
                    }
                }
            } catch (Exception ex2) {
            }
        }

        this.updating = false;
    }

    public final void markDirty(int left, int top, int width, int height) {
        this.updating = true;
        if (this.slowCount > 0 && this.keyboard.pendingInput == 0) {
            --this.slowCount;
        }

        int right = left + width;
        int bottom = top + height;
        int leftOffset = left % this.frameExtent;
        int topOffset = top % this.frameExtent;
        int rightOffset = right % this.frameExtent;
        int bottomOffset = bottom % this.frameExtent;
        int alignedLeft = left - leftOffset;
        int alignedTop = top - topOffset;
        int alignedRight = right - rightOffset + (rightOffset != 0 ? this.frameExtent : 0);
        int alignedBottom = bottom - bottomOffset + (bottomOffset != 0 ? this.frameExtent : 0);
        int frameRight = alignedRight / this.frameExtent;
        int frameBottom = alignedBottom / this.frameExtent;
        int frameLeft = alignedLeft / this.frameExtent;
        int frameTop = alignedTop / this.frameExtent;
        String framesBefore = this.readDirtyFrames(0);
        String text = framesBefore;
        int frameRow = frameTop;

        while (frameRow < frameBottom) {
            int frameColumn = frameLeft;

            while (frameColumn < frameRight) {
                int index = frameRow * this.framesPerRow + frameColumn + 1;
                String frameStr = ":" + index + ",";
                if (text.indexOf(frameStr) < 0) {
                    text = text + frameStr;
                }

                ++frameColumn;
            }

            ++frameRow;
        }

        if (!this.dirtyFrames.equals(":0,")) {
            if (!this.trySetDirtyFrames(text, 0)) {
                int lastLen = this.dirtyFrames.length();
                int curLen = framesBefore.length();
                if (lastLen == 0 && text.length() > curLen) {
                    this.swapDirtyFrames(text.substring(curLen));
                }
            }
        }

        if (this.client.isReady() && !this.closed) {
            try {
                if (this.pumpWaiting) {
                    synchronized (this.pumpLock) {
                        text = this.swapDirtyFrames(null);
                        this.sender.swapFrames(text, true);
                        if (this.pumpWaiting) {
                            this.pumpLock.notifyAll();
                            this.pumpWaiting = false;
                        }
                    }
                }
            } catch (Exception ex2) {
            }
        }

        this.updating = false;
    }

    public final void setPageScript(String script) {
        boolean resizeRequested = false;
        if (this.nativeApi && this.sender != null) {
            synchronized (this.resizeLock) {
                this.suspended = true;
                this.installNativeScript();
                this.sender.queue.clear();
                this.resetFrameCounts();
                resizeRequested = true;
            }
        }

        if (script.length() == 0) {
            script = this.pageScript;
        }

        this.pageScript = script;
        this.rebuildInitScript(script);
        this.wakeAll();
        if (resizeRequested) {
            synchronized (this.resizeLock) {
                this.sender.queue.clear();
                this.resetFrameCounts();
                Rdesktop r = this.state.rdesktop;
                r.requestResize(r.state.options.screenWidth, r.state.options.screenHeight);
                this.sender.queue.clear();
                this.resetFrameCounts();
                System.out.println("Request own resize after page refresh!");
            }
        }
    }

    private void flushCaches() {
        try {
            if (this.seenCounts.size() > 3000) {
                this.seenCounts.clear();
                this.sink.image.flush();
                Runtime rt = Runtime.getRuntime();
                rt.runFinalization();
                rt.gc();
            }
        } catch (Exception ex) {
        }

        if (!this.closed) {
            try {
                String text = this.swapDirtyFrames(null);
                this.sender.swapFrames(text, true);
            } catch (Exception ex2) {
            }
        }

    }

    private synchronized void flushDirtyFrames() {
        if (this.pumpWaiting && !this.updating) {
            try {
                if (this.seenCounts.size() > 3000) {
                    this.seenCounts.clear();
                    this.sink.image.flush();
                    Runtime rt = Runtime.getRuntime();
                    rt.runFinalization();
                    rt.gc();
                }
            } catch (Exception ex) {
            }

            if (!this.closed) {
                try {
                    if (this.pumpWaiting) {
                        synchronized (this.pumpLock) {
                            String text = this.swapDirtyFrames(null);
                            this.sender.swapFrames(text, true);
                            if (this.pumpWaiting) {
                                this.pumpLock.notifyAll();
                                this.pumpWaiting = false;
                            }
                        }
                    }
                } catch (Exception ex2) {
                }
            }
        }

    }

    public final void close() {
        this.closed = true;
        this.wakeAll();
        this.swapDirtyFrames(null);
        if (this.cacheIds != null) {
            this.setSuspended(false);
            this.client.sendText("W.PrepareClose();", false);
            try {
                Thread.sleep(1500L);
                this.frameHashes = null;
                this.seenCounts.clear();
                this.cacheIds.clear();
                this.cacheIds = null;
                this.seenCounts = null;
                this.slotEditable = null;
                this.sink.image.flush();
                this.sink = null;
                this.sender.canvas = null;
                this.sender = null;
            } catch (Exception ex1) {
            }

            this.wakeAll();
        }
    }

    private String readDirtyFrames(int mode) {
        synchronized (this.dirtyFramesLock) {
            this.dirtyFramesState = 0;
            return this.dirtyFrames;
        }
    }

    private String swapDirtyFrames(String frames) {
        synchronized (this.dirtyFramesLock) {
            this.dirtyFramesState = 1;
            if (frames == null) {
                String previous = this.dirtyFrames;
                this.dirtyFrames = "";
                return previous;
            } else {
                this.dirtyFrames = frames;
                return frames;
            }
        }
    }

    private boolean trySetDirtyFrames(String text, int revision) {
        synchronized (this.dirtyFramesLock) {
            if (this.dirtyFramesState != 0) {
                return false;
            } else {
                this.dirtyFrames = text;
                return true;
            }
        }
    }

    public final synchronized void requestCacheReset() {
        this.cacheResetRequested = true;
    }

    private void clearCache() {
        this.cacheIds.clear();
        synchronized (this.pendingScript) {
            this.pendingScript[0] = "W.clearCache();" + this.pendingScript[0];
        }
    }

    private synchronized void rebuildInitScript(String pageScript) {
        if (this.keyboard.shiftDown) {
            this.keyboard.keyUp(":.:Shift");
        } else if (this.keyboard.ctrlDown) {
            this.keyboard.keyUp(":.:Ctrl");
        } else if (this.keyboard.altDown) {
            this.keyboard.keyUp(":.:Alt");
        }

        this.seenCounts.clear();
        this.cacheIds.clear();

        String resizeScript = "W.shD(" + this.state.shadowMode + ");"
                + "W.resizeScreen(" + this.state.options.offsetX + "," + this.state.options.offsetY + "," + this.state.options.viewWidth + "," + this.state.options.viewHeight + ",0,"
                + this.state.options.screenWidth + "," + this.state.options.screenHeight + "," + this.state.options.scaledWidth + "," + this.state.options.scaledHeight + ","
                + this.state.options.scaleX + "," + this.state.options.scaleY + ");";
        String objectsFlag = "1";
        String numLockFlag = "0";
        if (!this.state.objectsEnabled) {
            objectsFlag = "0";
        }

        if (this.state.input.numLockOn) {
            numLockFlag = "1";
        }

        String numLockScript = "W.numlInp(" + numLockFlag + ");";
        String cursorPart;
        synchronized (this.slotScripts) {
            cursorPart = this.cursorScript;
        }

        synchronized (this.pendingScript) {
            String base = (this.nativeApi ? "W.setNative(true," + this.state.options.colorDepth + ");" : "W.setNative(false, " + this.state.options.colorDepth + ");")
                    + pageScript
                    + this.extraScript
                    + resizeScript
                    + "W.setFrames('" + this.state.frames + "');"
                    + "W.setObjects(" + objectsFlag + ");"
                    + "W.recreatecursor();W.dummy();"
                    + cursorPart
                    + "W.Cid(" + (this.cursorEditable ? 1 : 0) + ");W.Xset(" + this.cursorSlot + ");W.initCursorPos();"
                    + numLockScript
                    + this.state.startupScript
                    + "W.actKeySet(\"" + this.state.activeKeySet + "\");"
                    + this.seenTokens
                    + "W.evalChDis();";
            this.pendingScript[0] = base;
        }

        if (!this.nativeApi) {
            this.swapDirtyFrames(":0,");
        }

        this.notifyWaiters();
    }

    public final synchronized boolean markSeen(String token) {
        if (this.seenTokens.indexOf(token) < 0) {
            this.seenTokens = this.seenTokens + token;
            return true;
        } else {
            return false;
        }
    }

    public final void refreshCursorScript() {
        String cursorPart;
        synchronized (this.slotScripts) {
            cursorPart = this.cursorScript;
        }

        synchronized (this.pendingScript) {
            this.pendingScript[0] = "W.recreatecursor();W.dummy();" + cursorPart + "W.Cid(" + (this.cursorEditable ? 1 : 0) + ");W.Xset(" + this.cursorSlot + ");" + this.pendingScript[0] + "W.initCursorPos();";
        }

        this.notifyWaiters();
    }

    private void notifyWaiters() {
        if (this.readyWaiting) {
            try {
                synchronized (this.readyLock) {
                    this.readyLock.notifyAll();
                    this.readyWaiting = false;
                }
            } catch (Exception ex2) {
            }
        }

        if (this.pumpWaiting) {
            try {
                synchronized (this.pumpLock) {
                    this.pumpLock.notifyAll();
                    this.pumpWaiting = false;
                }
            } catch (Exception ex1) {
            }
        }

    }

    public final void wakeAll() {
        if (this.pumpWaiting) {
            try {
                synchronized (this.pumpLock) {
                    this.pumpLock.notifyAll();
                    this.pumpWaiting = false;
                }
            } catch (Exception ex3) {
            }
        }

        if (this.soundWaiting) {
            try {
                synchronized (this.soundLock) {
                    this.soundLock.notifyAll();
                    this.soundWaiting = false;
                }
            } catch (Exception ex2) {
            }
        }

        if (this.readyWaiting) {
            try {
                synchronized (this.readyLock) {
                    this.readyLock.notifyAll();
                    this.readyWaiting = false;
                }
            } catch (Exception ex1) {
            }
        }

    }

    public final boolean resize(int width, int height) {
        int count;
        for (count = 0; !this.pumpWaiting && !this.readyWaiting && !this.closed && count < 300; count++) {
            try {
                System.out.println("Wait for process to stop!");
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }

        if (this.closed) {
            return false;
        }

        synchronized (this.resizeLock) {
            if (count < 300) {
                this.swapDirtyFrames(null);
                this.width = width;
                this.height = height;
                int colRest = this.width % this.frameExtent;
                int rowRest = this.height % this.frameExtent;
                this.framesPerRow = (this.width - colRest + (colRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                int rows = (this.height - rowRest + (rowRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                this.frameBuckets = this.framesPerRow * rows;

                // as in the constructor: the session's range, and stop after the first overshoot
                boolean reached = false;
                while (this.frameBuckets < this.frameRange[0] || this.frameBuckets > this.frameRange[1]) {
                    if (this.frameBuckets < this.frameRange[0]) {
                        this.frameExtent -= 2;
                        colRest = this.width % this.frameExtent;
                        rowRest = this.height % this.frameExtent;
                        this.framesPerRow = (this.width - colRest + (colRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                        rows = (this.height - rowRest + (rowRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                        this.frameBuckets = this.framesPerRow * rows;
                        if (reached) {
                            break;
                        }
                        reached = this.frameBuckets > this.frameRange[1];
                    } else if (this.frameBuckets > this.frameRange[1]) {
                        this.frameExtent += 2;
                        colRest = this.width % this.frameExtent;
                        rowRest = this.height % this.frameExtent;
                        this.framesPerRow = (this.width - colRest + (colRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                        rows = (this.height - rowRest + (rowRest != 0 ? this.frameExtent : 0)) / this.frameExtent;
                        this.frameBuckets = this.framesPerRow * rows;
                        if (reached) {
                            break;
                        }
                        reached = this.frameBuckets < this.frameRange[0];
                    }
                }

                this.frameHashes = new String[this.frameBuckets + 1];

                for (int n = 0; n < this.frameHashes.length; ++n) {
                    this.frameHashes[n] = "";
                }

                this.frameRects = new int[this.frameBuckets + 1 << 2];
                this.frameRects[0] = 0;
                this.frameRects[1] = 0;
                this.frameRects[2] = this.width;
                this.frameRects[3] = this.height;
                int fullWidth = this.width;
                int fullHeight = this.height;
                int lastColWidth = fullWidth % this.frameExtent;
                int lastRowHeight = fullHeight % this.frameExtent;
                int paddedWidth = fullWidth - lastColWidth + (lastColWidth != 0 ? this.frameExtent : 0);
                int paddedHeight = fullHeight - lastRowHeight + (lastRowHeight != 0 ? this.frameExtent : 0);
                int cols = paddedWidth / this.frameExtent;
                int rowcount = paddedHeight / this.frameExtent;

                for (int row = 0; row < rowcount; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        int index = (row * this.framesPerRow + col + 1) << 2;
                        this.frameRects[index] = col * this.frameExtent;
                        this.frameRects[index + 1] = row * this.frameExtent;
                        this.frameRects[index + 2] = col * this.frameExtent + this.frameExtent > this.width ? lastColWidth : this.frameExtent;
                        this.frameRects[index + 3] = row * this.frameExtent + this.frameExtent > this.height ? lastRowHeight : this.frameExtent;
                    }
                }

                this.resizeCanvas(width, height);
                synchronized (this.pendingScript) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("W.shD(").append(this.state.shadowMode).append(");");
                    sb.append("W.resizeScreen(").append(this.state.options.offsetX).append(",").append(this.state.options.offsetY).append(",").append(this.state.options.viewWidth).append(",").append(this.state.options.viewHeight).append(",0,");
                    sb.append(width).append(",").append(height).append(",").append(this.state.options.scaledWidth).append(",").append(this.state.options.scaledHeight).append(",").append(this.state.options.scaleX).append(",").append(this.state.options.scaleY).append(");");
                    sb.append(this.pendingScript[0]);
                    String initialSetups = sb.toString();
                    if (this.nativeApi) {
                        this.sendScript(initialSetups + "if(W.JWupdateAllDims) { W.JWupdateAllDims(1); W.JWupdateAllDims(2); }", false);
                    } else {
                        this.pendingScript[0] = initialSetups;
                    }
                }

                this.suspended = false;
                return true;
            }

            this.suspended = false;
            return false;
        }
    }

    public final void setSuspended(boolean suspended) {
        synchronized (this.resizeLock) {
            this.suspended = suspended;
        }
    }

    private boolean isSuspended() {
        synchronized (this.resizeLock) {
            return this.suspended;
        }
    }

    public final void setExtraCursorScript(String extra) {
        synchronized (this.slotScripts) {
            this.extraCursorScript = extra;
            this.cursorScript = "";
            for (String part : this.slotScripts) {
                if (part != null) {
                    this.cursorScript = this.cursorScript + part;
                }
            }
            this.cursorScript = this.cursorScript + this.extraCursorScript;
        }
    }

    private void installNativeScript() {
        if (this.client != null && this.nativeApi) {
            synchronized (this.pendingScript) {
                StringBuilder sb = new StringBuilder();
                sb.append("(function() { ");
                sb.append(" \"use strict\"; ");
                sb.append(" try { ");
                sb.append("  if(!W.functionSetJW) { ");
                sb.append("    var deme = W.base64_decode_dec(W.preloadMenu[\"").append(imageDir).append("stop\"].substring(22)); ");
                sb.append("    var blank = W.base64_decode_dec(W.preloadMenu[\"").append(imageDir).append("blank\"].substring(22)).length; ");
                sb.append("    deme = deme.substring(blank); ");
                sb.append("    deme = (new zips.Util.Unzip(deme)).unzip(); ");
                sb.append("    eval(deme); if(W.functionSetJW) { W.functionSetJW(").append(this.state.compression).append("); W.setInstancesNative(); } ");
                sb.append("  } else if(W.JWupdateAllDims) { W.JWupdateAllDims(1); W.JWupdateAllDims(2); } else if(W.functionSetJW) { W.functionSetJW(").append(this.state.compression).append("); W.setInstancesNative(); }");
                sb.append(" } catch(es) { } ");
                sb.append("})(); ");
                String nativeCode = sb.toString();
                this.client.sendText(nativeCode, false);
            }
        }

    }

    private static final AtomicIntegerFieldUpdater<RemoteCanvasSession> queuedFramesUpdater = AtomicIntegerFieldUpdater.newUpdater(RemoteCanvasSession.class, "queuedFrames");
    private static final AtomicIntegerFieldUpdater<RemoteCanvasSession> unackedFramesUpdater = AtomicIntegerFieldUpdater.newUpdater(RemoteCanvasSession.class, "unackedFrames");
    // Frames queued for the pump and frames the page has not acknowledged, looked up by name through the updaters above
    private volatile int queuedFrames = 0;
    private volatile int unackedFrames = 0;
    public volatile boolean sendWaiting = false;
    public Object sendLock = new Object();
    private String seenTokens = "";
    private volatile boolean cacheResetRequested = false;
    private boolean throttled = false;
    private double maxSpeed = 130000.0;
    private long speedCheckIntervalMillis = 1000L;
    public volatile boolean soundPending = false;
    public String extraScript = "";
    private volatile boolean idle = false;
    private int encoderIndex = 0;
    private boolean binarySocket = false;
    public boolean nativeApi = false;
    public KeyboardController keyboard = null;
    public FrameQueue sender = null;
    private volatile boolean pumpWaiting = false;
    private Object pumpLock = new Object();
    public int slowCount = 0;
    private String cursorScript = "";
    private volatile String[] pendingScript = {""};
    private ArrayList<Boolean> slotEditable;
    private ArrayList<String> slotScripts;
    private volatile boolean soundWaiting = false;
    private volatile boolean readyWaiting = false;
    private volatile boolean stopping = false;
    private int[] frameRects;
    private int cursorSlot = -2;
    private Object readyLock = new Object();
    private Object soundLock = new Object();
    private ConcurrentHashMap<String, Integer> cacheIds = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Integer> seenCounts = new ConcurrentHashMap<>();
    private boolean closed = false;
    private volatile String dirtyFrames = "";
    private volatile long lastSpeedCheck = System.currentTimeMillis();
    private volatile int sentBytes = 0;
    // the tile count range of the session's frames setting, for resize
    private int[] frameRange = { 55, 75 };
    public int width = 800;
    public int height = 600;
    private int frameExtent = 100;
    private int frameBuckets = 0;
    private int framesPerRow = 0;
    private String[] frameHashes;
    private RemoteCanvasSession frameHub;
    private boolean suspended = false;
    private int cacheSeq = 1;
    private int penaltyMillis = 0;
    private boolean canvasFlash = false;
    private boolean pollingUsed = false;
    public volatile boolean captureMode = false;
    private volatile boolean updating = false;
    private boolean cursorEditable = false;
    private String extraCursorScript = "";
    private int cursorCapacity = 100;
    private String pageScript = "";
    private Object dirtyFramesLock = new Object();
    private volatile int dirtyFramesState = 0; // 0 after a read, 1 after a swap
    private Object resizeLock = new Object();
    private static String imageDir = "html5/imgs/";

}
