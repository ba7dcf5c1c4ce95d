package solvotix.tsweb.juergenwagner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LayoutLanguages {

    public static Map<Integer, String> layoutLanguages = new ConcurrentHashMap<Integer, String>();

    // Windows layout ids and the layouts (KeyboardLayout) they name
    static {
        layoutLanguages.put(0x0409, "en-US");
        layoutLanguages.put(0x0809, "en-GB");
        layoutLanguages.put(0x0407, "de");
        layoutLanguages.put(0x040c, "fr");
        layoutLanguages.put(0x0410, "it");
        layoutLanguages.put(0x040a, "es");
    }
}
