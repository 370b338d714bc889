/*
 * Stand-in for the JDK's sun.audio.AudioData, which left the JDK after Java 8: holds the sound
 * bytes it is given (not a copy, so later writes into that array are heard).
 */
package sun.audio;

public class AudioData
{
  byte buffer[];

  public AudioData(byte buffer[])
  {
    this.buffer=buffer;
  }
}
