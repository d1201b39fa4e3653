/*
 * Owns three MMAPI players built once from MIDI resources under /r/: slot 0 holds the music, slot
 * 1 the reload effect and slot 2 the shot effect. Each play call rewinds and starts its player
 * only when sound is enabled and the player is PREFETCHED, so a sound that is already playing is
 * not restarted. When a track ends, playerUpdate stops and rewinds it, returning it to PREFETCHED
 * so the next play call works again. A player that failed to load stays null and is skipped by
 * every method. After closeAll the players are CLOSED, so later play calls do nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements javax.microedition.media.PlayerListener
{
     //tipos de reproductor
     public static final int MIDI_TYPE = 10;
     public static final int AMR_TYPE = 11;

     /**
      * Same value as MIDI_TYPE.
      */
     private static final int DEFAULT_TYPE = 10;

     private Player[] players;

     /**
      * Must not exceed the length of TRACK_FILES and TRACK_TYPES, which are read with the same
      * index.
      */
     private int playerCount = 3;

     private static SoundManager instance;
     private int volume;
     private boolean enabled = true;

     //indices
     private static final int MENU_TRACK = 0;
     private static final int MUSIC_TRACK = 0;
     private static final int RELOAD_SFX = 1;
     private static final int SHOT_SFX = 2;
     private static final int SHOT_INDEX = 2;

     //archivos de sonido
     private static final String[] TRACK_FILES =
     {
         "music_ost.mid", "fx_reload.mid","fx_shot.mid"
     };

     private static final int[] TRACK_TYPES =
     {
         DEFAULT_TYPE, DEFAULT_TYPE, DEFAULT_TYPE
     };

     public SoundManager()
     {

         // The stored volume is applied to every loaded player once all slots are built.
         volume = SniperMIDlet.getStoredVolume();

         players = new Player[ playerCount ];

         for ( int i = 0; i < playerCount; ++i )
         {
             players[ i ] = createPlayer( "/r/" + TRACK_FILES[ i ], TRACK_TYPES[ i ] );
         }
         setVolume( volume );
     }

     public final void setVolume( int volume )
     {
         // VolumeControl levels run from 0 to 100; the value is kept and passed on as given.
         this.volume = volume;
         for ( int i = 0; i < playerCount; i++ )
         {
             if ( players[ i ] != null )
             {
                 VolumeControl volumen = ( VolumeControl )players[ i ].getControl( "VolumeControl" );
                 volumen.setLevel( this.volume );
             }
         }
     }

     public final int getVolume()
     {
         return this.volume;
     }

     private Player createPlayer( String name, int type )
     {
         Player result = null;
         InputStream in = null;
         try
         {
             in = getClass().getResourceAsStream( name );

             // An unknown type falls back to audio/midi, the same as MIDI_TYPE.
             switch ( type )
             {
                 case MIDI_TYPE:
                     result = Manager.createPlayer( in, "audio/midi" );
                     break;

                 case AMR_TYPE:
                     result = Manager.createPlayer( in, "audio/amr" );
                     break;

                 //por defecto MIDI
                 default:
                     result = Manager.createPlayer( in, "audio/midi" );
                     break;
             }
             // Realizing and prefetching up front means startPlayer only has to start a player
             // that is already PREFETCHED.
             result.realize();
             result.prefetch();
             result.addPlayerListener( this );
         }
         catch ( Exception e )
         {
             //no se puede reproducir: sin player, y el stream cerrado
             if ( result != null )
             {
                 result.close();
                 result = null;
             }
             if ( in != null )
             {
                 try
                 {
                     in.close();
                 }
                 catch ( Exception closed )
                 {
                 }
             }
         }
         return result;
     }

     public final void disable()
     {
         // Only blocks new starts: a track already playing keeps going, and stopMusic still works.
         enabled = false;
     }

     public final void enable()
     {
         enabled = true;
     }

     public final boolean isEnabled()
     {
         return enabled;
     }

     public final void playMusic()
     {
         startPlayer( players[ MUSIC_TRACK ] );
     }

     public final void stopMusic()
     {
         stopPlayer( players[ MUSIC_TRACK ] );
     }

     public final void playReload()
     {
         startPlayer( players[ RELOAD_SFX ] );
     }

     public final void playShot()
     {
         startPlayer( players[ SHOT_SFX ] );
     }


     private final void startPlayer( Player p )
     {
         if ( enabled && p != null && p.getState() == Player.PREFETCHED )
         {
             try
             {
                 // Rewinding first makes every play start from the beginning.
                 p.setMediaTime( 0L );
                 p.start();
             }
             catch ( Exception e )
             {
             }
         }
     }

     private final void stopPlayer( Player p )
     {
         // Only a STARTED player is stopped; stop returns it to PREFETCHED, where startPlayer can
         // start it again.
         if ( p != null && p.getState() == Player.STARTED )
         {
             try
             {
                 p.stop();
                 p.setMediaTime( 0L );
             }
             catch ( Exception e )
             {
             }
         }
     }

     public void playerUpdate( Player player, String event, Object eventData )
     {
         // Other player events, such as errors or close, are ignored.
         if ( event == javax.microedition.media.PlayerListener.END_OF_MEDIA )
         {
             try
             {
                 player.stop();
                 player.setMediaTime( 0L );
             }
             catch ( Exception e )
             {
             }
         }
     }


   /**
    * Close all of the players so that all of the natively allocated resources
    * can be freed.
    */
   public void closeAll()
   {
      for ( int i = 0; i < playerCount; ++i )
      {
         if ( players[ i ] != null )
         {
            players[ i ].close(); //mata el player
         }
      }
   }
}
