/*
 * Stand-in for the JDK's sun.audio.ContinuousAudioDataStream, which left the JDK after Java 8: an
 * InputStream over the bytes of an AudioData that starts again at the beginning when it reaches
 * the end, without end.
 */
package sun.audio;

import java.io.InputStream;

public class ContinuousAudioDataStream extends InputStream
{
  AudioData data;
  int pos=0;

  public ContinuousAudioDataStream(AudioData data)
  {
    this.data=data;
  }

  public int read()
  {
    int b=data.buffer[pos]&0xff;
    pos=(pos+1)%data.buffer.length;
    return b;
  }

  public int read(byte b[],int off,int len)
  {
    for(int i=0;i<len;i++) b[off+i]=(byte)read();
    return len;
  }
}
