/*
 * Wraps a MIDI player that plays sound resources bundled with the application. play loads a player
 * on first use and starts it, while stop closes it and clears both references so the next play
 * builds a new one. The volume field is stepped by 20 through CollisionChecker helpers and pushed
 * into the VolumeControl whenever one exists.
 */
package app.media;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
	
	public Player player = null;
	public VolumeControl volumeControl;
	public int volume;
	public boolean enabled;

	public void loadMusic( String name ){
		
		// A name such as "theme" resolves to "/Music/theme.mid".
		InputStream music_stream = getClass().getResourceAsStream("/Music/" + name + ".mid");
		try{
			player = Manager.createPlayer( music_stream , "audio/midi");
			player.realize();
			player.prefetch();
			if( ! "sound1".equals( name ) ){
				// A loop count of -1 repeats playback endlessly, so only "sound1" plays once.
				player.setLoopCount( -1 );
			}

			volumeControl = (VolumeControl) player.getControl( "VolumeControl" );
			// Applying the stored volume here makes a freshly loaded player start at the level
			// already chosen.
			volumeControl.setLevel( volume );

		}catch( Exception e ){

		}
		
	}
	
	public void increaseVolume(){

		volume = CollisionChecker.clampAdd( volume , 20 , 100 , 0 , false );
		if( volumeControl != null ){
			volumeControl.setLevel( volume );
		}

	}
	
	public void decreaseVolume(){
		
		volume = CollisionChecker.clampSub( volume , 20 , 0 , 0 , false );
		if( volumeControl != null ){
			volumeControl.setLevel( volume );
		}
		
	}
	
	public void play( String name ){
		// When disabled or at volume 0 nothing starts, but a player that is already running is
		// left playing.
		if (enabled && volume > 0) {
			if( player == null ){
				loadMusic( name );
			}
			//loading may have failed and left no player
			if( player != null && player.getState() != Player.STARTED ){
				try {
					player.start();
				} catch( Exception e ){
					
				}
			}
		}
	}
	
	public void stop(){
		try{
			if( player != null ){
				player.stop();
				player.close();
				// A closed player cannot be started again, so clearing it forces play to load a
				// new one.
				player = null;
				volumeControl = null;
			}
		} catch( Exception e ){
			
		}
	}
	
	public void paint( Graphics g ){
		g.setClip( 0 , 0 , 176 , 208 );
		g.setColor( 0x000000 );
		g.fillRoundRect( 10 , 10 , 60 , 20 , 20 , 20 );
	}

	public void paintOverlay( Graphics g ){

	}
	
}
