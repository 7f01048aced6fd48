/*
 * Loads a bundle of named sound clips from the /sound.bin resource into in-memory streams and
 * plays them through one MMAPI Player kept in slot 0, which is rebuilt when a different clip is
 * requested. queue records an index and loop count, and flushQueue plays the recorded request and
 * clears the flags. stopCurrent remembers the clip it cuts off, so resumeInterrupted can queue it
 * again. loadSounds must run before play, which reads the streams that loadSounds fills; the name,
 * type, stream and player arrays hold one entry each.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

  /**
   * Bit value 2 marks a request waiting for flushQueue; queue sets it and flushQueue clears every
   * bit.
   */
  public static int pendingFlags = 2;
  private static int pendingSound;
  private static int pendingLoop;
  private static boolean soundPending;
  public static String[] soundNames = new String[1];
  public static byte[] soundTypes = new byte[1];
  public static int[] soundIds;
  private static boolean soundOn;
  private static Player[] players = new Player[1];
  private static Player currentPlayer;
  public static int currentIndex;
  /**
   * Clip to restart after stopCurrent, or -1 when there is none.
   */
  public static int interruptedIndex;
  public static VolumeControl volumeControl = null;
  public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
  private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[1];
  public static byte toneType = 0;
  public static byte wavType = 1;
  public static byte midiType = 2;
  static int retryCount;

  /**
   * Does nothing with sound off. Otherwise it queues the interrupted clip with the last queued
   * loop count, unless that clip is already playing, and then clears the record.
   */
  public static void resumeInterrupted() {
    if(interruptedIndex > -1 && isSoundOn()) {
        if(!isPlaying(interruptedIndex))
            queue(interruptedIndex, pendingLoop);
        interruptedIndex = -1;
    }
  }

  public static void queue(int index, int loop) {
    pendingFlags |= 2;
    pendingSound = index;
    pendingLoop = loop;
    retryCount = 0;
  }

  public static void flushQueue() {
    if((pendingFlags & 2) != 0)
        play(pendingSound, pendingLoop);
    pendingFlags = 0;
  }

  public static void setSoundPending(boolean v) {
    soundPending = v;
  }

  /**
   * Applies the pending on/off flag, then reads the bundle only while soundIds[0] is negative.
   * Once clip 0 loads, later calls skip the file; a failed createPlayer stores -1, so the next
   * call reads it again. The file holds a short count, then each name as a short length and its
   * bytes, then an int total size, then the clip entries.
   */
  public static void loadSounds() {
    setSoundOn(soundPending);
    if(soundIds == null) {
        soundIds = new int[1];
        for(int i = 0; i < 1; i++)
            soundIds[i] = -1;
    }
    if(soundIds[0] < 0) {
        InputStream is = "/sound.bin".getClass().getResourceAsStream("/sound.bin");
        int count = DeviceScreen.readShort(is);
        for(int i = 0; i < count; i++) {
            int nameLen = DeviceScreen.readShort(is);
            byte[] nameBuf = new byte[nameLen];
            DeviceScreen.readFully(is, nameBuf, 0, nameLen);
            soundNames[i] = new String(nameBuf);
        }
        int totalSize = DeviceScreen.readInt(is);
        byte[] data = new byte[totalSize];
        DeviceScreen.readFully(is, data, 0, totalSize);
        int length;
        int pos = 0;
        // each entry: 4-byte length, 1-byte type, then the sound data
        for(int i = 0; i < count; i++) {
            // pos skips the 5-byte header and then the data.
            length = DeviceScreen.readInt(data, pos);
            pos += 4;
            soundTypes[i] = (byte)DeviceScreen.readByteAt(data, pos);
            pos++;
            soundIds[i] = createPlayer(i, data, pos, length);
            pos += length;
        }
        try {
            is.close();
        }
        catch(Exception exception) {
        }
    }
  }

  /**
   * Remembers the interrupted sound in interruptedIndex so resumeInterrupted can restart it. The println runs
   * only when stop or realize throws.
   */
  public static void stopCurrent() {
    if(currentPlayer != null) {
        interruptedIndex = -1;
        if(currentIndex > -1)
            interruptedIndex = currentIndex;
        try {
            currentPlayer.stop();
            currentPlayer.realize();
            currentPlayer = null;
            return;
        }
        catch(Exception exception) {
            currentPlayer = null;
        }
        System.out.println("soundStopCurrentPlayer()");
    }
  }

  public static boolean isSoundOn() {
    return soundOn;
  }

  public static void setSoundOn(boolean v) {
    soundOn = v;
    if(!v)
        stopCurrent();
  }

  public static boolean isSoundAvailable() {
    return soundOn;
  }

  /**
   * Copies length bytes from offset into a stream owned by this index and returns the index, or -1
   * if any step throws. Only clip 0 gets a prefetched Player here, using the MIME type picked by
   * its type byte.
   */
  public static int createPlayer(int index, byte[] data, int offset, int length) {
    String soundName = soundNames[index];
    try {
        byte soundType = soundTypes[index];
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        soundStreams[index] = new ByteArrayInputStream(bytes);
        if(index == 0) {
            Player player = Manager.createPlayer(soundStreams[index], mimeTypes[soundType]);
            player.prefetch();
            players[index] = player;
        }
        return index;
    }
    catch(Exception exception) {
        DeviceScreen.logMessage("soundCreate() error: " + soundName);
        return -1;
    }
  }

  /**
   * Reuses slot 0 when it already holds this index; otherwise stops and closes it and builds a new
   * player from the clip's stream, rewound to its start, always with the MIDI MIME type.
   * Exceptions are swallowed and may leave slot 0 null, which play checks.
   */
  private static void preparePlayer(int index) {
    try {
        if(players[0] != null && currentIndex != index) {
            players[0].stop();
            players[0].close();
            players[0] = null;
        }
        currentIndex = index;
        if(players[0] == null) {
            soundStreams[index].reset();
            players[0] = Manager.createPlayer(soundStreams[index], mimeTypes[midiType]);
            players[0].prefetch();
        }
        return;
    }
    catch(Exception exception) {
        return;
    }
  }

  /**
   * Ignores negative indices and requests made while sound is off. currentPlayer is set only after
   * start succeeds, so after a failed start stopCurrent has nothing to stop.
   */
  public static void play(int soundIndex, int loopCount) {
    Player player;
    int index = 0;
    if(soundIndex < 0 || !soundOn || index > 0 && players[index] == null)
        return;
    stopCurrent();
    preparePlayer(soundIndex);
    if(players[index] == null)
        return;
    player = players[index];
    try {
        player.setLoopCount(loopCount);
    }
    catch(Exception exception) {
        return;
    }
    try {
        player.start();
        currentPlayer = player;
        return;
    }
    catch(Exception exception) {
        DeviceScreen.logMessage(" Sounds :soundPlay() error");
        return;
    }
  }

  public static boolean isPlaying(int soundIndex) {
    try {
        // Indices 0 and up map to players slot index; only slot 0 exists, so reads of higher
        // slots throw and the method returns false. Index 0, or a negative one, checks slot 0
        // against currentIndex 0.
        int adjusted = soundIndex >= 0 ? soundIndex : 0;
        if(adjusted == 0)
            return adjusted == currentIndex && players[adjusted].getState() == Player.STARTED;
        else
            return players[adjusted].getState() == Player.STARTED;
    }
    catch(Exception exception) {
        return false;
    }
  }
}
