/*
 * Runs MuzipNS inside AppletViewer, which calls init and start on construction. Each test acts on
 * the applet by handing events to the event thread through Mzp.dispatch. It then checks the
 * applet's fields, its ring buffer fptlp.buf and its painted panel against what Mzp says the test
 * files decode to. close sends the frame a closing event, which stops and destroys the applet; it
 * runs after every test and also in the middle of tests that open a second file.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * The applet's jobs, each run as the stand-in host runs it (under X), on files the tests write.
 */
public class MuzipNSTest
{
  AppletViewer host;
  MuzipNS applet;
  /**
   * Time of the last play press; a time_StartStop_of_play[0] at or after it marks sound started by
   * that press, not by an earlier one.
   */
  long pressed;

  void open(String... params) throws Exception
  {
    host=new AppletViewer(params);
    applet=host.applet;
  }

  @After
  public void close() throws Exception
  {
    if(host!=null) Mzp.dispatch(host.frame,new WindowEvent(host.frame,WindowEvent.WINDOW_CLOSING));
  }

  void pressButton() throws Exception
  {
    Button b=applet.StartStopButton;
    Mzp.dispatch(b,new ActionEvent(b,ActionEvent.ACTION_PERFORMED,""));
  }

  void click(int id,int x,int y) throws Exception
  {
    // A drag carries BUTTON1_DOWN_MASK as the held button, while presses carry no modifiers.
    Mzp.dispatch(applet,new MouseEvent(applet,id,System.currentTimeMillis(),
                 id==MouseEvent.MOUSE_DRAGGED? MouseEvent.BUTTON1_DOWN_MASK: 0,x,y,1,false,MouseEvent.BUTTON1));
  }

  /** Presses play and gives the worker that plays. */
  Thread play() throws Exception
  {
    pressed=System.currentTimeMillis();
    pressButton();
    assertTrue(applet.playing);
    // Read right after the press, so the caller can join the worker that this press started.
    return applet.workThread;
  }

  void playsToEnd(Thread worker) throws Exception
  {
    // The file gets up to 20 s to play out; a worker still alive after that fails the test.
    worker.join(20000);
    assertFalse("worker ended",worker.isAlive());
    assertFalse("stopped again",applet.playing);
  }

  BufferedImage panel()
  {
    // Same 300x190 size as the applet in AppletViewer, painted by calling update directly instead
    // of waiting for the screen.
    BufferedImage img=new BufferedImage(300,190,BufferedImage.TYPE_INT_RGB);
    Graphics g=img.getGraphics();
    applet.update(g);
    g.dispose();
    return img;
  }

  /** The ring buffer starts with exactly these bytes and is silent after them in its first half. */
  void assertPlayed(byte expected[])
  {
    byte buf[]=applet.fptlp.buf;
    assertArrayEquals(expected,Arrays.copyOf(buf,expected.length));
    // The ring starts as zeros, so a nonzero byte past expected in the first half means bytes were
    // written beyond the decoded sound.
    for(int i=expected.length;i<applet.fptlp.half_buf_length;i++) assertEquals("byte "+i,0,buf[i]);
  }

  /** Waits until the decoder, past both halves of the ring buffer, waits for the first to play. */
  void waitForFullRing() throws Exception
  {
    Mzp.waitFor("ring buffer full",10000,
                () -> applet.fptlp.time_StartStop_of_play[0]>=pressed && applet.fptlp.n_half==1);
  }

  /** The ring buffer holds expected[from..], laid out from its start, its newest bytes over its oldest. */
  void assertRing(byte expected[],int from)
  {
    v_file f=applet.fptlp;
    // Slots from adr_in_buf to the end hold the older bytes and slots before it the newer ones.
    // With buf_length 10000 and adr_in_buf 3000, slot 3000 must hold expected[from+3000] and slot
    // 0 must hold expected[from+10000].
    for(int i=f.adr_in_buf;i<f.buf_length+f.adr_in_buf;i++)
      if(f.buf[i%f.buf_length]!=expected[from+i]) fail("ring buffer byte "+i);
  }

  /** 60 s at 8000 Hz, code 8: 937 full frames and one of 64 bytes, 120000 bytes before the end byte */
  byte[] sixtySecondFrames()
  {
    byte f[]=Mzp.frames(8,1,938,false);
    f=Arrays.copyOf(f,120000);
    // Frame 937 starts at byte 937*128 = 119936, so 64 of its bytes remain. Its header becomes
    // 0x80, which is code 8 without the 0x4 full-length flag that Mzp.frames sets for mono, so the
    // byte after it is a length byte.
    f[937*128]=(byte)0x80;
    f[937*128+1]=(byte)-65;
    return f;
  }

  @Test
  public void readsTheHeader() throws Exception
  {
    // 12800 data bytes at 8000 Hz and code 8 give 6.4 s, that is 2000 file bytes a second.
    open("FileName="+Mzp.write("header.mzp",Mzp.cat(Mzp.header(1,8000,8,false,12800),new byte[12800])));
    assertEquals(8000,applet.SamplesPerSec);
    assertEquals(12800,applet.totalSize);
    assertEquals(6.4,applet.totalTime,1e-6);
    assertEquals(6400,applet.fptlp.total_time);
  }

  @Test
  public void playsAFileToItsEnd() throws Exception
  {
    byte frames[]=Mzp.frames(8,1,10,false);
    open("FileName="+Mzp.write("play.mzp",Mzp.plain(8000,8,frames)));
    playsToEnd(play());
    assertPlayed(Mzp.ulaw(Mzp.decode(8,1,frames)));

    close();
    byte cut[]=Mzp.plain(8000,8,frames);
    // Byte 56 is the low byte of the data size frames.length+1 = 1281, which becomes 1381. Play
    // must still end and give the same sound.
    cut[56]+=100;  // the header counts 100 bytes more than the file holds
    open("FileName="+Mzp.write("cut.mzp",cut));
    playsToEnd(play());
    assertPlayed(Mzp.ulaw(Mzp.decode(8,1,frames)));
  }

  @Test
  public void stopsAndPlaysAgainFromTheStart() throws Exception
  {
    byte frames[]=sixtySecondFrames();
    byte all[]=Mzp.ulaw(Mzp.decode(8,1,frames));
    open("FileName="+Mzp.write("long.mzp",Mzp.plain(8000,8,frames)));
    Thread worker=play();
    waitForFullRing();
    Mzp.waitFor("knob moves",5000,() -> applet.fptlp.current_x>0);
    assertTrue(worker.isAlive());

    pressButton();
    assertFalse(applet.playing);
    assertEquals("sound stopped, buffer spent",-1,applet.fptlp.adr_in_buf);
    worker.join(5000);
    assertFalse(worker.isAlive());
    assertEquals(0,applet.fptlp.current_x);

    // Zeroing the ring means assertRing below can only match bytes written by the second play.
    Arrays.fill(applet.fptlp.buf,(byte)0);
    worker=play();
    waitForFullRing();
    assertRing(all,0);

    // leaving the page while playing, and coming back
    EventQueue.invokeAndWait(() -> { applet.stop(); applet.start(); });
    // stop and start, run together on the event thread, must clear playing and let the worker end.
    assertFalse(applet.playing);
    worker.join(5000);
    assertFalse(worker.isAlive());
    // A play that is stopped at once must still end its worker.
    worker=play();
    pressButton();
    worker.join(5000);
    assertFalse(worker.isAlive());
  }

  @Test
  public void playsOnThroughTheRingBufferWithoutLosingSound() throws Exception
  {
    byte frames[]=sixtySecondFrames();
    byte all[]=Mzp.ulaw(Mzp.decode(8,1,frames));
    open("FileName="+Mzp.write("ring.mzp",Mzp.plain(8000,8,frames)));
    // a ring of 1.25 s in place of 20 s, so that its halves turn over many times in a short test
    v_file f=applet.fptlp;
    f.buf_length=10000;
    f.half_buf_length=5000;
    f.buf=new byte[10000];
    Thread worker=play();
    Mzp.waitFor("sound starts",5000,() -> f.time_StartStop_of_play[0]>=pressed);
    long t0=f.time_StartStop_of_play[0];
    for(long t;(t=System.currentTimeMillis())<t0+3500;Thread.sleep(1))
    {
      // At 8000 Hz, 8-bit, the sound advances 8 bytes a millisecond. At 1300 ms, at is 10400, and
      // that byte must be in slot 400. Over 3.5 s the ring takes 28000 bytes, 2.8 turns.
      int at=(int)(t-t0)*8;
      assertEquals("byte played at "+(t-t0)+" ms",all[at],f.buf[at%10000]);
    }
    pressButton();
    worker.join(5000);
  }

  @Test
  public void seeksWithTheSlider() throws Exception
  {
    byte frames[]=sixtySecondFrames();
    byte all[]=Mzp.ulaw(Mzp.decode(8,1,frames));
    open("FileName="+Mzp.write("seek.mzp",Mzp.plain(8000,8,frames)));
    assertEquals(60000,applet.fptlp.total_time);
    click(MouseEvent.MOUSE_DRAGGED,100,105);
    // The expected times fit x-30 pixels out of a 239-pixel span over total_time. x=100 gives
    // 70*60000/239 = 17573 ms, and x=150 gives 120*60000/239 = 30125 ms, with the knob at 120.
    assertEquals(70*60000/239,applet.fptlp.startTime);
    click(MouseEvent.MOUSE_PRESSED,150,105);
    assertEquals(30125,applet.fptlp.startTime);
    assertEquals(120,applet.fptlp.current_x);

    Thread worker=play();
    waitForFullRing();
    panel();
    assertTrue("slider starts at the seek point",applet.fptlp.current_x>=120 && applet.fptlp.current_x<130);
    // The decoder skips whole pieces of its output, so the sound starts within a piece past 30125 ms.
    int a=applet.fptlp.adr_in_buf, from=-1;
    byte head[]=Arrays.copyOfRange(applet.fptlp.buf,a,a+1000);
    // Searches 3840 bytes from 30125*8 = 241000 for the start whose bytes at adr_in_buf match the
    // 1000 ring bytes there; from is then the sound index that ring slot 0 maps to.
    for(int k=30125*8;k<30125*8+3840 && from<0;k++)
      if(Arrays.equals(head,Arrays.copyOfRange(all,k+a,k+a+1000))) from=k;
    assertTrue("played from the seek point",from>=0);
    assertRing(all,from);
    pressButton();
    worker.join(5000);
  }

  @Test
  public void seekingToTheEndAndPlayingEndsLikeAnyPlay() throws Exception
  {
    open("FileName="+Mzp.write("end.mzp",Mzp.plain(8000,8,Mzp.frames(8,1,10,false))));
    // x=269 is 239 pixels in, the slider's far end, so startTime is the whole length.
    click(MouseEvent.MOUSE_PRESSED,269,105);
    assertEquals(applet.fptlp.total_time,applet.fptlp.startTime);
    playsToEnd(play());
    assertEquals(0,applet.fptlp.current_x);
  }

  @Test
  public void converts11025HzTo8000Hz() throws Exception
  {
    byte frames[]=Mzp.frames(8,1,20,false);
    open("FileName="+Mzp.write("11k.mzp",Mzp.plain(11025,8,frames)));
    playsToEnd(play());

    short decoded[]=Mzp.decode(8,1,frames);
    CONVERTER cnv=new CONVERTER(1,11025,3840);
    cnv.Init();
    short converted[]=new short[0];
    // The expected sound is rebuilt with a fresh CONVERTER fed 3584 decoded samples at a time. The
    // 9984 samples of 20 frames give about 9984*8/11 = 7261.
    for(int i=0;i<decoded.length;i+=3584)
    {
      short piece[]=Arrays.copyOfRange(decoded,i,Math.min(i+3584,decoded.length));
      int n=cnv.Convert(1,piece.length,piece);
      converted=Arrays.copyOf(converted,converted.length+n);
      System.arraycopy(piece,0,converted,converted.length-n,n);
    }
    assertEquals(decoded.length*8/11,converted.length,8);
    assertPlayed(Mzp.ulaw(converted));
    assertEquals("11 -> 8 mark",Color.green.getRGB(),panel().getRGB(233,91));
  }

  @Test
  public void playsAFileWithKeyFrames() throws Exception
  {
    byte frames[]=Mzp.frames(8,1,20,false);
    byte blocks[]=new byte[0];
    // blocks of 8, 7 and 5 frames, the last with the end byte and a pad byte
    int from=0;
    for(int n: new int[]{ 8,7,5 })
    {
      byte block[]=Arrays.copyOfRange(frames,from*128,(from+n)*128);
      from+=n;
      if(from==20) block=Mzp.cat(block,new byte[]{ (byte)0x83,0 });
      // Each block is preceded by its length as 4 little-endian bytes. The blocks are 1024, 896
      // and 642 bytes, the last with the end byte 0x83 (code 8 and 3, as in Mzp.plain) and one pad
      // byte.
      byte len[]={ (byte)block.length,(byte)(block.length>>8),0,0 };
      blocks=Mzp.cat(blocks,len,block);
    }
    // The data size is blocks.length-12 = 2562, the block bytes without the three 4-byte lengths.
    open("FileName="+Mzp.write("key.mzp",Mzp.cat(Mzp.header(1,8000,8,true,blocks.length-12),blocks)));
    playsToEnd(play());
    assertPlayed(Mzp.ulaw(Mzp.decode(8,1,frames)));
  }

  @Test
  public void playOnLoadStartsWithoutAClick() throws Exception
  {
    byte frames[]=Mzp.frames(8,1,10,false);
    open("FileName="+Mzp.write("onload.mzp",Mzp.plain(8000,8,frames)),"PlayOnLoad=yes");
    assertTrue(applet.playing);
    playsToEnd(applet.workThread);
    assertPlayed(Mzp.ulaw(Mzp.decode(8,1,frames)));
  }

  @Test
  public void imageModePlaysAndStopsOnClicksInTheArea() throws Exception
  {
    BufferedImage img=new BufferedImage(300,190,BufferedImage.TYPE_INT_RGB);
    Graphics g=img.getGraphics();
    g.setColor(Color.magenta);
    g.fillRect(0,0,300,190);
    ByteArrayOutputStream png=new ByteArrayOutputStream();
    ImageIO.write(img,"png",png);
    // The click area spans x 10..59 and y 20..49, so (30,30) is inside it and (100,100) is not.
    open("FileName="+Mzp.write("image.mzp",Mzp.plain(8000,8,Mzp.frames(8,1,100,false))),
         "PlayerImage="+Mzp.write("player.png",png.toByteArray()),"ClickAreaX=10","ClickAreaY=20","ClickAreaWidth=50",
         "ClickAreaHeight=30","GotoURL=http://localhost/next.html");
    // Toolkit images load in the background, so the test waits until the painted panel shows the
    // magenta.
    Mzp.waitFor("the panel is the image",5000,() -> panel().getRGB(150,100)==Color.magenta.getRGB());

    click(MouseEvent.MOUSE_PRESSED,100,100);
    assertFalse("a click outside does nothing",applet.playing);

    click(MouseEvent.MOUSE_PRESSED,30,30);
    assertTrue(applet.playing);
    Thread worker=applet.workThread;
    assertTrue(worker.isAlive());

    PrintStream out=System.out;
    ByteArrayOutputStream printed=new ByteArrayOutputStream();
    // The second click in the area stops play and goes to GotoURL, which AppletViewer prints.
    // System.out is captured for that click only and restored in finally.
    System.setOut(new PrintStream(printed,true));
    try { click(MouseEvent.MOUSE_PRESSED,30,30); }
    finally { System.setOut(out); }
    assertFalse(applet.playing);
    worker.join(5000);
    assertFalse(worker.isAlive());
    assertTrue(printed.toString().contains("showDocument: http://localhost/next.html"));
  }

  @Test
  public void aMissingFileShowsItsError() throws Exception
  {
    open("FileName=target/test-files/missing.mzp");
    assertEquals("File not found",applet.Error);
    EventQueue.invokeAndWait(() -> { applet.stop(); applet.start(); });
    BufferedImage p=panel();
    boolean red=false;
    // The error must survive stop and start and still be drawn; any red pixel in x 30..199, y
    // 120..131 counts.
    for(int x=30;x<200;x++) for(int y=120;y<132;y++) red|=p.getRGB(x,y)==Color.red.getRGB();
    assertTrue("Error: File not found is drawn",red);
    pressButton();
    assertFalse("nothing to play",applet.playing);
    assertEquals("File not found",applet.Error);

    close();
    open("FileName="+Mzp.write("short.mzp",new byte[30]));
    // 30 bytes are fewer than the 60-byte header that Mzp.header writes.
    assertEquals("Header not read",applet.Error);
  }
}
