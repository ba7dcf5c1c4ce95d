package com.selranex.socketjw;

import com.selranex.socketjw.base64.Base64;
import com.dramerio.vpn.Vnc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import solvotix.tsweb.juergenwagner.Rdesktop;

final class SessionTask implements Runnable {
  private ClientSession session;
  private String[] args;
  private String script;
  private String fileSeparator = System.getProperty("file.separator");
  SessionTask(ClientSession session, String[] args, String script) {
    this.session = session;
    this.args = args;
    this.script = script;
  }    
  private String getFileSeparator() { return fileSeparator; }
  public final void run() {
    int vncMode=0;
    String target;
    // a "vnc:" or "#" prefix on the target selects VNC, a "rdp:" prefix is dropped
    if ((target=args[args.length - 1]).toLowerCase().startsWith("vnc:")) {
      vncMode=1;
      target = target.substring(4);
    } else if (target.toLowerCase().startsWith("#")) {
      vncMode=1;
      target = target.substring(1);
    } else if (target.toLowerCase().startsWith("rdp:")) {
      target = target.substring(4);
    }
    args[args.length - 1] = target;
    int passwordIndex=-1;
    int credentialsUsed=0;
    String password="";
    String windowsPassword="";
    String webPassword="";
    String hash="";
    if(vncMode != 0)script=script+"W.setVnc();";
    String windowName="";
    String printServer="";
    PrintJob printJob = null;
    BrowserCommandHandler server = session.getCommandHandler();
    String version="";
    boolean deleteOnExit=false;
    String logname="";
    boolean noUserFolder=false;
    String separator=System.getProperty("file.separator");
    String keyFlags = "0000000000000000";
    String userDir = System.getProperty("user.dir").replace(separator+separator,separator);
    int maxXhr=20000;
    boolean noPrinting=false;
    boolean staleCache=true;
    int printServerArgs=0;
    try {
      String geometry = "";
      if(BrowserCommandHandler.printJobs != null) {
        for(int i=0;i<args.length;i++) {
          if( args[i].equals("-g"))
          {
            if(++i<args.length)
            {
              geometry = args[i];
              int pos;
              if((pos=geometry.indexOf(";"))>=0)geometry = geometry.substring(0,pos);
              String failScript = ""; boolean badGeometry = false;
              if( (pos=geometry.indexOf("x"))>=0 )
              {
                String width = geometry.substring(0,pos);
                String height = geometry.substring(pos+1);
                int widthL = 0,heightL = 0;
                try {
                  widthL = Integer.parseInt(width);
                  heightL = Integer.parseInt(height);
                } catch(Exception fg) { }
                if(widthL<50 || heightL<50) {  badGeometry=true; failScript = "W.resetWinname();document.location.reload(true);"; 
                  System.out.println("Exception dimensions, try to reload!");
                }
              } else {
                badGeometry=true; failScript = "alert(\"Exception by dimension\");W.ownClose(self);";
              }
              if(badGeometry)
              {
                this.session.sendScript(failScript,false);
                try { Thread.sleep(2500); } catch(Exception hh) { } 
                this.session.close();
                return;
              }
            }	
          }
          else if( args[i].equals("-n"))
          {
            if(++i<args.length)	              	
              windowName = args[i];
          }
          else if( args[i].equals("-W"))
          {
            if(++i<args.length)
            {
              try{
                String value = args[i].substring(1);
                if(value.startsWith(":")) {
                  staleCache = false;
                  maxXhr=Integer.parseInt(value.substring(1));
                  if(maxXhr<10000)maxXhr = 10000;
                }
              }catch(Exception ed) {
                maxXhr=20000;
              }
            }	
          }
          else if( args[i].equals("-p") )
          {
            if(++i<args.length) { passwordIndex=i;
              password = args[i];}
          }
          else if( args[i].equals("-Y"))
          {
            printServerArgs++;
            ++i;
            if(printServerArgs>1)System.out.println("-Y parameter to oft");	
            else if(i<args.length) {
              String html = "http://localhost:";
              String secure_html = "https://localhost:";
              String html1 = "http://127.";
              String secure_html1 = "https://127.";
              // a local printing server address is mapped to the real port, cached per port
              if((args[i].startsWith(html) || args[i].startsWith(secure_html))|| (args[i].startsWith(html1) || args[i].startsWith(secure_html1)))
              {
                if(args[i].startsWith("https:"))args[i] = "http:"+args[i].substring(6);
                int pos = args[i].indexOf("//");
                if( (pos=args[i].indexOf(":",pos+2))>=0 )
                {
                  String port=args[i].substring(pos+1);
                  if((pos=port.indexOf("/"))>=0)port = port.substring(0,pos);
                  int portNumber=-1;
                  try {
                    portNumber=Integer.parseInt(port);
                  }catch (Exception e) {}
                  if(portNumber>0)
                  {
                    String mappedAddress = NSIOServer.portMap.get(portNumber+"");
                    if(mappedAddress!=null)
                    {
                      String previous = args[i];
                      args[i] = mappedAddress;
                      if(!args[i].equals(previous))
                        System.out.println("Printing server address changed "+
                          previous+" and real "+args[i]);
                    }
                    else
                    {
                      if(NSIOServer.isPortInUse(portNumber))
                      {
                        String serverVersion = NSIOServer.version;
                        ByteArrayOutputStream reply = ChannelUtil.fetch(args[i]+"/w0jw/");
                        if(reply != null)
                        {
                          String replyText = reply.toString();
                          if(replyText.equals(serverVersion) && serverVersion.length()>0)
                          {
                            String previous = args[i];
                            args[i] = args[i].replace(":"+portNumber,":"+NSIOServer.httpPort);
                            System.out.println("Printing server matches "+previous+" and real "+args[i]);
                          } else System.out.println("Printing server unchanged "+args[i]);
                        } else
                        {
                          String previous = args[i];
                          args[i] = args[i].replace(":"+portNumber,":"+NSIOServer.httpPort);
                          System.out.println("Potential webserver is not of html5 type\r\nFix port "+previous+" and real "+args[i]);
                        }
                      }
                      else
                      {
                        String previous = args[i];
                        args[i] = args[i].replace(":"+portNumber,":"+NSIOServer.httpPort);
                        System.out.println("Printing server fixed port "+previous+" and real "+args[i]);
                      }
                      NSIOServer.portMap.put(portNumber+"",args[i]);
                    }
                  }
                }
              }
              printServer = args[i];
            }
          }
          else if( args[i].equals("-H") )
          {
            if(++i<args.length) {
              hash = args[i];
              session.setLabel(hash);
            }
          }
          else if( args[i].equals("-M"))
          {
            if(++i<args.length) {
              version=args[i];
              System.out.println("Version recognized: "+version);
            }
          }
          else if( args[i].equals("-X"))
          {
            if(++i<args.length) {
              noPrinting = "no".equalsIgnoreCase(args[i]);
            }
          }
          else if( args[i].equals("-D"))
          {
            if(++i<args.length) {
              deleteOnExit = "yes".equalsIgnoreCase(args[i]);
            }
          }
          else if( args[i].equals("-J"))
          {
            if(++i<args.length) {
              if(args[i].length()==16)
                keyFlags = args[i];
            }
          }
          else if( args[i].equals("-@"))
          {
            ++i;
            System.out.println("Copyrights by John Doe, author@mail.example");
          }
          else if( args[i].equals("-O"))
          {
            if(++i<args.length) {
              if("no".equalsIgnoreCase(args[i])) { noUserFolder=true; }
            }
          }
          else if( args[i].equals("-u"))
          {
            if(++i<args.length) {
              logname=args[i];
              String rawname = logname;
              int idx;
              while (logname.indexOf("%sep:") >= 0) {
                int pos=0;
                if((pos=logname.indexOf("%sep:")) >= 0) {	
                  String before = logname.substring(0, pos);
                  String after = logname.substring(pos+5);
                  logname = before+" "+after;
                }
              }	
              String[] separators = { "@","*","+","=","?",",",";",":","[","]","<",">","|" };
              if(logname.length()<=0) {
                this.session.sendScript("alert(\"Login problem\");W.ownClose(self);",false);
                System.out.println("Login problem 1!");
                try{ Thread.sleep(2500); } catch (Exception g) {}
                this.session.close();
                return;
              }
              if(logname.toLowerCase().startsWith("vnc:")) {
                vncMode=1;
                if(logname.length()==4) {
                  args[i] = "vnc";
                  logname = "vnc";
                }else {
                  logname = logname.substring(4);
                  args[i]=logname;
                  while (args[i].indexOf(" ") >= 0) {
                    if((idx=args[i].indexOf(" ")) >= 0) {	
                      String before = args[i].substring(0, idx);
                      String after = args[i].substring(idx+1);
                      args[i] = before+"%sep:"+after;
                    }
                  }
                }
              }
              boolean mustLookUp = logname.startsWith(separators[0]);
              // a user name with a leading separator is looked up in the web credentials file
              login:for(int sepIndex=0;sepIndex<separators.length;sepIndex++) {
                if((idx=logname.indexOf(separators[sepIndex]))>=0) {
                  try {
                    String first=null;
                    if(idx==0) {
                      logname = logname.substring(1);
                    }else {
                      first = logname.substring(0,1);
                      for(int u=0;u<separators.length;u++) {
                        if(separators[u].equals(first))
                        {
                          logname=logname.substring(1);
                          u=separators.length;
                        }
                      }
                    }
                    String fu = NSIOServer.getBasePath()+".."+separator+".."+separator+"UserDesktop"+separator+"files"+separator+"webcredentials.ini";
                    File credentialsFile = new File(fu);
                    int nameLength = logname.length();
                    if(credentialsFile.exists() && nameLength>0) {
                      long modified = credentialsFile.lastModified();
                      String credentialsText;
                      synchronized(server) {
                        credentialsText = NSIOServer.credentials;
                        if(modified != NSIOServer.credentialsModified)
                        {
                          credentialsText = ChannelUtil.readFile(fu);
                          NSIOServer.credentialsModified = modified;
                          NSIOServer.credentials = credentialsText;
                        }
                      }
                      int textLength = credentialsText.length();
                      if(textLength<=0) {
                        logname = rawname;
                        if(mustLookUp) {
                          this.session.sendScript("alert(\"Login file not present\");W.ownClose(self);",false);
                          try{ Thread.sleep(2500); } catch (Exception g) {}
                          this.session.close();
                          return;
                        }	
                      }else {
                        while (logname.indexOf("%sep:") >= 0) {
                          int at=0;
                          if((at=logname.indexOf("%sep:")) >= 0) {	
                            String before = logname.substring(0, at);
                            String after = logname.substring(at+5);
                            logname = before+" "+after;
                          }
                        }	
                        idx = credentialsText.indexOf("["+logname+"]");
                        if(idx<0) {
                          logname = rawname;
                          if(mustLookUp) {
                            this.session.sendScript("alert(\"Invalid credential\");W.ownClose(self);",false);
                            try{ Thread.sleep(2500); } catch (Exception g) {}
                            this.session.close();
                            return;
                          }
                        }else {
                          int webAt=0,userAt = 0, passAt = 0;
                          String webKey="WebPassword"; String userKey = "WinUser"; String passKey = "WinPassword";
                          if((idx=credentialsText.indexOf(webKey,idx+nameLength)) < 0)
                          {
                            logname = rawname;
                            if(mustLookUp) {
                              this.session.sendScript("alert(\"Login problem by web credentials\");W.ownClose(self);",false);
                              try{ Thread.sleep(2500); } catch (Exception g) {}
                              this.session.close();
                              return;
                            }
                          }else {
                            webAt = idx;
                            if((idx = credentialsText.indexOf(userKey, idx+webKey.length())) < 0)
                            {
                              logname = rawname;
                              if(mustLookUp) {
                                this.session.sendScript("alert(\"Login problem by user credentials\");W.ownClose(self);",false);
                                try{ Thread.sleep(2500); } catch (Exception g) {}
                                this.session.close();
                                return;
                              }
                            }else {
                              userAt = idx;
                              fu = credentialsText.substring(webAt+webKey.length(),userAt);
                              if((idx = credentialsText.indexOf(passKey, idx+userKey.length())) < 0)
                              {
                                logname = rawname;
                                if(mustLookUp) {
                                  this.session.sendScript("alert(\"Login problem by pass credentials\");W.ownClose(self);",false);
                                  try{ Thread.sleep(2500); } catch (Exception g) {}
                                  this.session.close();
                                  return;
                                }
                              }else {
                                passAt = idx;
                                String userLine = credentialsText.substring(userAt+userKey.length(),passAt);
                                String passLine = "";
                                if((idx = credentialsText.indexOf("\n", idx+passKey.length()))>=0)
                                  passLine = credentialsText.substring(passAt+passKey.length(),idx);
                                else
                                  passLine = credentialsText.substring(passAt+passKey.length());
                                int webEq=-1,passEq=-1,userEq=-1;
                                String webPass = fu;
                                String winUser = userLine;
                                String winPass = passLine;
                                if((webEq=webPass.indexOf("="))==-1 
                                    || (userEq=winUser.indexOf("="))==-1
                                    || (passEq=winPass.indexOf("="))==-1)
                                {
                                  logname = rawname;
                                  if(mustLookUp) {
                                    this.session.sendScript("alert(\"Login problem by all credentials\");W.ownClose(self);",false);
                                    try{ Thread.sleep(2500); } catch (Exception g) {}
                                    this.session.close();
                                    return;
                                  }	
                                }else {
                                  String crlf = "\r\n"; String lf = "\n"; String cr = "\r";
                                  webPass = webPass.substring(webEq+1);
                                  winUser = winUser.substring(userEq+1);
                                  winPass = winPass.substring(passEq+1);
                                  String space = " ";
                                  while (webPass.startsWith(space)) webPass = webPass.substring(1);
                                  while (winUser.startsWith(space)) winUser = winUser.substring(1);
                                  while (winPass.startsWith(space)) winPass = winPass.substring(1);
                                  while (webPass.endsWith(crlf)) webPass = webPass.substring(0, webPass.length()-2);
                                  while (winUser.endsWith(crlf)) winUser = winUser.substring(0, winUser.length()-2);
                                  while (winPass.endsWith(crlf)) winPass = winPass.substring(0, winPass.length()-2);
                                  while (webPass.endsWith(lf)) webPass = webPass.substring(0, webPass.length()-1);
                                  while (winUser.endsWith(lf)) winUser = winUser.substring(0, winUser.length()-1);
                                  while (winPass.endsWith(lf)) winPass = winPass.substring(0, winPass.length()-1);
                                  while (webPass.endsWith(cr)) webPass = webPass.substring(0, webPass.length()-1);
                                  while (winUser.endsWith(cr)) winUser = winUser.substring(0, winUser.length()-1);
                                  while (winPass.endsWith(cr)) winPass = winPass.substring(0, winPass.length()-1);
                                  while (webPass.endsWith(space)) webPass = webPass.substring(0, webPass.length()-1);
                                  while (winUser.endsWith(space)) winUser = winUser.substring(0, winUser.length()-1);
                                  while (winPass.endsWith(space)) winPass = winPass.substring(0, winPass.length()-1);
                                  logname = winUser;
                                  windowsPassword=winPass; 
                                  if(winUser.length()>0&&winPass.length()>0)
                                  {
                                    webPassword = webPass;
                                    script = script + "W.setUser('"+logname.replace("\\","\\\\").replace("'","\\'")+"');";
                                    while (logname.indexOf(" ") >= 0) {
                                      int at=0;
                                      if((at = logname.indexOf(" ")) >= 0) {	
                                        String before = logname.substring(0, at);
                                        String after = logname.substring(at+1);
                                        logname = before+"%sep:"+after;
                                      }
                                    } 
                                    args[i] = logname;
                                    credentialsUsed=1;
                                  }else {
                                    logname = rawname;
                                    if(mustLookUp) {
                                      this.session.sendScript("alert(\"Login problem - windows login or pass empty\");W.ownClose(self);",false);
                                      try{ Thread.sleep(2500); } catch (Exception g) {}
                                      this.session.close();
                                      return;
                                    }
                                  }
                                }
                              }	  
                            }	  
                          }
                        }
                      }
                    }else {
                      logname = rawname;
                      if(mustLookUp)
                      {
                        this.session.sendScript("alert(\"Login problem\");W.ownClose(self);",false);
                        try{ Thread.sleep(2500); } catch (Exception g) {}
                        this.session.close();
                        return;
                      }
                    }
                  }catch (Exception e) {
                    this.session.sendScript("alert(\"Exception by credentials\");W.ownClose(self);",false);
                    System.out.println("Exception by credentials! "+e.getMessage());
                    try{ Thread.sleep(2500); } catch (Exception g) {}
                    this.session.close();
                    return;
                  }
                  break login;
                }
              }
              while (logname.indexOf("%sep:") >= 0) {
                int at=0;
                if((at=logname.indexOf("%sep:")) >= 0) {	
                  String before = logname.substring(0, at);
                  String after = logname.substring(at+5);
                  logname = before+"_"+after;
                }
              }	

              while (logname.indexOf(" ") >= 0) {
                int at=0;
                if((at=logname.indexOf(" ")) >= 0) {	
                  String before = logname.substring(0, at);
                  String after = logname.substring(at+1);
                  logname = before+"_"+after;
                }
              }
            } 
          }
        }
        int colon = args[args.length-1].indexOf(":",0);
        String host = colon == -1 ?(args[args.length-1]):(args[args.length-1].substring(0, colon));
        if( ( host.equals("localhost") || host.startsWith("127.0.0.1") ) && vncMode==0) {
          args[args.length-1] = NSIOServer.rdpHost+":"+NSIOServer.rdpPort;
        }
        if(staleCache)
        {
          this.session.sendScript("W.resetWinname();alert(\"Attention! Cache problem! Refresh your browser!\");document.location.reload(true);",false);
          try{ Thread.sleep(2500); } catch (Exception g) {}
          this.session.close();
          return;
        }
        // the windows password from the credentials file replaces the passed one
        if( ( credentialsUsed != 0 ) )
        {
          if(passwordIndex>=0) {
            args[passwordIndex] = windowsPassword;
          }
          else
          {
            String[] withPassword = new String[args.length+2];
            withPassword[0] = "-p";
            withPassword[1] = windowsPassword;
            for(int i=0;i<args.length;i++) withPassword[i+2] = args[i];
            args = withPassword;
          }
          if(webPassword.length() > 0 && 
              !webPassword.equals(password)) {
            this.session.sendScript("alert(\"Invalid password!\");W.ownClose(self);",false);
            try{ Thread.sleep(2500); } catch (Exception g) {}
            this.session.close();
            return;
          }
        }
        if(noUserFolder)logname = "";
        if(vncMode != 0)
        {
          logname = "";
          windowName = "shared_folders";
          deleteOnExit = false;
        }
        if(windowName.length()==0)windowName=".12345678901234";
        if(windowName.startsWith("."))windowName=windowName.substring(1);
        // the folder names downloads/<logname>_<windowName> and prints/<windowName> stay inside their folders
        logname = logname.replace('/','_').replace('\\','_');
        windowName = windowName.replace('/','_').replace('\\','_');
        if(windowName.matches("\\.*"))windowName="_"+windowName;
        if (printServer.length()==0)printServer="http://"+NSIOServer.httpHost+":"+NSIOServer.httpPort;
        if(version.length()==0 || !version.equals("v3.85")) {
          System.out.println("Version does not match! Exit! ");
          this.session.sendScript("W.resetWinname();if(confirm(\"Version does not match! Please delete cookies or fix your server installation! \\r\\nBrowser: "+version.replace("\\","\\\\").replace("\"","\\\"")+" >< Server: v3.85"+"\\r\\n\\r\\nReload it?\")) { document.location.reload(true); } else { W.ownClose(false); }",false);
          try{ Thread.sleep(5000); } catch (Exception g) {}
          this.session.close();
          return;
        }
        String preload = "";
        if(!keyFlags.equals("1111111111111111"))
        {
          // compose a 4x4 grid from the two key images, one tile per flag character
          BufferedImage grid = new BufferedImage(NSIOServer.keyImages[0].getWidth(null),NSIOServer.keyImages[0].getHeight(null),BufferedImage.TYPE_INT_ARGB); 
          Graphics2D g2 = grid.createGraphics();
          int tile = -1, tileWidth=0, tileHeight=0,keyTileWidth=0,keyTileHeight=0;
          tileWidth = grid.getWidth(null)/4;
          tileHeight = grid.getHeight(null)/4;
          keyTileWidth = NSIOServer.keyImages[1].getWidth(null)/4;
          keyTileHeight = NSIOServer.keyImages[1].getHeight(null)/4;
          for(int row=0;row<4;row++)
          {
            for(int col=0;col<4;col++)
            {
              tile++;
              if(keyFlags.charAt(tile)=='1')
              {
                g2.drawImage(NSIOServer.keyImages[0].getSubimage(col*tileWidth,row*tileHeight,tileWidth,tileHeight), col*tileWidth,row*tileHeight,tileWidth,tileHeight,null);
              } else g2.drawImage(NSIOServer.keyImages[1].getSubimage(col*keyTileWidth,row*keyTileHeight,keyTileWidth,keyTileHeight), col*tileWidth,row*tileHeight,tileWidth,tileHeight,null);
            }
          }
          g2.dispose();
          ByteArrayOutputStream png = new ByteArrayOutputStream();
          ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
          ImageOutputStream ios = ImageIO.createImageOutputStream(png);
          writer.setOutput(ios);
          IIOImage image = new IIOImage(grid, null, null);
          writer.write(null,image,null);
          ios.flush();
          png.flush(); 
          String base64String = Base64.encode(png.toByteArray());
          ios.close();
          writer.dispose();
          preload = "W.setPreloadMenu('html5/imgs/key/nicemouse','"+
            base64String+"','"+grid.getWidth()+"','"+grid.getHeight()+"');";
        } else { preload = preload + BrowserCommandHandler.preloadMenuScript; }
        if( hash.length() <= 0)
        {
          System.out.println("Hash was not recognized! Exit!");
          this.session.sendScript("alert(\"Hash was not recognized! Exit!\");W.ownClose(self);",false);
          try{ Thread.sleep(5000); } catch (Exception g) {}
          this.session.close();
          return;
        }
        ClientSession existing;
        if ((existing=server.allSessions.get(hash))!=null)
        {
          if((existing instanceof WebSocketPeer) && (session instanceof PollingSession) ||
              (existing instanceof PollingSession) && (session instanceof WebSocketPeer)) {
            System.out.println("Target connection types are not identical! The target will be disconnected!");
            if(session.getContext()!=null && session.getContext().getChannel().isOpen()) {
              session.sendScript("W.internAlert(\"Target connection types are not identical! The target will be disconnected!\");window.name=\"\";window.close();document.location.reload(true);",false);
              try{ Thread.sleep(5000); } catch (Exception g) {}
              session.close();
            }
            else if(existing.getContext()!=null && existing.getContext().getChannel().isConnected()) {
              try { 	
                existing.getContext().getChannel().close();	
              } catch(java.lang.Exception rr) {	  
              }
            }
            existing.sendScript("W.internAlert(\"Target connection types are not identical! The target will be disconnected!\");",false);
            try{ Thread.sleep(5000); } catch (Exception g) {}
            return;
          }
          System.out.println("Try to restore connection for: "+existing);
          this.session.sendScript(preload,false);
          synchronized(existing)
          {
            ClientOutput output = null;
            if( session instanceof WebSocketPeer )
            {
              WebSocketPeer peer = (WebSocketPeer)session;
              if(!peer.started) {
                peer.stop();
                peer.started=true;
                server.webSocketPeers.remove(peer.getChannelKey());
              }
              if( session.isRegistered() ) {
                server.sessionListener.handleDisconnect( session );
              }
            } else if( session instanceof PollingSession ) {
              PollingSession poll = (PollingSession)session;
              String newKey = poll.getChannelKey();
              if(!poll.released)
              {
                poll.stop();
                poll.released = true;
                server.pollingSessions.remove(newKey);
                String oldKey = existing.getChannelKey();
                existing.setChannelKey(newKey);
                server.pollingSessions.put(newKey, (PollingSession)existing);
                server.pollingSessions.remove(oldKey);
              }
              if( session.isRegistered() ) {
                server.sessionListener.handleDisconnect( session );
              }
            }
            if( (output = existing.getOutput()) != null ) {
              existing.setContext( session.getContext() );
              session.getContext().setAttachment(existing);
              if( existing instanceof PollingSession ) {
                PollingSession current = (PollingSession)session;
                PollingSession restored = (PollingSession)existing;
                restored.takeOver();
                current.takeOver();
                try {
                  if(current.primaryContext!=null && current.primaryContext.getChannel().isOpen())
                    current.primaryContext.setAttachment(existing);
                  if(current.backupContext!=null && current.backupContext.getChannel().isOpen())
                    current.backupContext.setAttachment(existing);
                  if(current.activeContext!=null && current.activeContext.getChannel().isOpen())
                    current.activeContext.setAttachment(existing);
                  int missing=0;
                  if(restored.primaryContext==null || !restored.primaryContext.getChannel().isOpen())
                  {
                    missing=3;
                    restored.primaryContext=current.primaryContext;
                  }
                  if(restored.backupContext==null || !restored.backupContext.getChannel().isOpen())
                    restored.backupContext=current.backupContext;
                  if(restored.activeContext==null || !restored.activeContext.getChannel().isOpen())
                  {missing--;restored.activeContext=current.activeContext;}
                  if(missing==-1)
                    restored.primaryContext=restored.activeContext;
                } catch (java.lang.Exception mn) { }
                ((PollingSession)session).completeTakeOver();
              } else if (existing instanceof WebSocketPeer) {
                ((WebSocketPeer)session).takeOver();
              }
              existing.setPaused(false);
              existing.flush();
              String script = this.script + "W.finalLoad();";
              if (output instanceof Rdesktop) {
                if (((Rdesktop)output).loadScript
                    .length() > 0) {
                  script = ((Rdesktop)output).loadScript;
                }
                ((Rdesktop)output).connection.browser.runScript(script);
              } else if (output instanceof Vnc) {
                if (((Vnc)output).loadScript
                    .length() > 0) {
                  script = ((Vnc)output).loadScript;
                }
                ((Vnc)output).browser.runScript(script);
              }
              existing.flush();
            }else {
              System.out.println("RDP Client was not existing! Exit!");
              this.session.sendScript("alert(\"RDP Client was not existing! Exit!\");W.ownClose(self);",false);
              try{ Thread.sleep(5000); } catch (Exception g) {}
              existing.close();
            }
          }
          return;
        }
        if(session instanceof PollingSession)session.setMaxXhr(maxXhr);
        preload = preload + script + "W.finalLoad();";
        this.session.sendScript(preload,false);
        server.allSessions.put(hash,this.session);
        if(vncMode!=0)noPrinting=true; //disable printing by vnc!
        if(!noPrinting) {
          synchronized(BrowserCommandHandler.printJobs) {
          if(BrowserCommandHandler.printJobs.get(printServer+"/prints/"+windowName+"/")==null) {
            try{printJob = new PrintJob(printServer, this.session,windowName,deleteOnExit,logname);
              BrowserCommandHandler.printJobs.put(printServer+"/prints/"+windowName+"/",printJob);
              new Thread(printJob).start();}catch(Throwable error){ System.out.println("Print job failed: "+error); }
            BrowserCommandHandler.printJobKeys.put(this.session,printServer+"/prints/"+windowName+"/");
          } else {
            printJob = BrowserCommandHandler.printJobs.get(printServer+"/prints/"+windowName+"/");
            printJob.addSession(this.session,deleteOnExit);
            BrowserCommandHandler.printJobKeys.put(this.session,printServer+"/prints/"+windowName+"/");
          }
          }
        } else System.out.println("Printing was disabled!");
        PrintJob.ensureDirectory(userDir+separator+"downloads");
        PrintJob.ensureDirectory(userDir+separator+"downloads"+separator+"shared");
        if(vncMode!=0)PrintJob.ensureDirectory(userDir+separator+"downloads"+separator+"_shared_folders");
        PrintJob.folders.put(hash,logname+"_"+windowName);
      }
      if(vncMode == 0) {
        Rdesktop desktop = new Rdesktop(this.session);
        desktop.loadScript = script + "W.finalLoad();";
        this.session.setActive(true);
        this.session.setOutput(desktop);
      } else {
        Vnc vnc = new Vnc(this.session, password);
        vnc.loadScript = script + "W.finalLoad();";
        this.session.setActive(true);
        this.session.setOutput(vnc);
      }
      if( vncMode == 0 )
        ((Rdesktop)this.session.getOutput()).setDownloadPath(userDir+getFileSeparator()+"downloads"+getFileSeparator()+logname+"_"+windowName);
      if( vncMode == 0 )
        ((Rdesktop)this.session.getOutput()).setSharedPath(userDir+getFileSeparator()+"downloads"+getFileSeparator()+"shared");
      if(deleteOnExit) {
        String toDelete = ChannelUtil.readFile(NSIOServer.getBasePath()+"todel.txt");
        if( toDelete.indexOf(logname+"_"+windowName+";") == -1 )
          ChannelUtil.writeFile(NSIOServer.getBasePath() + "todel.txt", logname+"_"+windowName+";"+toDelete, true);
      }
      int failed=0;
      String suffix = "W.disconn();";
      try {
        while( this.session.shouldReconnect() ) {
          this.session.setReconnect(false);
          if( this.session.getOutput() instanceof
              Rdesktop ) {
            ((Rdesktop)this.session.getOutput()).connect( this.args );
          } else ((Vnc)this.session.getOutput()).connect( this.args );
        }
      } catch(java.lang.Exception connectError) {
        suffix+="W.conAlert();";
        System.out.println("ERROR catched!: "+connectError.getMessage());
        if(connectError instanceof ArithmeticException)
        {
          server.allSessions.remove(session.getLabel());
          suffix="W.resetWinname();document.location.reload(true);";
        }
        connectError.printStackTrace(System.out);
        failed=1;
      }
      if(this.session != null)
      {
        this.session.sendScript( suffix,false );
        if( failed == 1 )
          this.session.getOutput().cancel();
      }
      this.session.setActive(false);
      if (printJob != null) printJob.removeSession(this.session);
      BrowserCommandHandler.printJobKeys.remove(this.session);
      PrintJob.folders.remove(hash);
      Thread.sleep(4000);
    } catch( java.lang.Exception ex ) { ex.printStackTrace(System.out); }
    if(this.session.isConnected())
    {
      this.session.close();
      if(this.session instanceof WebSocketPeer)
      {
        WebSocketPeer peer = (WebSocketPeer)this.session;
        if(!peer.started) {
          server.allSessions.remove(session.getLabel());
          peer.started=true;
          server.webSocketPeers.remove(peer.getChannelKey());
        }
        server.sessionListener.handleDisconnect( this.session );
      } else if(this.session instanceof PollingSession) {
        PollingSession poll = (PollingSession)this.session;
        if(!poll.released) {
          server.allSessions.remove(session.getLabel());
          poll.released = true;
          server.pollingSessions.remove(this.session.getChannelKey());
        }
        server.sessionListener.handleDisconnect( this.session );
      }
    }
    this.session.setDesktopInput(null);
    this.session.dispose();
    this.session = null;
    this.args = null;
    if(deleteOnExit) {
      try { PrintJob.deleteRecursive( new File(System.getProperty("user.dir")
          +getFileSeparator()+"downloads"+getFileSeparator()+logname+"_"+windowName), true);
      } catch (Exception efg) { };
    }
    Runtime runtime = Runtime.getRuntime();
    runtime.runFinalization();
    runtime.gc();
  }
}
