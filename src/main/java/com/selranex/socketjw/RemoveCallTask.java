package com.selranex.socketjw;

final class RemoveCallTask implements Runnable {
    private ServerContext context;
    private String callId;

    public RemoveCallTask(ServerContext context, String callId)
    {
        this.callId = "";

        this.context = context;
        this.callId = callId;
    }

    public final void run()
    {
        CallHandler handler = this.context.callHandlers.remove(this.callId);


        if ((handler != null) && (!handler.closed))
            handler.close();

        this.context = null;
        this.callId = null;
    }
}
