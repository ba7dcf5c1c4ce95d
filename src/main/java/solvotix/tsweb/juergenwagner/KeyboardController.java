package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.BrowserCommandHandler;
import com.selranex.socketjw.KeyboardInput;

import solvotix.tsweb.juergenwagner.common.ConnectionSettings;
import solvotix.tsweb.juergenwagner.common.KeyFlags;

public abstract class KeyboardController implements KeyboardInput 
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

	public KeyboardController(RemoteCanvasBase canvas,Connection connection,ConnectionSettings connectionSettings) 
	{
		this.sessionRef=connection.session;
		session=connection.session;
		this.connection=connection;
		this.loadNumpadCodes();
	}

	private void loadNumpadCodes()
	{
		this.numpadCodes=new int[10];
		for(int digit=0;digit<this.numpadCodes.length;digit++)
		{
			try
			{
				int code=BrowserCommandHandler.keyboardLayouts.get(this.sessionRef.keyboardLanguage).getKeyCode("Num_"+digit);
				this.numpadCodes[digit]=code;
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public final void switchCapsLockOn()
	{
		if(!this.capsLockOn)
		{
			System.out.println("Set caps lock!");
			this.keyDown("!.!Caps_Lock");
			this.keyUp(":.:Caps_Lock");
		}
	}
	
	public final void switchCapsLockOff()
	{
		if(this.capsLockOn)
		{
			System.out.println("Unset caps lock!");
			this.keyDown("!.!Caps_Lock");
			this.keyUp(":.:Caps_Lock");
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
	
	public final int[] scanCodesFor(String key)
	{
		int[] output=null;
		try
		{
			output=BrowserCommandHandler.keyboardLayouts.get(this.sessionRef.keyboardLanguage).getScanCodes(key);
		}
		catch(Exception ex)
		{
			output=null;
		}
		return output;
	}
	
	public final void sendScanCodes(int[] scanCodes)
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
			this.keyDown("!.!Caps_Lock");
			this.keyUp(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.keyUp(":.:Shift");
		}
		for(int i=0;i<scanCodes.length;i++)
		{
			boolean extended=false;
			if(scanCodes[i]>0)
			{ 
				if(scanCodes[i]==29)
				{
					if(removeControl)
					{
						continue;
					}
				}
				else if(scanCodes[i]==56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					extended=true;
				}
				this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,scanCodes[i],extended);
			}
			else
			{
				if(scanCodes[i]==-29)
				{
					if(removeControl)
					{
						continue;
					}
				}
				else if(scanCodes[i]==-56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					extended=true;
				}
				this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,(-1)*scanCodes[i],extended);
			}
		}
		if(removeCaps)
		{
			this.keyDown("!.!Caps_Lock");
			this.keyUp(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.keyDown("!.!Shift");
		}
	}
	
	public final void typeCharacter(String token)
	{
		String key=token.substring(3);
		if(key.equals("0"))
		{
			this.keyDown("!.!Backspace");	
			this.keyUp(":.:Backspace");
			return;
		}
		this.lastPosX=this.posX;
		this.lastPosY=this.posY;
		boolean removeCaps=this.capsLockOn;
		boolean removeShift=this.shiftDown;
		boolean removeAlt=this.altDown;
		boolean removeControl=this.ctrlDown;
		boolean removeAltGr=this.rightAltDown;
		int[] scanCodes=null;
		try
		{
			scanCodes=BrowserCommandHandler.keyboardLayouts.get(this.sessionRef.keyboardLanguage).getScanCodes(key);
		}
		catch(Exception e)
		{
			System.out.println("Error: "+e.getMessage());
			scanCodes=null;
		}
		if(scanCodes==null)
		{
			int charCode=0;
			try
			{
				charCode=Integer.parseInt(key);
			}
			catch(Exception e)
			{
				//do nothing :-)
			}
			if(!this.sessionRef.connected)
			{
				if(this.sessionRef.ready&&(charCode<=32||charCode>=127))
				{
					this.sessionRef.messenger.send("A"+key);
					return;
				}
				this.sendKeyTokenWithState(token,removeCaps,removeShift,removeAlt,removeAltGr,removeControl,false);
			}
			else 
			{
				if(charCode>32&&charCode<127)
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
				catch(Exception e)
				{
					//do nothing :-)
				}
				if(code>0)
				{
					this.sendCharacter(code);
				}
			}
			return;
		}
		int charCode=0;
		try
		{
			charCode=Integer.parseInt(key);
		}
		catch(Exception e)
		{
			//do nothing :-)
		}
		String character=(char)charCode+"";
		if(this.sessionRef.syncCapsLock)
		{
			if((charCode>64&&charCode<91)||(charCode>96&&charCode<123)||charCode>254)
			{
				if(!removeCaps&&!removeShift)
				{
					if(character.toUpperCase().equals(character))
					{
						System.out.println("Capslock active on user side, activate on server!");
						this.keyDown("!.!Caps_Lock");
						this.keyUp(":.:Caps_Lock");
						removeCaps=true;//activate!
					}
				}
				else if(removeCaps&&removeShift)
				{
					if(character.toUpperCase().equals(character))
					{
						System.out.println("Capslock inactive on user side, deactivate on server!");
						this.keyDown("!.!Caps_Lock");
						this.keyUp(":.:Caps_Lock");
						removeCaps=false;
					}
				}
				else if(removeCaps)
				{
					if(character.toLowerCase().equals(character))
					{
						System.out.println("Capslock inactive on user side, deactivate on server 2!");
						this.keyDown("!.!Caps_Lock");
						this.keyUp(":.:Caps_Lock");
						removeCaps=false;
					}
				}
			}
		}
		if(removeCaps)
		{
			this.keyDown("!.!Caps_Lock");
			this.keyUp(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.keyUp(":.:Shift");
		}
		for(int i=0;i<scanCodes.length;i++)
		{
			boolean extended=false;
			if(scanCodes[i]>0)
			{
				if(scanCodes[i]==29)
				{
					if(removeControl)
					{
						continue;
					}
				}
				else if(scanCodes[i]==56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					extended=true;
				}
				this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,scanCodes[i],extended);
			}
			else
			{
				if(scanCodes[i]==-29)
				{
					if(removeControl)
					{
						continue;
					}
				}
				else if(scanCodes[i]==-56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					extended=true;
				}
				this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,(-1)*scanCodes[i],extended);
			}
		}
		if(removeCaps)
		{
			this.keyDown("!.!Caps_Lock");
			this.keyUp(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.keyDown("!.!Shift");
		}
	}
	
	private void sendKeyTokenWithState(String token,boolean removeCaps,boolean removeShift,boolean removeAlt,boolean removeAltGr,boolean removeControl,boolean skipCtrl)
	{
		String key=token.substring(3);
		int[] scanCodes=null;
		try
		{
			scanCodes=BrowserCommandHandler.keyboardLayouts.get(this.sessionRef.fallbackLanguage).getScanCodes(key);
		}
		catch(Exception e)
		{
			scanCodes=null;
		}
		if(scanCodes==null)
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
			catch(Exception e)
			{
				//do nothing :-)
			}
			if(code>0)
			{
				this.sendCharacter(code);
			}
			return;
		}
		int charCode=0;
		try
		{
			charCode=Integer.parseInt(key);
		}
		catch(Exception e)
		{
			//do nothing :-)
		}
		String character=(char)charCode+"";
		if(this.sessionRef.syncCapsLock)
		{
			if((charCode>64&&charCode<91)||(charCode>96&&charCode<123)||charCode>254)
			{
				if(!removeCaps&&!removeShift)
				{
					if(character.toUpperCase().equals(character))
					{
						System.out.println("Capslock active on user side, activate on server!");
						this.keyDown("!.!Caps_Lock");
						this.keyUp(":.:Caps_Lock");
						removeCaps=true;//activate!
					}
				}
				else if(removeCaps&&removeShift)
				{
					if(character.toUpperCase().equals(character))
					{
						System.out.println("Capslock inactive on user side, deactivate on server!");
						this.keyDown("!.!Caps_Lock");
						this.keyUp(":.:Caps_Lock");
						removeCaps=false;
					}
				}
				else if(removeCaps)
				{
					if(character.toLowerCase().equals(character))
					{
						System.out.println("Capslock inactive on user side, deactivate on server 2!");
						this.keyDown("!.!Caps_Lock");
						this.keyUp(":.:Caps_Lock");
						removeCaps=false;
					}
				}
			}
		}
		if(removeCaps)
		{
			this.keyDown("!.!Caps_Lock");
			this.keyUp(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.keyUp(":.:Shift");
		}
		for(int i=0;i<scanCodes.length;i++)
		{
			boolean extended=false;
			if(scanCodes[i]>0)
			{ 
				if(scanCodes[i]==29)
				{
					if(removeControl||skipCtrl)
					{
						continue;
					}
				}
				else if(scanCodes[i]==56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					extended=true;
				}
				this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,scanCodes[i],extended);
			}
			else
			{
				if(scanCodes[i]==-29)
				{
					if(removeControl||skipCtrl)
					{
						continue;
					}
				}
				else if(scanCodes[i]==-56)
				{
					if(removeAlt||removeAltGr)
					{
						continue;
					}
					extended=true;
				}
				this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,(-1)*scanCodes[i],extended);
			}
		}
		if(removeCaps)
		{
			this.keyDown("!.!Caps_Lock");
			this.keyUp(":.:Caps_Lock");
		}
		if(removeShift)
		{
			this.keyDown("!.!Shift");
		}
	}

	public final void pressKey(String token)
	{ 
		int scanCode=0;
		try
		{
			scanCode=BrowserCommandHandler.keyboardLayouts.get(this.sessionRef.keyboardLanguage).getKeyCode(token.substring(3));
		}
		catch(Exception e)
		{
			System.out.println("Error with: "+token);
			return;
		}
		this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,scanCode,false);
	}
	
	public final void keyUp(String token)
	{
		boolean extended=false;
		String keyName=token.substring(3);
		if(keyName.equals("Caps_Lock"))
		{
			this.capsLockOn=!this.capsLockOn;
		}
		else if(keyName.equals("Shift"))
		{
			if(!this.shiftDown)
			{
				return;
			}
			this.shiftDown=false;
		}
		else if(keyName.equals("Alt"))
		{
			if(!this.altDown)
			{
				return;
			}
			this.altDown=false;
			if(this.rightAltDown)
			{
				this.keyUp(":.:Right_Alt");
			}
		}
		else if(keyName.equals("Right_Alt"))
		{
			if(!this.rightAltDown)
			{
				return;
			}
			this.rightAltDown=false;
			extended=true;
			if(this.altDown)
			{
				this.keyUp(":.:Alt");
			}
		}
		else if(keyName.equals("Ctrl"))
		{
			if(!this.ctrlDown)
			{
				return;
			}
			this.ctrlDown=false;
		}
		else if(keyName.startsWith("Num_Lock"))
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
		else if(keyName.startsWith("CTRL_RIGHTALT"))
		{
			//released as a plain Ctrl key
			this.keyUp(":.:Ctrl");
			return;
		}
		int scanCode=0;
		try
		{
			scanCode=BrowserCommandHandler.keyboardLayouts.get(this.sessionRef.keyboardLanguage).getKeyCode(keyName);
		}
		catch(Exception e)
		{
			System.out.println("Error with: "+token);
			return;
		}
		if(this.numLockOn)
		{
			if(scanCode>69&&scanCode<74)
			{
				if(keyName.indexOf("Up")>=0||keyName.startsWith("Br")||keyName.startsWith("Ho"))				
				{
					extended=true;
				}
			}
			else if(scanCode>78&&scanCode<85)
			{
				if(keyName.indexOf("Down")>=0||keyName.startsWith("En")||keyName.startsWith("Del")||keyName.startsWith("In")||keyName.startsWith("<0"))
				{
					extended=true;
				}
			}
			else if(scanCode>90&&scanCode<94)
			{
				if(keyName.indexOf("Windows")>=0||keyName.startsWith("App"))				
				{
					extended=true;
				}
			}
			else
			{
				switch(scanCode)
				{
					case 28:
						if(keyName.startsWith("Num"))
						{
							extended=true;	
						}
						break;
					case 29:
						if(keyName.startsWith("Right"))
						{
							extended=true;	
						}
						break;
					case 53:
						if(keyName.startsWith("Num_/"))
						{
							extended=true;	
						}
						break;
					case 55:
						if(keyName.startsWith("Prnt"))
						{
							extended=true;	
						}
						break;
					case 56:
						if(keyName.startsWith("Ri"))
						{
							extended=true;	
						}
						break;
					case 75:
						if(keyName.startsWith("Le"))
						{
							extended=true;	
						}
						break;
					case 77:
						if(keyName.startsWith("Ri"))
						{
							extended=true;	
						}
						break;
					case 86:
						if(keyName.startsWith("He"))
						{
							extended=true;	
						}
						break;
				}
			}
		}
		else
		{
			if(scanCode>90&&scanCode<94)
			{
				if(keyName.indexOf("Windows")>=0||keyName.startsWith("App"))				
				{
					extended=true;
				}
			}
			else if(scanCode==55&&keyName.startsWith("Prnt"))
			{
				extended=true;	
			}
		}
		this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,scanCode,extended);
	}
	
	public final void keyDown(String token)
	{
		boolean extended=false;
		this.lastPosX=this.posX;
		this.lastPosY=this.posY;
		String keyName=token.substring(3);
		if(keyName.equals("Shift"))
		{
			if(this.shiftDown)
			{
				return;
			}
			this.shiftDown=true;
		}
		else if(keyName.equals("Alt"))
		{
			if(this.altDown)
			{
				return;
			}
			this.altDown=true;
		}
		else if(keyName.equals("Right_Alt"))
		{
			if(this.rightAltDown)
			{
				return;
			}
			this.rightAltDown=true;
			extended=true;
		}
		else if(keyName.equals("Ctrl"))
		{
			if(this.ctrlDown)
			{
				return;
			}
			this.ctrlDown=true;
		}
		else if(keyName.startsWith("Num_"))
		{
			if(!keyName.startsWith("Num_Lock"))
			{
				if(this.sessionRef.options.autoNumLock&&!this.ctrlDown&&!this.altDown)
				{
					if(!this.numLockOn)
					{
						try
						{
							int scanCode=BrowserCommandHandler.keyboardLayouts.get(this.sessionRef.keyboardLanguage).getKeyCode("Num_Lock");
							if(scanCode>0)
							{
								this.numLockOn=true;
								this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,scanCode,false);
								this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,scanCode,false);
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
		else if(keyName.startsWith("CTRL_RIGHTALT"))
		{
			//pressed as a plain Ctrl key
			this.keyDown("!.!Ctrl");
			return;
		}
		int scanCode=0;
		try
		{
			scanCode=BrowserCommandHandler.keyboardLayouts.get(this.sessionRef.keyboardLanguage).getKeyCode(keyName);
		}
		catch(Exception e)
		{
			System.out.println("Error with: "+token);
			return;
		}
		if(this.numLockOn)
		{
			if(scanCode>69&&scanCode<74)
			{
				if(keyName.indexOf("Up")>=0||keyName.startsWith("Br")||keyName.startsWith("Ho"))				
				{
					extended=true;
				}
			}
			else if(scanCode>78&&scanCode<85)
			{
				if(keyName.indexOf("Down")>=0||keyName.startsWith("En")||keyName.startsWith("Del")||keyName.startsWith("In")||keyName.startsWith("<0"))
				{
					extended=true;
				}
			}
			else if(scanCode>90&&scanCode<94)
			{
				if(keyName.indexOf("Windows")>=0||keyName.startsWith("App"))				
				{
					extended=true;
				}
			}
			else
			{
				switch(scanCode)
				{
					case 28:
						if(keyName.startsWith("Num"))
						{
							extended=true;	
						}
						break;
					case 29:
						if(keyName.startsWith("Right"))
						{
							extended=true;	
						}
						break;
					case 53:
						if(keyName.startsWith("Num_/"))
						{
							extended=true;	
						}
						break;
					case 55:
						if(keyName.startsWith("Prnt"))
						{
							extended=true;	
						}
						break;
					case 56:
						if(keyName.startsWith("Ri"))
						{
							extended=true;	
						}
						break;
					case 75:
						if(keyName.startsWith("Le"))
						{
							extended=true;	
						}
						break;
					case 77:
						if(keyName.startsWith("Ri"))
						{
							extended=true;	
						}
						break;
					case 86:
						if(keyName.startsWith("He"))
						{
							extended=true;	
						}
						break;
				}
			}
		}
		else
		{
			if(scanCode>90&&scanCode<94)
			{
				if(keyName.indexOf("Windows")>=0||keyName.startsWith("App"))				
				{
					extended=true;
				}
			}
			else if(scanCode==55&&keyName.startsWith("Prnt"))
			{
				extended=true;	
			}
		}
		this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,scanCode,extended);
	}

	public final void sendKeyEvent(int scanCode,int down)
	{
		if(down==1)
		{
			this.sendRawKey(nextMessageId(),FLAG_NONE,scanCode);
		}
		else
		{
			this.sendRawKey(nextMessageId(),FLAG_KEY_UP,scanCode);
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
	
	private void sendRawKeyFlagged(int messageId,int flags,int code,boolean forceExtendedKey)
	{
		if(forceExtendedKey)
		{
			this.connection.sendInput(messageId,MSG_KEYBOARD,flags|FLAG_EXTENDED,code&~KeyFlags.EXTENDED,0);
		}
		else
		{
			this.connection.sendInput(messageId,MSG_KEYBOARD,flags,code,0);
		}
		this.repeatCount=0;
	}
	
	private void sendRawKey(int messageId,int flags,int code)
	{
		if((code&KeyFlags.EXTENDED) != 0)
		{
			this.connection.sendInput(messageId,MSG_KEYBOARD,flags|FLAG_EXTENDED,code&~KeyFlags.EXTENDED,0);
		}
		else
		{
			this.connection.sendInput(messageId,MSG_KEYBOARD,flags,code,0);
		}
	}
	
	public final void resetInput()
	{
		this.busy=false;
		this.onReset();
	}

	protected void onReset()
	{
		//does nothing unless a subclass overrides it
	}
	
	public final void sendCharacter(int code)
	{
		if(this.connection != null) 
		{
			this.connection.sendCharacter(nextMessageId(),code);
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
	
	public final void sendMessage(String message)
	{
		this.session.messenger.send(message);
	}
	
	public final void sendMessageWithPayload(String message,String payload)
	{
		this.session.messenger.sendWithPayload(message,payload);
	}
	
	public final void printFile(String file)
	{
		if(this.session.printHandler != null)
		{
			this.session.printHandler.print(file);
		}
	}		

	public final void tick()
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
		int messageID=nextMessageId();
		if(this.connection != null) 
		{
			this.connection.sendInput(messageID,MSG_MOUSE_EVENT,MOUSE_FLAG_MOVE,this.posX+1,this.posY);
			this.connection.sendInput(messageID,MSG_MOUSE_EVENT,MOUSE_FLAG_MOVE,this.posX,this.posY);
		} 
		this.repeatCount=0;
	}
	
	public synchronized final boolean sendKeySequence(String[] keys)
	{
		String language=this.sessionRef.keyboardLanguage;
		boolean removeCaps=this.capsLockOn;
		boolean removeShift=this.shiftDown;
		boolean removeAlt=this.altDown;
		boolean removeAltGr=this.rightAltDown;
		boolean removeControl=this.ctrlDown;
		int capsCode=0;
		if(removeCaps)
		{
			try
			{
				capsCode=BrowserCommandHandler.keyboardLayouts.get(language).getKeyCode("Caps_Lock");
				this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,capsCode,false);
				this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,capsCode,false);
			}
			catch(Exception e)
			{
				removeCaps=false;
			}
		}
		int shiftCode=0;
		if(removeShift)
		{
			try
			{
				shiftCode=BrowserCommandHandler.keyboardLayouts.get(language).getKeyCode("Shift");
				this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,shiftCode,false);
				this.shiftDown=false;
			}
			catch(Exception e)
			{
				removeShift=false;
			}
		}
		int altCode=0;
		if(removeAlt)
		{
			try
			{
				altCode=BrowserCommandHandler.keyboardLayouts.get(language).getKeyCode("Alt");
				this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,altCode,false);
				this.altDown=false;
			}
			catch(Exception e)
			{
				removeAlt=false;
			}
		}
		int rightAltCode=0;
		if(removeAltGr)
		{
			try
			{
				rightAltCode=BrowserCommandHandler.keyboardLayouts.get(language).getKeyCode("Right_Alt");
				this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,rightAltCode,true);
			}
			catch(Exception e)
			{
				removeAltGr=false;
			}
		}
		int ctrlCode=0;
		if(removeControl)
		{
			try
			{
				ctrlCode=BrowserCommandHandler.keyboardLayouts.get(language).getKeyCode("Ctrl");	
				this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,ctrlCode,false);
				this.ctrlDown=false;
			}
			catch(Exception e)
			{
				removeControl=false;
			}
		}
		try
		{
			int i=0;
			while(i<keys.length)
			{
				if(keys[i].startsWith("k"))
				{
					this.keyDown("!.!"+keys[i].substring(1));
				}
				else if(keys[i].startsWith("s"))
				{
					this.tapKey(keys[i]);
				}
				i++;
			}
			int c=keys.length-1;
			while(c>=0)
			{
				if(keys[c].startsWith("k"))
				{
					this.keyUp(":.:"+keys[c].substring(1));
				}
				c--;
			}
			this.repeatCount=0;
		}
		catch(Exception e)
		{
		}
		if(removeControl)
		{
			this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,ctrlCode,false);
			this.ctrlDown=true;
		}
		if(removeAltGr)
		{
			this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,rightAltCode,true);
		}
		if(removeAlt)
		{
			this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,altCode,false);
			this.altDown=true;
		}
		if(removeShift)
		{
			this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,shiftCode,false);
			this.shiftDown=true;
		}
		if(removeCaps)
		{
			this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,capsCode,false);
			this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,capsCode,false);
		}
		return true;
	}
	
	private boolean tapKey(String code)
	{
		if(code.startsWith("s"))
		{
			code=code.substring(1);	
		}
		int scanCode=0;
		try
		{
			scanCode=Integer.parseInt(code);
		}
		catch(Exception e)
		{
			return false;
		}	
		if(scanCode==-1)
		{
			return false;
		}
		this.sendRawKeyFlagged(nextMessageId(),FLAG_NONE,scanCode,false);
		this.sendRawKeyFlagged(nextMessageId(),FLAG_KEY_UP,scanCode,false);
		return true;
	}

}
