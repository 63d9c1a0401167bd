/*
 * Plays WAV and MIDI resources through media players kept in one array, WAV entries first and MIDI
 * entries after them, with at most one track playing. The constructor stores the MIDlet and must
 * run before loadSounds, which names and creates the players. playWav and playMidi map their index
 * into the array and call playTrack, which queues up to three requests behind a playing track. A
 * listener on each started player plays the next queued index when the track ends, stopCurrent
 * clears the queue, and releaseAll stops and closes the players.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class SoundManager  {
    
    /**
     * Indices 0 to wavCount - 1 are WAV and the next midiCount entries are MIDI; any slot may be
     * null.
     */
    private static Player[]                  players;
    
    private static MIDlet                    midlet;
    private static String[]                  resourceNames;
    private static boolean                   enabled;
    private static int                       wavCount;
    private static int                       midiCount;
    /**
     * Holds -1 when no track is playing.
     */
    private static int                       currentTrack;
    private static int                       queueLength;
    /**
     * Has four slots, but playTrack adds only while queueLength < 3, so at most three are used.
     */
    private static int[]                     queue;

    public SoundManager(MIDlet aMidlet) {
        midlet = aMidlet;
        currentTrack = -1;
        wavCount = 0;
        midiCount = 0;
        enabled = true; 
    }
    
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
    
    public static void loadSounds(String aWavNames[], int aWavLength, String aMidiNames[], int aMidiLength)
    {
        try {
            players = new Player[(aWavLength + aMidiLength)];
            resourceNames = new String[(aWavLength + aMidiLength)];
        
            queue = new int[4];
            queueLength = 0;
        
            // A WAV that fails to load leaves a null slot, and the remaining WAVs still load.
            for (int i = 0; i < aWavLength; ++i) {
                try {
                    resourceNames[i] = "/" + aWavNames[i] + ".wav";
                    players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[i]), "audio/x-wav");
                }
                catch (Exception e) {
                    players[i] = null;
                }
            }
        
            // One failing MIDI sets midiCount to 0, which disables all MIDI even though earlier
            // players were created.
            try {
                for (int i = 0; i < aMidiLength; ++i) {
                    resourceNames[(aWavLength + i)] = "/" + aMidiNames[i] + ".mid";
                    players[(aWavLength + i)] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[(aWavLength + i)]), "audio/midi");
                }
            }
            catch (Exception e) {    
                aMidiLength = 0;}
            
            wavCount = aWavLength;
            midiCount = aMidiLength;
        }
        catch (Exception e) {}
    }
    
    public static void playWav(int index, boolean aContinue)
    {
        if (index < 0 || index >= wavCount) {
            return;
        }
         
        playTrack(index, aContinue);
     }
    
    public static void playMidi(int index, boolean aContinue) {
        if (index < 0 || index >= midiCount) {
            return;
        }
        // MIDI index 0 maps to slot wavCount.
        playTrack(wavCount + index, aContinue);
    }
    
    /**
     * Clearing the queue prevents the end-of-media listener from starting a queued sound after the
     * stop.
     */
    public static synchronized void stopCurrent() {
        try {
            if (currentTrack >= 0 && players[currentTrack] != null) {
                players[currentTrack].stop();
                players[currentTrack].deallocate();
            }
            currentTrack = -1;
            queueLength = 0;
        }
        catch(Exception e) {
        }
    }
    
    public static void releaseAll()
    {
        // Before loadSounds both counts are 0, so the loop does not run.
        for (int i = 0; i < wavCount + midiCount; ++i) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                    players[i].close();
                }
            }
            catch(Exception e) {
            }
        }
    }
    
    private static synchronized void playTrack(int aIndex, boolean aContinue) {
        if (enabled == false) {
            return;
        }

        if (players[aIndex] != null) {
            try {
                // While a track is playing, the request is queued instead: a WAV equal to the
                // current track is dropped, a MIDI is always queued, and requests beyond three
                // pending are dropped.
                if (currentTrack >= 0 && players[currentTrack].getState() == Player.STARTED) {
                    if (queueLength < 3) {
                        if (aIndex < wavCount) {
                            if (aIndex != currentTrack) {
                                queue[queueLength] = aIndex;
                                ++queueLength;
                            }
                        } else {
                            queue[queueLength] = aIndex;
                            ++queueLength;
                        }
                    }
                } else {
                    // Otherwise the previous player is stopped and closed, and the requested one
                    // is closed and created again from its resource, so each play uses a new
                    // player from the start.
                    if (currentTrack >= 0) {
                        players[currentTrack].stop();
                        players[currentTrack].deallocate();
                        players[currentTrack].close();
                    }

                    players[aIndex].close();
                    players[aIndex] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[aIndex]), aIndex < wavCount ? "audio/x-wav" : "audio/midi");
                    // Play the next queued sound when this one finishes
                    players[aIndex].addPlayerListener(new PlayerListener() {
                        public void playerUpdate(Player player, String event, Object eventData) {
                            try {
                                synchronized (SoundManager.class) {
                                    // At end of media the finished player is no longer STARTED, so
                                    // playing queue[0] takes the replace branch; the queue then
                                    // shifts left by one. The lock on SoundManager.class is the
                                    // same one the static synchronized methods hold, so
                                    // re-entering playTrack does not block.
                                    if(event.equals(PlayerListener.END_OF_MEDIA)){
                                        if(queueLength > 0){
                                            playTrack(queue[0], false);
                                            if(queueLength > 1){
                                                for(int i=1; i<queueLength; i++){
                                                  queue[i-1] = queue[i];
                                                }                                               
                                            }
                                            queueLength--;
                                        }
                                    }
                                }
                            }catch (Exception ex) {
                            }
                        }
                    } );
                    players[aIndex].realize();

                    players[aIndex].prefetch();
                    players[aIndex].start();
                    // Set only after start returns; an exception earlier leaves currentTrack at
                    // its previous value.
                    currentTrack = aIndex;
                }
            } catch (Exception e) {}
        }
    }

    public static int getQueueLength() {
        return queueLength;
    }

    /**
     * Returns the live array rather than a copy; only the first getQueueLength() entries are
     * pending.
     */
    public static int[] getQueue() {
        return queue;
    }
}
