/*
 * Plays the game's sounds through MIDP media players, one player per sound id in a seven-slot
 * array. Slot 0 holds a looping MIDI track that is reloaded on demand, and slots 1 to 6 hold
 * one-shot clips created up front. Playback is split across two logical channels, each tracked by
 * an active flag and the id it is playing. play picks the channel, decides whether the new sound
 * may interrupt the current one, and starts it, while playerUpdate clears the matching flag when a
 * player stops or ends. update must be called each frame for a fade started by setMusicOn to
 * progress and then swap the main track.
 */
package app.audio;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.GameMidlet;

public final class SoundManager implements PlayerListener {

   /**
    * Indexed by sound id. Slot 0 stays null until playMainTrack first opens it, and any slot is
    * null if its resource failed to open.
    */
   private Player[] players;
   private GameMidlet midlet;
   private Display display;
   private boolean primaryActive; // channel 1 (music + UI tones)
   private boolean secondaryActive; // channel 0 (in-game sfx)
   private int primaryId; // playing sound on channel 1
   private int secondaryId; // playing sound on channel 0
   private int primaryKind; // 1 once the looping track has been loaded into slot 0
   private boolean fading;

   private int volume; // fixed-point fade volume, starts at 100
   /**
    * Fixed-point amount removed from volume per unit of dt. A fade from 100 therefore ends once
    * the scaled decrements exceed two full steps.
    */
   private static final int volumeStep = FixedMath.toFixed(50);

   /**
    * Passed to playMainTrack when the fade ends: 0 selects the splash track, and any other value
    * selects the in-game track.
    */
   private int fadeTarget;

   private boolean idle;
   private boolean resumeOnEnd;

   public SoundManager(GameMidlet m, Display d) {
      midlet = m;
      display = d;

      secondaryActive = false;
      primaryActive = false;
      idle = false;
      resumeOnEnd = false;

      // Slot 0 is skipped here because playMainTrack opens the main track later, looping.
      players = new Player[7];
      for (int i = 1; i < 7; i++) {
         players[i] = createPlayer(i);
      }
      fading = false;
      volume = FixedMath.toFixed(100);
   }

   public final void setMusicOn(boolean on) {
      // Turning music on fades the current track out before reloading the splash track. Turning it
      // off reloads the splash track at once, with no fade.
      if (on)
         startFade(0);
      else
         playMainTrack(0);
   }

   private void startFade(int target) {
      fadeTarget = target;
      fading = true;
   }

   private void playMainTrack(int target) {
      // Drop an active flag only when slot 0 is what that channel holds, since the player in slot
      // 0 is about to be replaced. primaryKind records which channel slot 0 was played on.
      if (primaryKind == 1 && primaryActive && primaryId == 0)
         primaryActive = false;
      else if (primaryKind == 0 && secondaryActive && secondaryId == 0)
         secondaryActive = false;
      // The old player is stopped, released and closed before its slot is refilled, so slot 0
      // never holds a stale instance.
      stopAll();
      stopPlayer(players[0]);
      try {
         players[0].deallocate();
      } catch (Exception e) {
      }
      try {
         players[0].close();
      } catch (Exception e) {
      }
      players[0] = null;
      // The new track is opened looping but not started. fileName's default branch gives
      // splash.mid for target 0 and in-game.mid for any other value.
      players[0] = openPlayer("/" + fileName(0, target) + "."
            + extension(1), mimeType(1), true);
      primaryKind = 1;
   }

   public final void update(int dt) {
      // Capping dt keeps one long frame from draining most of the fade at once.
      if (dt > RaceScreen.MAX_STEP)
         dt = RaceScreen.MAX_STEP;

      if (!fading)
         return;
      int decrement = FixedMath.mulFixed(volumeStep, dt);
      volume -= decrement;
      // Once volume drops below zero the fade is over. Volume is reset for the next fade, the
      // track is reloaded, and target 0 also asks the midlet to play sound 0.
      if (volume < 0) {
         volume = FixedMath.toFixed(100); 

         fading = false;
         stopPlayer(players[0]);
         playMainTrack(fadeTarget);
         if (fadeTarget == 0)
            midlet.playSound(0);
      } else if (players[0] != null) {
         // The level is pushed only while the track is playing. A track that stopped mid-fade ends
         // the fade immediately, the same way as reaching zero.
         if (players[0].getState() == Player.STARTED) {
            VolumeControl vc = (VolumeControl) players[0].getControl("VolumeControl");
            vc.setLevel(FixedMath.toInt(volume));
         } else {
            volume = FixedMath.toFixed(100);
            fading = false;
            stopPlayer(players[0]);
            playMainTrack(fadeTarget);
            if (fadeTarget == 0)
               midlet.playSound(0);
         }
      }

   }

   public final synchronized void play(int id) {
      boolean onPrimary;
      boolean active;
      int activeId;

     
      // Sound 0 follows whichever channel the main track was set up on, and it is ignored if it is
      // already playing there.
      if (id == 0) {
         if (primaryKind == 1) {
            onPrimary = true;
            active = primaryActive;
            activeId = primaryId;
            if (active && activeId == id)
               return; // already playing
         } else {
            onPrimary = false;
            active = secondaryActive;
            activeId = secondaryId;
            if (active && activeId == id)
               return; // already playing
         }
      } else if (primaryKind == 1) { // every other sound goes to the secondary channel
         onPrimary = false;
         active = secondaryActive;
         activeId = secondaryId;
      } else {
         // Before any main track is loaded, only the start sounds 1 and 2 are played, and
         // channelOf puts both on the primary channel.
         if (!isStartSound(id))
            return;
         onPrimary = channelOf(id) == 1;
         if (onPrimary) {
            active = primaryActive;
            activeId = primaryId;
         } else {
            active = secondaryActive;
            activeId = secondaryId;
         }
      }

      // canOverlap refuses only when both sounds are among 3, 4 and 6. For example, skid (6)
      // cannot cut off collision (4), but lap-complete (5) can.
      if (active && !canOverlap(activeId, id)) // block overlap unless allowed
         return;

      // Stopping also rewinds the interrupted sound to its beginning.
      if (active)
         stopPlayer(players[activeId]);
      try {
         // Realize and prefetch run only from the states that need them, so a player already
         // prefetched by an earlier play starts straight away.
         if (players[id].getState() == Player.UNREALIZED)
            players[id].realize();
         if (players[id].getState() == Player.REALIZED)
            players[id].prefetch();
         players[id].start();
         if (onPrimary) {
            primaryActive = true;
            primaryId = id;
         } else {
            secondaryActive = true;
            secondaryId = id;
         }
         midlet.requestSleep();
      } catch (Exception ex) {
         // Any failure, including a slot left null by a failed load, leaves the chosen channel
         // marked free.
         if (onPrimary)
            primaryActive = false;
         else
            secondaryActive = false;
      }
   }

   public final void resetPlayers() {
      // Slot 0 is left alone. Each clip player is released and recreated, freeing its native
      // resources before the garbage-collection hint.
      for (int i = 1; i < players.length; i++) {
         try {
            players[i].stop();
         } catch (Exception e) {
         }
         try {
            players[i].deallocate();
         } catch (Exception e) {
         }
         try {
            players[i].close();
         } catch (Exception e) {
         }
         players[i] = null;
         players[i] = createPlayer(i);
      }
      System.gc();
   }

   public final void stopAll() {
      for (int i = 0; i < players.length; i++)
         if (players[i] != null)
            stopPlayer(players[i]);
   }

   public final void stopMusic() {
      // Only slots accepted by isMusicSlot, which is slot 0 alone, are stopped, so sound effects
      // keep playing.
      for (int i = 0; i < players.length; i++)
         if (isMusicSlot(i))
            stopPlayer(players[i]);
   }

   public static boolean isMusicSlot(int id) {
      switch (id) {
         case 0:
            return true;
         default:
            return false;
      }
   }

   private static void stopPlayer(Player p) {
      // Rewinding to zero after stopping makes the next start begin from the top. Errors from
      // players whose state rejects either call are ignored.
      if (p != null) {
         try {
            p.stop();
         } catch (Exception e) {
         }
         try {
            p.setMediaTime(0L);
         } catch (Exception e) {
         }
      }
   }

   private Player createPlayer(int id) {
      // Clips get .wav and audio/x-wav on channel 0, or .mid and audio/midi on channel 1.
      return openPlayer("/" + fileName(id, 0) + "." + extension(channelOf(id)), mimeType(channelOf(id)), false);
   }

   private Player openPlayer(String resource, String mime, boolean loop) {
      Player p = null;
      try {       
         // Registering this object as listener lets playerUpdate keep the channel flags in step.
         // Any failure returns null, which callers must tolerate.
         p = Manager.createPlayer(this.getClass().getResourceAsStream(resource), mime);
         p.addPlayerListener(this);
         // A loop count of -1 repeats without end, and 1 plays once.
         p.setLoopCount(loop ? -1 : 1);
      } catch (Exception ex) {
      }
      return p;
   }

   private static String fileName(int id, int target) {
      switch (id) {
         case 1:
            return "countdown";
         case 2:
            return "go";
         case 3:
            return "nos";
         case 4:
            return "collision";
         case 5:
            return "lapcomplete";
         case 6:
            return "skid";
         default:
            return target == 0 ? "splash" : "in-game";
      }
   }

   private static int channelOf(int id) { // 0 = secondary (in-game sfx), 1 = primary (music + UI tones)
      switch (id) {
         case 3:
         case 4:
         case 5:
         case 6:
            return 0; // in-game sfx
         default:
            return 1; // music, countdown, go
      }
   }

   private static String mimeType(int channel) {
      switch (channel) {
         case 0:
            return "audio/x-wav"; // secondary: wav sfx
         default:
            return "audio/midi"; // primary: midi sequences
      }
   }

   private static String extension(int channel) {
      switch (channel) {
         case 0:
            return "wav"; // secondary: wav sfx
         default:
            return "mid"; // primary: midi sequences
      }
   }

   private static boolean isStartSound(int id) {
      return id == 1 || id == 2;
   }

   private static boolean canOverlap(int current, int incoming) {
      return !((current == 4 || current == 3 || current == 6)
            && (incoming == 4 || incoming == 3 || incoming == 6));
   }

   public final synchronized void playerUpdate(Player player, String event, Object data) {
      // The flag cleared is chosen by applying channelOf to the slot index, not by the channel the
      // sound was actually played on.
      if (event.equals(PlayerListener.STOPPED)) {
         for (int i = 0; i < players.length; i++) {
            if (player.equals(players[i])) {
               if (channelOf(i) == 0)
                  secondaryActive = false;
               else
                  primaryActive = false;
            }
         }
      } else if (event.equals(PlayerListener.END_OF_MEDIA)) {
         for (int i = 0; i < players.length; i++) {
            if (player.equals(players[i])) {
               if (channelOf(i) == 0)
                  secondaryActive = false;
               else
                  primaryActive = false;
               // When slot 4 ends and resumeOnEnd is set, the main track is restarted. The flag is
               // cleared first, so the restart happens only once.
               if (i == 4 && resumeOnEnd) {
                  try {
                     resumeOnEnd = false;
                     players[0].start();
                  } catch (Exception e) {
                  }
               }
            }
         }
      }

   }

   public final void vibrate() {
      try {
         // Requests a 175 millisecond vibration, and any exception is ignored.
         display.vibrate(175);
      } catch (Exception e) {
      }
   }

}
