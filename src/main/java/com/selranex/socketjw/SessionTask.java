package com.selranex.socketjw;

import com.selranex.socketjw.base64.Base64;
import com.dramerio.vpn.Vpn;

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
  SessionTask(ClientSession Session, String[] Parms, String Script) {
    session = Session;
    args = Parms;
    script = Script;
  }    
  private String getFileSeparator() { return fileSeparator; }
  public final void run() {
    int VncMode=0;
    String h;
    // a "vnc:" or "#" prefix on the target selects VNC, a "rdp:" prefix is dropped
    if ((h=args[args.length - 1]).toLowerCase().startsWith("vnc:")) {
      VncMode=1;
      h = h.substring(4);
    } else if (h.toLowerCase().startsWith("#")) {
      VncMode=1;
      h = h.substring(1);
    } else if (h.toLowerCase().startsWith("rdp:")) {
      h = h.substring(4);
    }
    args[args.length - 1] = h;
    int pwok=-1;
    int wp_used=0;
    String logcheck="";
    String winpass_used="";
    String webpass_used="";
    String echtstart="";
    if(VncMode != 0)script=script+"W.setVnc();";
    String wn="";
    String oft="";
    PrintJob printJob = null;
    BrowserCommandHandler ci = session.getCommandHandler();
    String mver="";
    boolean del=false;
    String logname="";
    boolean onlyuser=false;
    String rs=System.getProperty("file.separator");
    String grabbed_burl = "0000000000000000";
    String cd = System.getProperty("user.dir").replace(rs+rs,rs);
    int timeout=20000;
    boolean nopr=false;
    boolean restoring=true;
    int tries=0;
    try {
      String dw = "";
      if(BrowserCommandHandler.printJobs != null) {
        for(int i=0;i<args.length;i++) {
          if( args[i].equals("-g"))
          {
            if(++i<args.length)
            {
              dw = args[i];
              int pos;
              if((pos=dw.indexOf(";"))>=0)dw = dw.substring(0,pos);
              String brk = ""; boolean eee = false;
              if( (pos=dw.indexOf("x"))>=0 )
              {
                String width = dw.substring(0,pos);
                String height = dw.substring(pos+1);
                int widthL = 0,heightL = 0;
                try {
                  widthL = Integer.parseInt(width);
                  heightL = Integer.parseInt(height);
                } catch(Exception fg) { }
                if(widthL<50 || heightL<50) {  eee=true; brk = "W.resetWinname();document.location.reload(true);"; 
                  System.out.println("Exception dimensions, try to reload!");
                }
              } else {
                eee=true; brk = "alert(\"Exception by dimension\");W.ownClose(self);";
              }
              if(eee)
              {
                this.session.sendScript(brk,false);
                try { Thread.sleep(2500); } catch(Exception hh) { } 
                this.session.close();
                return;
              }
            }	
          }
          else if( args[i].equals("-n"))
          {
            if(++i<args.length)	              	
              wn = args[i];
          }
          else if( args[i].equals("-W"))
          {
            if(++i<args.length)
            {
              try{
                String toi = args[i].substring(1);
                if(toi.startsWith(":")) {
                  restoring = false;
                  timeout=Integer.parseInt(toi.substring(1));
                  if(timeout<10000)timeout = 10000;
                }
              }catch(Exception ed) {
                timeout=20000;
              }
            }	
          }
          else if( args[i].equals("-p") )
          {
            if(++i<args.length) { pwok=i;
              logcheck = args[i];}
          }
          else if( args[i].equals("-Y"))
          {
            tries++;
            ++i;
            if(tries>1)System.out.println("-Y parameter to oft");	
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
                  int pnum=-1;
                  try {
                    pnum=Integer.parseInt(port);
                  }catch (Exception e) {}
                  if(pnum>0)
                  {
                    String apache_key = NSIOServer.portMap.get(pnum+"");
                    if(apache_key!=null)
                    {
                      String z = args[i];
                      args[i] = apache_key;
                      if(!args[i].equals(z))
                        System.out.println("Printing server address changed "+
                          z+" and real "+args[i]);
                    }
                    else
                    {
                      if(NSIOServer.isPortInUse(pnum))
                      {
                        String xorder = NSIOServer.version;
                        ByteArrayOutputStream remstr = ChannelUtil.fetch(args[i]+"/w0jw/");
                        if(remstr != null)
                        {
                          String pW = remstr.toString();
                          if(pW.equals(xorder) && xorder.length()>0)
                          {
                            String z = args[i];
                            args[i] = args[i].replace(":"+pnum,":"+NSIOServer.httpPort);
                            System.out.println("Printing server matches "+z+" and real "+args[i]);
                          } else System.out.println("Printing server unchanged "+args[i]);
                        } else
                        {
                          String z = args[i];
                          args[i] = args[i].replace(":"+pnum,":"+NSIOServer.httpPort);
                          System.out.println("Potential webserver is not of html5 type\r\nFix port "+z+" and real "+args[i]);
                        }
                      }
                      else
                      {
                        String z = args[i];
                        args[i] = args[i].replace(":"+pnum,":"+NSIOServer.httpPort);
                        System.out.println("Printing server fixed port "+z+" and real "+args[i]);
                      }
                      NSIOServer.portMap.put(pnum+"",args[i]);
                    }
                  }
                }
              }
              oft = args[i];
            }
          }
          else if( args[i].equals("-H") )
          {
            if(++i<args.length) {
              echtstart = args[i];
              session.setLabel(echtstart);
            }
          }
          else if( args[i].equals("-M"))
          {
            if(++i<args.length) {
              mver=args[i];
              System.out.println("Version recognized: "+mver);
            }
          }
          else if( args[i].equals("-X"))
          {
            if(++i<args.length) {
              nopr = "no".equalsIgnoreCase(args[i]);
            }
          }
          else if( args[i].equals("-D"))
          {
            if(++i<args.length) {
              del = "yes".equalsIgnoreCase(args[i]);
            }
          }
          else if( args[i].equals("-J"))
          {
            if(++i<args.length) {
              if(args[i].length()==16)
                grabbed_burl = args[i];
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
              if("no".equalsIgnoreCase(args[i])) { onlyuser=true; }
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
                  String u1 = logname.substring(0, pos);
                  String u2 = logname.substring(pos+5);
                  logname = u1+" "+u2;
                }
              }	
              String[] replk = { "@","*","+","=","?",",",";",":","[","]","<",">","|" };
              if(logname.length()<=0) {
                this.session.sendScript("alert(\"Login problem\");W.ownClose(self);",false);
                System.out.println("Login problem 1!");
                try{ Thread.sleep(2500); } catch (Exception g) {}
                this.session.close();
                return;
              }
              if(logname.toLowerCase().startsWith("vnc:")) {
                VncMode=1;
                if(logname.length()==4) {
                  args[i] = "vnc";
                  logname = "vnc";
                }else {
                  logname = logname.substring(4);
                  args[i]=logname;
                  while (args[i].indexOf(" ") >= 0) {
                    if((idx=args[i].indexOf(" ")) >= 0) {	
                      String u1 = args[i].substring(0, idx);
                      String u2 = args[i].substring(idx+1);
                      args[i] = u1+"%sep:"+u2;
                    }
                  }
                }
              }
              boolean fschk = logname.startsWith(replk[0]);
              // a user name with a leading separator is looked up in the web credentials file
              login:for(int uis=0;uis<replk.length;uis++) {
                if((idx=logname.indexOf(replk[uis]))>=0) {
                  try {
                    String seppi=null;
                    if(idx==0) {
                      logname = logname.substring(1);
                    }else {
                      seppi = logname.substring(0,1);
                      for(int u=0;u<replk.length;u++) {
                        if(replk[u].equals(seppi))
                        {
                          logname=logname.substring(1);
                          u=replk.length;
                        }
                      }
                    }
                    String fsep=System.getProperty("file.separator");
                    String fu = NSIOServer.getBasePath()+".."+fsep+".."+fsep+"UserDesktop"+fsep+"files"+fsep+"webcredentials.ini";
                    File cf = new File(fu);
                    int lig = logname.length();
                    if(cf.exists() && lig>0) {
                      long lm = cf.lastModified();
                      String hyt;
                      synchronized(ci) {
                        hyt = NSIOServer.credentials;
                        if(lm != NSIOServer.credentialsModified)
                        {
                          hyt = ChannelUtil.readFile(fu);
                          NSIOServer.credentialsModified = lm;
                          NSIOServer.credentials = hyt;
                        }
                      }
                      int lid = hyt.length();
                      if(lid<=0) {
                        logname = rawname;
                        if(fschk) {
                          this.session.sendScript("alert(\"Login file not present\");W.ownClose(self);",false);
                          try{ Thread.sleep(2500); } catch (Exception g) {}
                          this.session.close();
                          return;
                        }	
                      }else {
                        while (logname.indexOf("%sep:") >= 0) {
                          int tre=0;
                          if((tre=logname.indexOf("%sep:")) >= 0) {	
                            String u1 = logname.substring(0, tre);
                            String u2 = logname.substring(tre+5);
                            logname = u1+" "+u2;
                          }
                        }	
                        idx = hyt.indexOf("["+logname+"]");
                        if(idx<0) {
                          logname = rawname;
                          if(fschk) {
                            this.session.sendScript("alert(\"Invalid credential\");W.ownClose(self);",false);
                            try{ Thread.sleep(2500); } catch (Exception g) {}
                            this.session.close();
                            return;
                          }
                        }else {
                          int splitt0=0,splitt1 = 0, splitt2 = 0;
                          String my_pw_str="WebPassword"; String my_tn_str = "WinUser"; String my_pt_str = "WinPassword";
                          if((idx=hyt.indexOf(my_pw_str,idx+lig)) < 0)
                          {
                            logname = rawname;
                            if(fschk) {
                              this.session.sendScript("alert(\"Login problem by web credentials\");W.ownClose(self);",false);
                              try{ Thread.sleep(2500); } catch (Exception g) {}
                              this.session.close();
                              return;
                            }
                          }else {
                            splitt0 = idx;
                            if((idx = hyt.indexOf(my_tn_str, idx+my_pw_str.length())) < 0)
                            {
                              logname = rawname;
                              if(fschk) {
                                this.session.sendScript("alert(\"Login problem by user credentials\");W.ownClose(self);",false);
                                try{ Thread.sleep(2500); } catch (Exception g) {}
                                this.session.close();
                                return;
                              }
                            }else {
                              splitt1 = idx;
                              fu = hyt.substring(splitt0+my_pw_str.length(),splitt1);
                              if((idx = hyt.indexOf(my_pt_str, idx+my_tn_str.length())) < 0)
                              {
                                logname = rawname;
                                if(fschk) {
                                  this.session.sendScript("alert(\"Login problem by pass credentials\");W.ownClose(self);",false);
                                  try{ Thread.sleep(2500); } catch (Exception g) {}
                                  this.session.close();
                                  return;
                                }
                              }else {
                                splitt2 = idx;
                                String u1u = hyt.substring(splitt1+my_tn_str.length(),splitt2);
                                String lpw = "";
                                if((idx = hyt.indexOf("\n", idx+my_pt_str.length()))>=0)
                                  lpw = hyt.substring(splitt2+my_pt_str.length(),idx);
                                else
                                  lpw = hyt.substring(splitt2+my_pt_str.length());
                                int tnw=-1,psw=-1,un=-1;
                                String tn = fu;
                                String un_s = u1u;
                                String pt = lpw;
                                if((tnw=tn.indexOf("="))==-1 
                                    || (un=un_s.indexOf("="))==-1
                                    || (psw=pt.indexOf("="))==-1)
                                {
                                  logname = rawname;
                                  if(fschk) {
                                    this.session.sendScript("alert(\"Login problem by all credentials\");W.ownClose(self);",false);
                                    try{ Thread.sleep(2500); } catch (Exception g) {}
                                    this.session.close();
                                    return;
                                  }	
                                }else {
                                  String a_o = "\r\n"; String b_o = "\n"; String c_o = "\r";
                                  tn = tn.substring(tnw+1);
                                  un_s = un_s.substring(un+1);
                                  pt = pt.substring(psw+1);
                                  String sp = " ";
                                  while (tn.startsWith(sp)) tn = tn.substring(1);
                                  while (un_s.startsWith(sp)) un_s = un_s.substring(1);
                                  while (pt.startsWith(sp)) pt = pt.substring(1);
                                  while (tn.endsWith(a_o)) tn = tn.substring(0, tn.length()-2);
                                  while (un_s.endsWith(a_o)) un_s = un_s.substring(0, un_s.length()-2);
                                  while (pt.endsWith(a_o)) pt = pt.substring(0, pt.length()-2);
                                  while (tn.endsWith(b_o)) tn = tn.substring(0, tn.length()-1);
                                  while (un_s.endsWith(b_o)) un_s = un_s.substring(0, un_s.length()-1);
                                  while (pt.endsWith(b_o)) pt = pt.substring(0, pt.length()-1);
                                  while (tn.endsWith(c_o)) tn = tn.substring(0, tn.length()-1);
                                  while (un_s.endsWith(c_o)) un_s = un_s.substring(0, un_s.length()-1);
                                  while (pt.endsWith(c_o)) pt = pt.substring(0, pt.length()-1);
                                  while (tn.endsWith(sp)) tn = tn.substring(0, tn.length()-1);
                                  while (un_s.endsWith(sp)) un_s = un_s.substring(0, un_s.length()-1);
                                  while (pt.endsWith(sp)) pt = pt.substring(0, pt.length()-1);
                                  logname = un_s;
                                  winpass_used=pt; 
                                  if(un_s.length()>0&&pt.length()>0)
                                  {
                                    webpass_used = tn;
                                    script = script + "W.setUser('"+logname.replace("\\","\\\\").replace("'","\\'")+"');";
                                    while (logname.indexOf(" ") >= 0) {
                                      int tries2=0;
                                      if((tries2 = logname.indexOf(" ")) >= 0) {	
                                        String u1 = logname.substring(0, tries2);
                                        String u2 = logname.substring(tries2+1);
                                        logname = u1+"%sep:"+u2;
                                      }
                                    } 
                                    args[i] = logname;
                                    wp_used=1;
                                  }else {
                                    logname = rawname;
                                    if(fschk) {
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
                      if(fschk)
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
                int tries2=0;
                if((tries2=logname.indexOf("%sep:")) >= 0) {	
                  String u1 = logname.substring(0, tries2);
                  String u2 = logname.substring(tries2+5);
                  logname = u1+"_"+u2;
                }
              }	

              while (logname.indexOf(" ") >= 0) {
                int tries2=0;
                if((tries2=logname.indexOf(" ")) >= 0) {	
                  String u1 = logname.substring(0, tries2);
                  String u2 = logname.substring(tries2+1);
                  logname = u1+"_"+u2;
                }
              }
            } 
          }
        }
        int colon = args[args.length-1].indexOf(":",0);
        String tr = colon == -1 ?(args[args.length-1]):(args[args.length-1].substring(0, colon));
        if( ( tr.equals("localhost") || tr.startsWith("127.0.0.1") ) && VncMode==0) {
          args[args.length-1] = NSIOServer.rdpHost+":"+NSIOServer.rdpPort;
        }
        if(restoring)
        {
          this.session.sendScript("W.resetWinname();alert(\"Attention! Cache problem! Refresh your browser!\");document.location.reload(true);",false);
          try{ Thread.sleep(2500); } catch (Exception g) {}
          this.session.close();
          return;
        }
        // the windows password from the credentials file replaces the passed one
        if( ( wp_used != 0 ) )
        {
          if(pwok>=0) {
            args[pwok] = winpass_used;
          }
          else
          {
            String[] args3 = new String[args.length+2];
            args3[0] = "-p";
            args3[1] = winpass_used;
            for(int i=0;i<args.length;i++) args3[i+2] = args[i];
            args = args3;
          }
          if(webpass_used.length() > 0 && 
              !webpass_used.equals(logcheck)) {
            this.session.sendScript("alert(\"Invalid password!\");W.ownClose(self);",false);
            try{ Thread.sleep(2500); } catch (Exception g) {}
            this.session.close();
            return;
          }
        }
        if(onlyuser)logname = "";
        if(VncMode != 0)
        {
          logname = "";
          wn = "shared_folders";
          del = false;
        }
        if(wn.length()==0)wn=".12345678901234";
        if(wn.startsWith("."))wn=wn.substring(1);
        // the folder names downloads/<logname>_<wn> and prints/<wn> stay inside their folders
        logname = logname.replace('/','_').replace('\\','_');
        wn = wn.replace('/','_').replace('\\','_');
        if(wn.matches("\\.*"))wn="_"+wn;
        if (oft.length()==0)oft="http://"+NSIOServer.httpHost+":"+NSIOServer.httpPort;
        if(mver.length()==0 || !mver.equals("v3.85")) {
          System.out.println("Version does not match! Exit! ");
          this.session.sendScript("W.resetWinname();if(confirm(\"Version does not match! Please delete cookies or fix your server installation! \\r\\nBrowser: "+mver.replace("\\","\\\\").replace("\"","\\\"")+" >< Server: v3.85"+"\\r\\n\\r\\nReload it?\")) { document.location.reload(true); } else { W.ownClose(false); }",false);
          try{ Thread.sleep(5000); } catch (Exception g) {}
          this.session.close();
          return;
        }
        String preload = "";
        if(!grabbed_burl.equals("1111111111111111"))
        {
          // compose a 4x4 grid from the two key images, one tile per flag character
          BufferedImage bi = new BufferedImage(NSIOServer.keyImages[0].getWidth(null),NSIOServer.keyImages[0].getHeight(null),BufferedImage.TYPE_INT_ARGB); 
          Graphics2D g2 = bi.createGraphics();
          int nrbi = -1, nX=0, nY=0,X=0,Y=0;
          nX = bi.getWidth(null)/4;
          nY = bi.getHeight(null)/4;
          X = NSIOServer.keyImages[1].getWidth(null)/4;
          Y = NSIOServer.keyImages[1].getHeight(null)/4;
          for(int xx=0;xx<4;xx++)
          {
            for(int yy=0;yy<4;yy++)
            {
              nrbi++;
              if(grabbed_burl.charAt(nrbi)=='1')
              {
                g2.drawImage(NSIOServer.keyImages[0].getSubimage(yy*nX,xx*nY,nX,nY), yy*nX,xx*nY,nX,nY,null);
              } else g2.drawImage(NSIOServer.keyImages[1].getSubimage(yy*X,xx*Y,X,Y), yy*nX,xx*nY,nX,nY,null);
            }
          }
          g2.dispose();
          ByteArrayOutputStream recstr = new ByteArrayOutputStream();
          ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
          ImageOutputStream ios = ImageIO.createImageOutputStream(recstr);
          writer.setOutput(ios);
          IIOImage image = new IIOImage(bi, null, null);
          writer.write(null,image,null);
          ios.flush();
          recstr.flush(); 
          String base64String = Base64.encode(recstr.toByteArray());
          ios.close();
          writer.dispose();
          preload = "W.setPreloadMenu('html5/imgs/key/nicemouse','"+
            base64String+"','"+bi.getWidth()+"','"+bi.getHeight()+"');";
        } else { preload = preload + BrowserCommandHandler.preloadMenuScript; }
        if( echtstart.length() <= 0)
        {
          System.out.println("Hash was not recognized! Exit!");
          this.session.sendScript("alert(\"Hash was not recognized! Exit!\");W.ownClose(self);",false);
          try{ Thread.sleep(5000); } catch (Exception g) {}
          this.session.close();
          return;
        }
        ClientSession coss;
        if ((coss=ci.allSessions.get(echtstart))!=null)
        {
          if((coss instanceof WebSocketPeer) && (session instanceof PollingSession) ||
              (coss instanceof PollingSession) && (session instanceof WebSocketPeer)) {
            System.out.println("Target connection types are not identical! The target will be disconnected!");
            if(session.getContext()!=null && session.getContext().getChannel().isOpen()) {
              session.sendScript("W.internAlert(\"Target connection types are not identical! The target will be disconnected!\");window.name=\"\";window.close();document.location.reload(true);",false);
              try{ Thread.sleep(5000); } catch (Exception g) {}
              session.close();
            }
            else if(coss.getContext()!=null && coss.getContext().getChannel().isConnected()) {
              try { 	
                coss.getContext().getChannel().close();	
              } catch(java.lang.Exception rr) {	  
              }
            }
            coss.sendScript("W.internAlert(\"Target connection types are not identical! The target will be disconnected!\");",false);
            try{ Thread.sleep(5000); } catch (Exception g) {}
            return;
          }
          System.out.println("Try to restore connection for: "+coss);
          this.session.sendScript(preload,false);
          synchronized(coss)
          {
            ClientOutput prderb = null;
            if( session instanceof WebSocketPeer )
            {
              WebSocketPeer websession = (WebSocketPeer)session;
              if(!websession.started) {
                websession.stop();
                websession.started=true;
                ci.webSocketPeers.remove(websession.getChannelKey());
              }
              if( session.isRegistered() ) {
                ci.sessionListener.handleDisconnect( session );
              }
            } else if( session instanceof PollingSession ) {
              PollingSession poll = (PollingSession)session;
              String urss = poll.getChannelKey();
              if(!poll.released)
              {
                poll.stop();
                poll.released = true;
                ci.pollingSessions.remove(urss);
                String urs = coss.getChannelKey();
                coss.setChannelKey(urss);
                ci.pollingSessions.put(urss, (PollingSession)coss);
                ci.pollingSessions.remove(urs);
              }
              if( session.isRegistered() ) {
                ci.sessionListener.handleDisconnect( session );
              }
            }
            if( (prderb = coss.getOutput()) != null ) {
              coss.setContext( session.getContext() );
              session.getContext().setAttachment(coss);
              if( coss instanceof PollingSession ) {
                PollingSession ites = (PollingSession)session;
                PollingSession ipas = (PollingSession)coss;
                ipas.takeOver();
                ites.takeOver();
                try {
                  if(ites.primaryContext!=null && ites.primaryContext.getChannel().isOpen())
                    ites.primaryContext.setAttachment(coss);
                  if(ites.backupContext!=null && ites.backupContext.getChannel().isOpen())
                    ites.backupContext.setAttachment(coss);
                  if(ites.activeContext!=null && ites.activeContext.getChannel().isOpen())
                    ites.activeContext.setAttachment(coss);
                  int nots=0;
                  if(ipas.primaryContext==null || !ipas.primaryContext.getChannel().isOpen())
                  {
                    nots=3;
                    ipas.primaryContext=ites.primaryContext;
                  }
                  if(ipas.backupContext==null || !ipas.backupContext.getChannel().isOpen())
                    ipas.backupContext=ites.backupContext;
                  if(ipas.activeContext==null || !ipas.activeContext.getChannel().isOpen())
                  {nots--;ipas.activeContext=ites.activeContext;}
                  if(nots==-1)
                    ipas.primaryContext=ipas.activeContext;
                } catch (java.lang.Exception mn) { }
                ((PollingSession)session).completeTakeOver();
              } else if (coss instanceof WebSocketPeer) {
                ((WebSocketPeer)session).takeOver();
              }
              coss.setPaused(false);
              coss.flush();
              String script = this.script + "W.finalLoad();";
              if (prderb instanceof Rdesktop) {
                if (((Rdesktop)prderb).loadScript
                    .length() > 0) {
                  script = ((Rdesktop)prderb).loadScript;
                }
                ((Rdesktop)prderb).connection.browser.runScript(script);
              } else if (prderb instanceof Vpn) {
                if (((Vpn)prderb).loadScript
                    .length() > 0) {
                  script = ((Vpn)prderb).loadScript;
                }
                ((Vpn)prderb).browser.runScript(script);
              }
              coss.flush();
            }else {
              System.out.println("RDP Client was not existing! Exit!");
              this.session.sendScript("alert(\"RDP Client was not existing! Exit!\");W.ownClose(self);",false);
              try{ Thread.sleep(5000); } catch (Exception g) {}
              coss.close();
            }
          }
          return;
        }
        if(session instanceof PollingSession)session.setTimeout(timeout);
        preload = preload + script + "W.finalLoad();";
        this.session.sendScript(preload,false);
        ci.allSessions.put(echtstart,this.session);
        if(VncMode!=0)nopr=true; //disable printing by vnc!
        if(!nopr) {
          synchronized(BrowserCommandHandler.printJobs) {
          if(BrowserCommandHandler.printJobs.get(oft+"/prints/"+wn+"/")==null) {
            try{printJob = new PrintJob(oft, this.session,wn,del,logname);
              BrowserCommandHandler.printJobs.put(oft+"/prints/"+wn+"/",printJob);
              new Thread(printJob).start();}catch(Throwable tre){ System.out.println("Print job failed: "+tre); }
            BrowserCommandHandler.printJobKeys.put(this.session,oft+"/prints/"+wn+"/");
          } else {
            printJob = BrowserCommandHandler.printJobs.get(oft+"/prints/"+wn+"/");
            printJob.addSession(this.session,del);
            BrowserCommandHandler.printJobKeys.put(this.session,oft+"/prints/"+wn+"/");
          }
          }
        } else System.out.println("Printing was disabled!");
        PrintJob.ensureDirectory(cd+rs+"downloads");
        PrintJob.ensureDirectory(cd+rs+"downloads"+rs+"shared");
        if(VncMode!=0)PrintJob.ensureDirectory(cd+rs+"downloads"+rs+"_shared_folders");
        PrintJob.folders.put(echtstart,logname+"_"+wn);
      }
      if(VncMode == 0) {
        Rdesktop desktop = new Rdesktop(this.session);
        desktop.loadScript = script + "W.finalLoad();";
        this.session.setActive(true);
        this.session.setOutput(desktop);
      } else {
        Vpn vpn = new Vpn(this.session, logcheck);
        vpn.loadScript = script + "W.finalLoad();";
        this.session.setActive(true);
        this.session.setOutput(vpn);
      }
      if( VncMode == 0 )
        ((Rdesktop)this.session.getOutput()).setDownloadPath(cd+getFileSeparator()+"downloads"+getFileSeparator()+logname+"_"+wn);
      if( VncMode == 0 )
        ((Rdesktop)this.session.getOutput()).setSharedPath(cd+getFileSeparator()+"downloads"+getFileSeparator()+"shared");
      if(del) {
        String laehm = ChannelUtil.readFile(NSIOServer.getBasePath()+"todel.txt");
        if( laehm.indexOf(logname+"_"+wn+";") == -1 )
          ChannelUtil.writeFile(NSIOServer.getBasePath() + "todel.txt", logname+"_"+wn+";"+laehm, true);
      }
      int keepEchtStart=0;
      String suffix = "W.disconn();";
      try {
        while( this.session.shouldReconnect() ) {
          this.session.setReconnect(false);
          if( this.session.getOutput() instanceof
              Rdesktop ) {
            ((Rdesktop)this.session.getOutput()).connect( this.args );
          } else ((Vpn)this.session.getOutput()).connect( this.args );
        }
      } catch(java.lang.Exception ghg) {
        suffix+="W.conAlert();";
        System.out.println("ERROR catched!: "+ghg.getMessage());
        if(ghg instanceof ArithmeticException)
        {
          ci.allSessions.remove(session.getLabel());
          suffix="W.resetWinname();document.location.reload(true);";
        }
        ghg.printStackTrace(System.out);
        keepEchtStart=1;
      }
      if(this.session != null)
      {
        this.session.sendScript( suffix,false );
        if( keepEchtStart == 1 )
          this.session.getOutput().cancel();
      }
      this.session.setActive(false);
      if (printJob != null) printJob.removeSession(this.session);
      BrowserCommandHandler.printJobKeys.remove(this.session);
      PrintJob.folders.remove(echtstart);
      Thread.sleep(4000);
    } catch( java.lang.Exception _ilh ) { _ilh.printStackTrace(System.out); }
    if(this.session.isAlive())
    {
      this.session.close();
      if(this.session instanceof WebSocketPeer)
      {
        WebSocketPeer ii = (WebSocketPeer)this.session;
        if(!ii.started) {
          ci.allSessions.remove(session.getLabel());
          ii.started=true;
          ci.webSocketPeers.remove(ii.getChannelKey());
        }
        ci.sessionListener.handleDisconnect( this.session );
      } else if(this.session instanceof PollingSession) {
        PollingSession iii = (PollingSession)this.session;
        if(!iii.released) {
          ci.allSessions.remove(session.getLabel());
          iii.released = true;
          ci.pollingSessions.remove(this.session.getChannelKey());
        }
        ci.sessionListener.handleDisconnect( this.session );
      }
    }
    this.session.setHeartbeat((PrinterSession)null);
    this.session.dispose();
    this.session = null;
    this.args = null;
    if(del) {
      try { PrintJob.deleteRecursive( new File(System.getProperty("user.dir")
          +getFileSeparator()+"downloads"+getFileSeparator()+logname+"_"+wn), true);
      } catch (Exception efg) { };
    }
    Runtime w = Runtime.getRuntime();
    w.runFinalization();
    w.gc();
  }
}
