package solvotix.tsweb.juergenwagner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HeartbeatTask {

    public static Map<Integer, String> layoutLanguages = new ConcurrentHashMap<Integer, String>();
}
