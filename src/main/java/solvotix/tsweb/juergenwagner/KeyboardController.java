package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.BrowserCommandHandler;
import com.selranex.socketjw.PrinterSession;

import java.util.Vector;

import solvotix.tsweb.juergenwagner.common.ConnectionSettings;
import solvotix.tsweb.juergenwagner.common.KeyFlags;

public abstract class KeyboardController implements PrinterSession 
{
	private volatile String pendingText = "";
	public SessionState session=null;
	private volatile boolean pendingFlag = false;
	public volatile int posX = 0;
	public volatile int posY = 0;
	public volatile int repeatCount=0;
	public volatile int lastPosX=0;
	public volatile int lastPosY=0;
	public volatile int pendingInput=0;
	private SessionState sessionRef=null;
	protected boolean busy = false;
	private static int FLAG_EXTENDED = 0x100;
	private static int FLAG_KEY_WAS_DOWN = 0x4000;
	private static int FLAG_KEY_RELEASE = 0x8000;
	private static int FLAG_NONE = 0x0;
	private static int FLAG_KEY_UP = FLAG_KEY_WAS_DOWN | FLAG_KEY_RELEASE;
	protected static int MOUSE_FLAG_MOVE = 0x0800;
	protected static int MOUSE_FLAG_LEFT_BUTTON = 0x1000;
	protected static int MOUSE_FLAG_RIGHT_BUTTON = 0x2000;
	protected static int MOUSE_FLAG_MIDDLE_BUTTON = 0x4000;	
	protected static int MOUSE_FLAG_WHEEL_UP = 0x0280;
	protected static int MOUSE_FLAG_WHEEL_DOWN = MOUSE_FLAG_WHEEL_UP + 0x0100;
	protected static int MOUSE_FLAG_DOWN = 0x08000;
	private static int MSG_KEYBOARD = 4;
	protected static int MAX_REPEAT = 5;
	protected static int MSG_MOUSE_EVENT = 0x8001;
	protected static int messageCounter = 0;	
	protected Connection connection=null;
	
	public volatile boolean capsLockOn=false;
	public volatile boolean numLockOn=false;
	public volatile boolean shiftDown=false;
	private volatile boolean spareFlag=false;
	public volatile boolean altDown=false;
	private volatile boolean rightAltDown=false;
	public volatile boolean ctrlDown=false;
	private volatile boolean spareFlagTwo=false;
	
	private int[] numpadCodes=null;

	public KeyboardController(RemoteCanvasBase socket,Connection clientExtension,ConnectionSettings connectionSettings) 
	{
		this.sessionRef=clientExtension.session;
		session=clientExtension.session;
		this.connection=clientExtension;
		boolean isAudioActive=clientExtension.session.options.audioEnabled;
		SessionState con=clientExtension.session;
		Vector<String> setup=new Vector<String>();
		this.loadNumpadCodes();
	}

	private void loadNumpadCodes()
	{
		this.numpadCodes=new int[10];
		for(int a=0;a<this.numpadCodes.length;a++)
		{
			try
			{
				int code=BrowserCommandHandler.languages.get(this.sessionRef.keyboardLanguage).getKeyCode("Num_"+a);
				this.numpadCodes[a]=code;
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public final void disconnect()
	{
		if(!this.capsLockOn)
		{
			System.out.println("Set caps lock!");
			this.sendText("!.!Caps_Lock");
			this.requestFile(":.:Caps_Lock");
		}
	}
	
	public final void flush2()
	{
		if(this.capsLockOn)
		{
			System.out.println("Unset caps lock!");
			this.sendText("!.!Caps_Lock");
			this.requestFile(":.:Caps_Lock");
		}
	}
	
	public final void markCapsLockOn()
	{
		if(!this.capsLockOn)
		{
			this.capsLockOn=true;	
		}
	}
	
	public final void markCapsLockOff()
	{
		if(this.capsLockOn)
		{
			this.capsLockOn=false;
		}
	}
	
	public final void markNumLockOn()
	{
		if(!this.numLockOn)
		{	
			this.numLockOn=true;
		}
	}
	
	public final void markNumLockOff()
	{
		if(this.numLockOn)
		{
			this.numLockOn=false;	
		}
	}
	
	public final void lockInput()
	{
		if(!this.busy)
		{
			this.busy=true;
		}
	}
	
	public final void unlockInput()
	{
		if(this.busy)
		{
			this.busy=false;
		}
	}
	
	public final int[] parseSizes(String key)
	{
		int[] output=null;
		try
		{
			output=BrowserCommandHandler.languages.get(this.sessionRef.keyboardLanguage).getScanCodes(key);
		}
		catch(Exception ex)
		{
			output=null;
		}
		return output;
	}
	
	public final void applySizes(int[] sizes)
	{
		this.lastPosX=this.posX;
		this.lastPosY=this.posY;
		boolean removeCaps=this.capsLockOn;
		boolean removeShift=this.shiftDown;
		boolean removeAlt=this.altDown;
		boolean removeControl=this.ctrlDown;
		boolean removeAltGr=this.rightAltDown;
		if(removeCaps)
		{
			this.sendText("!.!Caps_Lock");
			this.requestFile(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.requestFile(":.:Shift");
		}
		for(int a=0;a<sizes.length;a++)
		{
			boolean horrendousFix=false;
			if(sizes[a]>0)
			{ 
				if(sizes[a]==29)
				{
					if(removeControl)
					{
						continue;
					}
				}
				else if(sizes[a]==56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					horrendousFix=true;
				}
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,sizes[a],horrendousFix);
			}
			else
			{
				if(sizes[a]==-29)
				{
					if(removeControl)
					{
						continue;
					}
				}
				else if(sizes[a]==-56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					horrendousFix=true;
				}
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,(-1)*sizes[a],horrendousFix);
			}
		}
		if(removeCaps)
		{
			this.sendText("!.!Caps_Lock");
			this.requestFile(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.sendText("!.!Shift");
		}
	}
	
	public final void deleteFile(String token)
	{
		String key=token.substring(3);
		if(key.equals("0"))
		{
			this.sendText("!.!Backspace");	
			this.requestFile(":.:Backspace");
			return;
		}
		this.lastPosX=this.posX;
		this.lastPosY=this.posY;
		boolean removeCaps=this.capsLockOn;
		boolean removeShift=this.shiftDown;
		boolean removeAlt=this.altDown;
		boolean removeControl=this.ctrlDown;
		boolean removeAltGr=this.rightAltDown;
		int[] sizes=null;
		try
		{
			sizes=BrowserCommandHandler.languages.get(this.sessionRef.keyboardLanguage).getScanCodes(key);
		}
		catch(Exception fu)
		{
			System.out.println("Error: "+fu.getMessage());
			sizes=null;
		}
		if(sizes==null)
		{
			int bite=0;
			try
			{
				bite=Integer.parseInt(key);
			}
			catch(Exception fu)
			{
				//do nothing :-)
			}
			if(!this.sessionRef.connected)
			{
				if(this.sessionRef.ready&&(bite<=32||bite>=127))
				{
					this.sessionRef.messenger.send("A"+key);
					return;
				}
				this.sendKeyTokenWithState(token,removeCaps,removeShift,removeAlt,removeAltGr,removeControl,false);
			}
			else 
			{
				if(bite>32&&bite<127)
				{
					this.sendKeyTokenWithState(token,removeCaps,removeShift,removeAlt,removeAltGr,removeControl,false);
					return;
				}
				if(!key.startsWith("-"))
				{
					while(key.length()<4)
					{
						key="0"+key;
					}
				}
				int code=0;
				try
				{
					code=Integer.parseInt(key);
				}
				catch(Exception fuck)
				{
					//do nothing :-)
				}
				if(code>0)
				{
					this.setStatus(code);
				}
			}
			return;
		}
		int translation=0;
		try
		{
			translation=Integer.parseInt(key);
		}
		catch(Exception fuck)
		{
			//do nothing :-)
		}
		String translated=(char)translation+"";
		if(this.sessionRef.syncCapsLock)
		{
			if((translation>64&&translation<91)||(translation>96&&translation<123)||translation>254)
			{
				if(!removeCaps&&!removeShift)
				{
					if(translated.toUpperCase().equals(translated))
					{
						System.out.println("Capslock active on user side, activate on server!");
						this.sendText("!.!Caps_Lock");
						this.requestFile(":.:Caps_Lock");
						removeCaps=true;//activate!
					}
				}
				else if(removeCaps&&removeShift)
				{
					if(translated.toUpperCase().equals(translated))
					{
						System.out.println("Capslock inactive on user side, deactivate on server!");
						this.sendText("!.!Caps_Lock");
						this.requestFile(":.:Caps_Lock");
						removeCaps=false;
					}
				}
				else if(removeCaps)
				{
					if(translated.toLowerCase().equals(translated))
					{
						System.out.println("Capslock inactive on user side, deactivate on server 2!");
						this.sendText("!.!Caps_Lock");
						this.requestFile(":.:Caps_Lock");
						removeCaps=false;
					}
				}
			}
		}
		if(removeCaps)
		{
			this.sendText("!.!Caps_Lock");
			this.requestFile(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.requestFile(":.:Shift");
		}
		for(int a=0;a<sizes.length;a++)
		{
			boolean horrendousFix=false;
			if(sizes[a]>0)
			{
				if(sizes[a]==29)
				{
					if(removeControl)
					{
						continue;
					}
				}
				else if(sizes[a]==56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					horrendousFix=true;
				}
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,sizes[a],horrendousFix);
			}
			else
			{
				if(sizes[a]==-29)
				{
					if(removeControl)
					{
						continue;
					}
				}
				else if(sizes[a]==-56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					horrendousFix=true;
				}
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,(-1)*sizes[a],horrendousFix);
			}
		}
		if(removeCaps)
		{
			this.sendText("!.!Caps_Lock");
			this.requestFile(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.sendText("!.!Shift");
		}
	}
	
	private void sendKeyTokenWithState(String token,boolean removeCaps,boolean removeShift,boolean removeAlt,boolean removeAltGr,boolean removeControl,boolean spareFlag)
	{
		String key=token.substring(3);
		int[] sizes=null;
		try
		{
			sizes=BrowserCommandHandler.languages.get(this.sessionRef.fallbackLanguage).getScanCodes(key);
		}
		catch(Exception e)
		{
			sizes=null;
		}
		if(sizes==null)
		{
			if(!key.startsWith("-"))
			{
				while(key.length()<4)
				{
					key="0"+key;
				}
			}
			int code=0;
			try
			{
				code=Integer.parseInt(key);
			}
			catch(Exception fuck)
			{
				//do nothing :-)
			}
			if(code>0)
			{
				this.setStatus(code);
			}
			return;
		}
		int translation=0;
		try
		{
			translation=Integer.parseInt(key);
		}
		catch(Exception fuck)
		{
			//do nothing :-)
		}
		String translated=(char)translation+"";
		if(this.sessionRef.syncCapsLock)
		{
			if((translation>64&&translation<91)||(translation>96&&translation<123)||translation>254)
			{
				if(!removeCaps&&!removeShift)
				{
					if(translated.toUpperCase().equals(translated))
					{
						System.out.println("Capslock active on user side, activate on server!");
						this.sendText("!.!Caps_Lock");
						this.requestFile(":.:Caps_Lock");
						removeCaps=true;//activate!
					}
				}
				else if(removeCaps&&removeShift)
				{
					if(translated.toUpperCase().equals(translated))
					{
						System.out.println("Capslock inactive on user side, deactivate on server!");
						this.sendText("!.!Caps_Lock");
						this.requestFile(":.:Caps_Lock");
						removeCaps=false;
					}
				}
				else if(removeCaps)
				{
					if(translated.toLowerCase().equals(translated))
					{
						System.out.println("Capslock inactive on user side, deactivate on server 2!");
						this.sendText("!.!Caps_Lock");
						this.requestFile(":.:Caps_Lock");
						removeCaps=false;
					}
				}
			}
		}
		if(removeCaps)
		{
			this.sendText("!.!Caps_Lock");
			this.requestFile(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.requestFile(":.:Shift");
		}
		for(int a=0;a<sizes.length;a++)
		{
			boolean horrendousFix=false;
			if(sizes[a]>0)
			{ 
				if(sizes[a]==29)
				{
					if(removeControl||spareFlag)
					{
						continue;
					}
				}
				else if(sizes[a]==56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					horrendousFix=true;
				}
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,sizes[a],horrendousFix);
			}
			else
			{
				if(sizes[a]==-29)
				{
					if(removeControl||spareFlag)
					{
						continue;
					}
				}
				else if(sizes[a]==-56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					horrendousFix=true;
				}
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,(-1)*sizes[a],horrendousFix);
			}
		}
		if(removeCaps)
		{
			this.sendText("!.!Caps_Lock");
			this.requestFile(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.sendText("!.!Shift");
		}
	}

	public final void queueFile(String file)
	{ 
		int parameters=0;
		try
		{
			parameters=BrowserCommandHandler.languages.get(this.sessionRef.keyboardLanguage).getKeyCode(file.substring(3));
		}
		catch(Exception fuck)
		{
			System.out.println("Error with: "+file);
			return;
		}
		this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,parameters,false);
	}
	
	public final void requestFile(String token)
	{
		boolean numlockToUp=false;
		String filesize=token.substring(3);
		if(filesize.equals("Caps_Lock"))
		{
			this.capsLockOn=!this.capsLockOn;
		}
		else if(filesize.equals("Shift"))
		{
			if(!this.shiftDown)
			{
				return;
			}
			this.shiftDown=false;
		}
		else if(filesize.equals("Alt"))
		{
			if(!this.altDown)
			{
				return;
			}
			this.altDown=false;
			if(this.rightAltDown)
			{
				this.requestFile(":.:Right_Alt");
			}
		}
		else if(filesize.equals("Right_Alt"))
		{
			if(!this.rightAltDown)
			{
				return;
			}
			this.rightAltDown=false;
			numlockToUp=true;
			if(this.altDown)
			{
				this.requestFile(":.:Alt");
			}
		}
		else if(filesize.equals("Ctrl"))
		{
			if(!this.ctrlDown)
			{
				return;
			}
			this.ctrlDown=false;
		}
		else if(filesize.startsWith("Num_Lock"))
		{
			this.numLockOn=!this.numLockOn;
			if(this.sessionRef.scriptChannel != null)
			{
				if(this.numLockOn)
				{
					this.sessionRef.scriptChannel.execute("W.numlInp(1);");
				}
				else
				{
					this.sessionRef.scriptChannel.execute("W.numlInp(0);");
				}	
			} 
		}
		else if(filesize.startsWith("CTRL_RIGHTALT"))
		{
			//released as a plain Ctrl key
			this.requestFile(":.:Ctrl");
			return;
		}
		int parameters=0;
		try
		{
			parameters=BrowserCommandHandler.languages.get(this.sessionRef.keyboardLanguage).getKeyCode(filesize);
		}
		catch(Exception fuck)
		{
			System.out.println("Error with: "+token);
			return;
		}
		if(this.numLockOn)
		{
			if(parameters>69&&parameters<74)
			{
				if(filesize.indexOf("Up")>=0||filesize.startsWith("Br")||filesize.startsWith("Ho"))				
				{
					numlockToUp=true;
				}
			}
			else if(parameters>78&&parameters<85)
			{
				if(filesize.indexOf("Down")>=0||filesize.startsWith("En")||filesize.startsWith("Del")||filesize.startsWith("In")||filesize.startsWith("<0"))
				{
					numlockToUp=true;
				}
			}
			else if(parameters>90&&parameters<94)
			{
				if(filesize.indexOf("Windows")>=0||filesize.startsWith("App"))				
				{
					numlockToUp=true;
				}
			}
			else
			{
				switch(parameters)
				{
					case 28:
						if(filesize.startsWith("Num"))
						{
							numlockToUp=true;	
						}
						break;
					case 29:
						if(filesize.startsWith("Right"))
						{
							numlockToUp=true;	
						}
						break;
					case 53:
						if(filesize.startsWith("Num_/"))
						{
							numlockToUp=true;	
						}
						break;
					case 55:
						if(filesize.startsWith("Prnt"))
						{
							numlockToUp=true;	
						}
						break;
					case 56:
						if(filesize.startsWith("Ri"))
						{
							numlockToUp=true;	
						}
						break;
					case 75:
						if(filesize.startsWith("Le"))
						{
							numlockToUp=true;	
						}
						break;
					case 77:
						if(filesize.startsWith("Ri"))
						{
							numlockToUp=true;	
						}
						break;
					case 86:
						if(filesize.startsWith("He"))
						{
							numlockToUp=true;	
						}
						break;
				}
			}
		}
		else
		{
			if(parameters>90&&parameters<94)
			{
				if(filesize.indexOf("Windows")>=0||filesize.startsWith("App"))				
				{
					numlockToUp=true;
				}
			}
			else if(parameters==55&&filesize.startsWith("Prnt"))
			{
				numlockToUp=true;	
			}
		}
		this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,parameters,numlockToUp);
	}
	
	public final void sendText(String token)
	{
		boolean numlockToDown=false;
		this.lastPosX=this.posX;
		this.lastPosY=this.posY;
		String text=token.substring(3);
		if(text.equals("Shift"))
		{
			if(this.shiftDown)
			{
				return;
			}
			this.shiftDown=true;
		}
		else if(text.equals("Alt"))
		{
			if(this.altDown)
			{
				return;
			}
			this.altDown=true;
		}
		else if(text.equals("Right_Alt"))
		{
			if(this.rightAltDown)
			{
				return;
			}
			this.rightAltDown=true;
			numlockToDown=true;
		}
		else if(text.equals("Ctrl"))
		{
			if(this.ctrlDown)
			{
				return;
			}
			this.ctrlDown=true;
		}
		else if(text.startsWith("Num_"))
		{
			if(!text.startsWith("Num_Lock"))
			{
				if(this.sessionRef.options.autoNumLock&&!this.ctrlDown&&!this.altDown)
				{
					if(!this.numLockOn)
					{
						try
						{
							int parameters=BrowserCommandHandler.languages.get(this.sessionRef.keyboardLanguage).getKeyCode("Num_Lock");
							if(parameters>0)
							{
								this.numLockOn=true;
								this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,parameters,false);
								this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,parameters,false);
								System.out.println("Numlock activated!");
								if(this.sessionRef.scriptChannel != null) 
								{
									this.sessionRef.scriptChannel.execute("W.numlInp(1);");
								}
							}
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		else if(text.startsWith("CTRL_RIGHTALT"))
		{
			//pressed as a plain Ctrl key
			this.sendText("!.!Ctrl");
			return;
		}
		int parameters=0;
		try
		{
			parameters=BrowserCommandHandler.languages.get(this.sessionRef.keyboardLanguage).getKeyCode(text);
		}
		catch(Exception fuck)
		{
			System.out.println("Error with: "+token);
			return;
		}
		if(this.numLockOn)
		{
			if(parameters>69&&parameters<74)
			{
				if(text.indexOf("Up")>=0||text.startsWith("Br")||text.startsWith("Ho"))				
				{
					numlockToDown=true;
				}
			}
			else if(parameters>78&&parameters<85)
			{
				if(text.indexOf("Down")>=0||text.startsWith("En")||text.startsWith("Del")||text.startsWith("In")||text.startsWith("<0"))
				{
					numlockToDown=true;
				}
			}
			else if(parameters>90&&parameters<94)
			{
				if(text.indexOf("Windows")>=0||text.startsWith("App"))				
				{
					numlockToDown=true;
				}
			}
			else
			{
				switch(parameters)
				{
					case 28:
						if(text.startsWith("Num"))
						{
							numlockToDown=true;	
						}
						break;
					case 29:
						if(text.startsWith("Right"))
						{
							numlockToDown=true;	
						}
						break;
					case 53:
						if(text.startsWith("Num_/"))
						{
							numlockToDown=true;	
						}
						break;
					case 55:
						if(text.startsWith("Prnt"))
						{
							numlockToDown=true;	
						}
						break;
					case 56:
						if(text.startsWith("Ri"))
						{
							numlockToDown=true;	
						}
						break;
					case 75:
						if(text.startsWith("Le"))
						{
							numlockToDown=true;	
						}
						break;
					case 77:
						if(text.startsWith("Ri"))
						{
							numlockToDown=true;	
						}
						break;
					case 86:
						if(text.startsWith("He"))
						{
							numlockToDown=true;	
						}
						break;
				}
			}
		}
		else
		{
			if(parameters>90&&parameters<94)
			{
				if(text.indexOf("Windows")>=0||text.startsWith("App"))				
				{
					numlockToDown=true;
				}
			}
			else if(parameters==55&&text.startsWith("Prnt"))
			{
				numlockToDown=true;	
			}
		}
		this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,parameters,numlockToDown);
	}

	public final void sendKeyEvent(int p1,int p2)
	{
		if(p2==1)
		{
			this.sendRawKey(this.nextMessageId(),this.FLAG_NONE,p1);
		}
		else
		{
			this.sendRawKey(this.nextMessageId(),this.FLAG_KEY_UP,p1);
		}
	}
	
	public static synchronized int nextMessageId()
	{
		messageCounter++;
		if(messageCounter==Integer.MAX_VALUE)
		{
			messageCounter=1;
		}
		return messageCounter;
	}
	
	private void sendRawKeyFlagged(long message,int flags,int code,boolean forceExtendedKey)
	{
		if(code==56) //alt
		{
			int altFlags=this.FLAG_KEY_UP;
		}
		if(forceExtendedKey)
		{
			this.connection.sendInput((int)message,MSG_KEYBOARD,flags|FLAG_EXTENDED,code&~KeyFlags.EXTENDED,0);
		}
		else
		{
			this.connection.sendInput((int)message,MSG_KEYBOARD,flags,code,0);
		}
		this.repeatCount=0;
	}
	
	private void sendRawKey(long message,int flags,int code)
	{
		if(code==56)
		{
			int altFlags=this.FLAG_KEY_UP;
		}
		if((code&KeyFlags.EXTENDED) != 0)
		{
			this.connection.sendInput((int)message,MSG_KEYBOARD,flags|FLAG_EXTENDED,code&~KeyFlags.EXTENDED,0);
		}
		else
		{
			this.connection.sendInput((int)message,MSG_KEYBOARD,flags,code,0);
		}
	}
	
	public final void reset2()
	{
		this.busy=false;
		this.onReset();
	}

	protected void onReset()
	{
		//does nothing unless a subclass overrides it
	}
	
	public final void setStatus(int code)
	{
		if(this.connection != null) 
		{
			this.connection.sendCharacter(this.nextMessageId(),code);
		}
	}
	
	public final boolean isConnected()
	{
		return this.session.connected;
	}
	
	public final boolean isReady()
	{
		return this.session.ready;
	}
	
	public final void renameFile(String output)
	{
		this.session.messenger.send(output);
	}
	
	public final void copyFile(String file,String clipboard)
	{
		this.session.messenger.sendWithPayload(file,clipboard);
	}
	
	public final void printFile(String file)
	{
		if(this.session.printHandler != null)
		{
			this.session.printHandler.print(file);
		}
	}		

	public final void reset()
	{
		if(this.sessionRef != null && !this.sessionRef.keepAlive)
		{ 
			return; 
		}
		this.repeatCount++;
		if(this.repeatCount<MAX_REPEAT+1)
		{
			return;
		}
		long messageID=this.nextMessageId();
		if(this.connection != null) 
		{
			this.connection.sendInput((int)messageID,MSG_MOUSE_EVENT,MOUSE_FLAG_MOVE,this.posX+1,this.posY);
			this.connection.sendInput((int)messageID,MSG_MOUSE_EVENT,MOUSE_FLAG_MOVE,this.posX,this.posY);
		} 
		this.repeatCount=0;
	}
	
	public synchronized final boolean transferFiles(String[] files)
	{
		String language=this.sessionRef.keyboardLanguage;
		boolean removeCaps=this.capsLockOn;
		boolean removeShift=this.shiftDown;
		boolean removeAlt=this.altDown;
		boolean removeAltGr=this.rightAltDown;
		boolean removeControl=this.ctrlDown;
		int capsFile=0;
		if(removeCaps)
		{
			try
			{
				capsFile=BrowserCommandHandler.languages.get(language).getKeyCode("Caps_Lock");
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,capsFile,false);
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,capsFile,false);
			}
			catch(Exception fuck)
			{
				removeCaps=false;
			}
		}
		int shiftFile=0;
		if(removeShift)
		{
			try
			{
				shiftFile=BrowserCommandHandler.languages.get(language).getKeyCode("Shift");
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,shiftFile,false);
				this.shiftDown=false;
			}
			catch(Exception fuck)
			{
				removeShift=false;
			}
		}
		int altFile=0;
		if(removeAlt)
		{
			try
			{
				altFile=BrowserCommandHandler.languages.get(language).getKeyCode("Alt");
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,altFile,false);
				this.altDown=false;
			}
			catch(Exception fuck)
			{
				removeAlt=false;
			}
		}
		int rightFile=0;
		if(removeAltGr)
		{
			try
			{
				rightFile=BrowserCommandHandler.languages.get(language).getKeyCode("Right_Alt");
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,rightFile,true);
			}
			catch(Exception fuck)
			{
				removeAltGr=false;
			}
		}
		int controlFile=0;
		if(removeControl)
		{
			try
			{
				controlFile=BrowserCommandHandler.languages.get(language).getKeyCode("Ctrl");	
				this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,controlFile,false);
				this.ctrlDown=false;
			}
			catch(Exception fuck)
			{
				removeControl=false;
			}
		}
		try
		{
			int outerCount=0;
			while(outerCount<files.length)
			{
				if(files[outerCount].startsWith("k"))
				{
					this.sendText("!.!"+files[outerCount].substring(1));
				}
				else if(files[outerCount].startsWith("s"))
				{
					this.tapKey(files[outerCount]);
				}
				outerCount++;
			}
			int c=files.length-1;
			while(c>=0)
			{
				if(files[c].startsWith("k"))
				{
					this.requestFile(":.:"+files[c].substring(1));
				}
				c--;
			}
			this.repeatCount=0;
		}
		catch(Exception fuck)
		{
		}
		if(removeControl)
		{
			this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,controlFile,false);
			this.ctrlDown=true;
		}
		if(removeAltGr)
		{
			this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,rightFile,true);
		}
		if(removeAlt)
		{
			this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,altFile,false);
			this.altDown=true;
		}
		if(removeShift)
		{
			this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,shiftFile,false);
			this.shiftDown=true;
		}
		if(removeCaps)
		{
			this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,capsFile,false);
			this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,capsFile,false);
		}
		return true;
	}
	
	private boolean tapKey(String code)
	{
		if(code.startsWith("s"))
		{
			code=code.substring(1);	
		}
		int space=0;
		try
		{
			space=Integer.parseInt(code);
		}
		catch(Exception fuck)
		{
			return false;
		}	
		if(space==-1)
		{
			return false;
		}
		this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_NONE,space,false);
		this.sendRawKeyFlagged(this.nextMessageId(),this.FLAG_KEY_UP,space,false);
		return true;
	}

}
