/*
 * Stand-in for the JDK's sun.audio.AudioPlayer, which left the JDK after Java 8: plays a stream's
 * bytes as 8000 Hz, 8-bit, mono mu-law (decoded to PCM by javax.sound.sampled) on the default line,
 * each stream in its own thread, until it is stopped. Without a line it says so once on stderr and
 * plays nothing.
 */
package sun.audio;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer
{
  public static final AudioPlayer player=new AudioPlayer();

  static final AudioFormat ULAW_8K=
    new AudioFormat(AudioFormat.Encoding.ULAW,8000f,8,1,1,8000f,false);

  Set<InputStream> playing=new HashSet<InputStream>();
  boolean no_line_told=false;

  public synchronized void start(final InputStream in)
  {
    playing.add(in);
    Thread t=new Thread()
    {
      public void run() { play(in); }
    };
    t.setDaemon(true);
    t.start();
  }

  public synchronized void stop(InputStream in)
  {
    playing.remove(in);
  }

  synchronized boolean isPlaying(InputStream in)
  {
    return playing.contains(in);
  }

  void play(InputStream in)
  {
    AudioInputStream pcm=AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
      new AudioInputStream(in,ULAW_8K,AudioSystem.NOT_SPECIFIED));
    SourceDataLine line;
    try
    {
      line=AudioSystem.getSourceDataLine(pcm.getFormat());
      line.open(pcm.getFormat());
    }
    catch( Exception e )
    {
      synchronized(this)
      {
        if(!no_line_told) System.err.println("AudioPlayer: no sound line, playing nothing: "+e);
        no_line_told=true;
      }
      return;
    }
    line.start();
    byte buf[]=new byte[1600];
    try
    {
      while(isPlaying(in))
      {
        int n=pcm.read(buf,0,buf.length);
        if(n<0) break;
        line.write(buf,0,n);
      }
    }
    catch( Exception e ) { System.err.println("AudioPlayer: "+e); }
    line.stop();
    line.close();
  }
}
