package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.ClientSession;

import java.util.zip.Deflater;

import solvotix.tsweb.juergenwagner.common.ConnectionSettings;
import solvotix.tsweb.juergenwagner.config.ConnectionParams;

public class SessionState {

    public String frames = "";
    public RemoteCanvasBase canvas;
    public Options options = new Options();
    public ClientSession client;
    public int compression;
    public Deflater deflater;
    public boolean objectsEnabled;
    public Rdesktop rdesktop;
    public int shadowMode;
    public KeyboardController input;
    public String startupScript = "";
    public String activeKeySet = "";
    public String keyboardLanguage = "";
    public String fallbackLanguage = "";
    public boolean connected;
    public boolean ready;
    public Messenger messenger;
    public PrintHandler printHandler;
    public ScriptChannel scriptChannel;
    public boolean syncCapsLock;
    public boolean keepAlive;
    public ConnectionParams connectionParams;
    public ConnectionInfo connectionInfo;
    public ConnectionSettings settings;
    public boolean persistentFiles;
    public String languageScripts = "";
    public String currentLanguage = "";
    public ScriptChannel scriptRunner;
    public boolean driveAccessAllowed;
    public ScriptChannel browser;
}
