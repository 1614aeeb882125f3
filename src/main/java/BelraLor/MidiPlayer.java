package BelraLor;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer {
   public static Player player = null;

   // Creates and initializes the MIDI player instance
   public static final void create() {
      // A new player is made only when none exists or it is closed; any failure is ignored and
      // leaves the old value.
      if (player == null || player.getState() == Player.CLOSED) {
         // Create and prepare the MIDI player instance
         try {
            InputStream is = GameData.instance.getClass().getResourceAsStream("/belralor.mid");
            player = Manager.createPlayer(is, "audio/midi");
            // A loop count of -1 repeats the music without end.
            player.setLoopCount(-1);
            player.realize();
         } catch (Exception e) { }
      }
   }

   // Starts music playback
   public static final void play() {
      // Stopping first lets play be called again without restarting an active track twice.
      stop();
      try {
         create();
         try {
            player.prefetch();
         } catch (Exception e) { }
         // A null player (failed creation) throws here and is swallowed, so play is then silent.
         player.start();
      } catch (Exception e) { }
   }

   // Stops music playback
   public static final void stop() {
      // stop is only called on a running player.
      if (player != null && player.getState() == Player.STARTED) {
         try {
            player.stop();
         } catch (Exception e) { }
      }
   }

   // Closes the player and deallocates resources
   public static final void close() {
      if (player != null) {
         try {
            player.close();
         } catch (Exception e) { } finally {
            // Clearing the field lets create build a fresh player next time, even if close threw.
            player = null;
         }
      }
   }
}
