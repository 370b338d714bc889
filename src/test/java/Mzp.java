import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Test files in the format that MuzipNS.init and DECODER.start read (shared/file-format.md), the
 * decoder's own output for their frames, and the stand-in host that runs the applet on them.
 */
class Mzp
{
  // bytes of a full-length mono frame, header byte included, for codes 8..13
  static final int FRAME_BYTES[]={ 128,84,68,64,64,102 };
  // a payload seed whose first 1000 frames decode at every code (random bits can break code 8)
  static final long SEED=3;

  /**
   * n frames at code; with withLengthBytes every other frame carries a length byte of -1 in each
   * channel (and so one payload byte less) in place of the full-length flag.
   */
  static byte[] frames(int code,int channels,int n,boolean withLengthBytes)
  {
    Random r=new Random(SEED);
    ByteArrayOutputStream o=new ByteArrayOutputStream();
    int full=FRAME_BYTES[code-8]-1;
    for(int f=0;f<n;f++)
    {
      boolean lb=withLengthBytes && f%2==1;
      // Code in the top four bits; low bits 0xC for stereo and 0x4 for mono at full length, 0 when
      // a length byte follows.
      o.write((code<<4)|(lb? 0: channels==2? 0xC: 0x4));
      for(int c=0;c<channels;c++)
      {
        // Each channel after the first gets one byte more than the first.
        int len=(c==0)? full: full+1;
        // The length byte takes a payload byte's place, so every frame keeps the same size.
        if(lb) { o.write(-1); len--; }
        byte b[]=new byte[len];
        r.nextBytes(b);
        o.write(b,0,len);
      }
    }
    return o.toByteArray();
  }

  static byte[] header(int channels,int rate,int code,boolean keyFrames,int dataSize)
  {
    // Little-endian fields: channels at 22, rate at 24..27, code at 44, key-frame flag at 45, data
    // size at 56..59.
    byte h[]=new byte[60];
    h[22]=(byte)channels;
    for(int i=0;i<4;i++) h[24+i]=(byte)(rate>>(8*i));
    h[44]=(byte)code;
    h[45]=(byte)(keyFrames? 1: 0);
    for(int i=0;i<4;i++) h[56+i]=(byte)(dataSize>>(8*i));
    return h;
  }

  /** header, frames and the end byte: the plain file of DECODER.start, without key frames */
  static byte[] plain(int rate,int code,byte frames[])
  {
    // The data size counts the frames and the end byte, (code<<4)|3.
    return cat(header(1,rate,code,false,frames.length+1),frames,new byte[]{ (byte)((code<<4)|3) });
  }

  static byte[] cat(byte[]... parts)
  {
    ByteArrayOutputStream o=new ByteArrayOutputStream();
    for(byte p[]: parts) o.write(p,0,p.length);
    return o.toByteArray();
  }

  /** Writes the file under target/test-files and gives its name relative to the code base. */
  static String write(String name,byte bytes[]) throws Exception
  {
    File f=new File("target/test-files/"+name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(),bytes);
    return "target/test-files/"+name;
  }

  /** A MUZIP_DECODER set up as DECODER.start sets it up for a file at code with an empty codec name. */
  static MUZIP_DECODER decoder(int code,int channels)
  {
    MUZIP_DECODER d=new MUZIP_DECODER(channels);
    d.Init();
    d.Codec_Name="";
    CONFIG c=new CONFIG();
    c.mzip_compression_ratio=code;
    d.Configure(c);
    d.Reset();
    return d;
  }

  /** What a fresh MUZIP_DECODER gives for these frames, in one Decode call. */
  static short[] decode(int code,int channels,byte frames[])
  {
    MUZIP_DECODER d=decoder(code,channels);
    // At code 12 a 64-byte frame gives 768 samples, 1536 bytes, 24 per input byte, so 48 a byte
    // leaves room.
    byte out[]=new byte[frames.length*48+4096];
    int src[]={ frames.length }, dst[]={ out.length };
    d.Decode(frames,src,out,dst,new int[]{ 1 });
    short s[]=new short[dst[0]/2];
    // Little-endian 16-bit samples; the high byte keeps its sign.
    for(int i=0;i<s.length;i++) s[i]=(short)((out[2*i]&0xff)|(out[2*i+1]<<8));
    return s;
  }

  /** mu-law of the samples, as the playback v_file writes it */
  static byte[] ulaw(short s[]) throws Exception
  {
    byte au[]=new byte[s.length];
    new v_file(null).convert_wav_to_au(s,au,s.length);
    return au;
  }

  static void waitFor(String what,long ms,BooleanSupplier cond) throws Exception
  {
    long end=System.currentTimeMillis()+ms;
    while(!cond.getAsBoolean())
    {
      // Throws AssertionError, so JUnit reports a timeout as a failed test.
      if(System.currentTimeMillis()>end) throw new AssertionError("timed out waiting: "+what);
      Thread.sleep(20);
    }
  }

  /** Hands the event to the component on the event thread, as AWT does with a user's input. */
  static void dispatch(Component c,AWTEvent e) throws Exception
  {
    // invokeAndWait returns only after the handler has run, so the test sees its effects at once.
    EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
  }
}
