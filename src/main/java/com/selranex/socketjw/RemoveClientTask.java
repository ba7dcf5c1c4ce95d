package com.selranex.socketjw;

final class RemoveClientTask implements Runnable {
    private ServerContext client;
    private String clientId;

    public RemoveClientTask(ServerContext client, String clientId)
    {
        this.clientId = "";

        this.client = client;
        this.clientId = clientId;
    }

    public final void run()
    {
        CallHandler handler = this.client.callHandlers.remove(this.clientId);


        if ((handler != null) && (!handler.closed))
            handler.close();

        this.client = null;
        this.clientId = null;
    }
}
