package com.selranex.socketjw;

public class CustomPipeline extends FlowPipeline {
	public String label = "";
	public String remoteAddress = "";
	public String localAddress = "";
	public String pipeName = "";
	public String tag = "";
	public boolean active = false;
}
