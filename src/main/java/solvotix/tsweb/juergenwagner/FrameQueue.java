package solvotix.tsweb.juergenwagner;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class FrameQueue implements Runnable {

    public final Queue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
    public volatile long lastSendNanos = 0;
    public RemoteCanvasSession canvas;
    private String frames;

    public FrameQueue(RemoteCanvasSession canvas, RemoteCanvasSession hub, String initialFrames, boolean flag) {
        this.canvas = canvas;
        this.frames = initialFrames;
    }

    public synchronized String swapFrames(String frameList, boolean append) {
        if (append) {
            this.frames = this.frames + frameList;
            return this.frames;
        }
        String previous = this.frames;
        this.frames = frameList;
        return previous;
    }

    public void enqueue(ChannelBuffer frame) {
        this.queue.offer(frame);
    }
}
