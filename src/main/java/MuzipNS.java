/*
 * Plays a compressed audio file streamed from the applet's code base, drawing the player panel and
 * taking the start/stop clicks. init reads a 60-byte header through a reading v_file to get the
 * size, sample rate and duration, then builds the DECODER; start adds the button or uses a player
 * image with a click area. Starting creates a worker thread whose run calls muzip.start(), while
 * fptlp is the output v_file that plays the decoded sound and draws the progress slider. The
 * fields playing, totalDownload and startTime are shared with v_file, which updates them as bytes
 * arrive and resets them when playback ends.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;


public class MuzipNS extends Applet implements Runnable {

  int max_x=299;
  int max_y=189;
  int mouse_x=0;
  int mouse_y=0;

  /**
   * With max_x at 299 the slider is 239 pixels wide, starting at x=30.
   */
  int sliderLen=max_x-60;

  DECODER muzip=null;

  Button StartStopButton;
  boolean playing=false;
  String Error="";

  Thread workThread=null;
  v_file fptlp=null;
  Anim anim=null;

  String PlayerTitle="Muzip NetStreamer";
  String FileName;

  /**
   * Decides between a clickable seek slider with a playback readout and a readout based on
   * wall-clock time.
   */
  boolean sliderAvailable=true;

  int totalDownload;
  double startTime;
  double totalTime;
  long totalSize;
  long AudSize;
  float compressionRate;

  URL codeBase=null;

  Image playerImage=null;

  Rectangle clickArea;
  URL GotoURL;

  /**
   * Filled once by init and read only there.
   */
  byte header[];
  int dwSrcSize=0;
  int SamplesPerSec=0;

  /**
   * Back buffer sized to the panel; update paints into it and then copies it to the screen in one
   * drawImage.
   */
  private Image OffscreenImage=null;
  private Graphics OffscreenGraphics=null;


  /**
   * Stops the timer object, removes the button so start can add a fresh one, and halts playback
   * and the worker thread.
   */
  public void stop() 
  {
    anim.stop();
    if(StartStopButton !=null) { remove(StartStopButton); StartStopButton =null; }
    playing=false;
    play_stop();
  }


  public void paint( Graphics g ) 
  {
    // With a player image, the image is the whole interface and nothing else is drawn.
    if(playerImage!=null) { g.drawImage(playerImage,0,0,this); return; }

    g.setColor(Color.lightGray);
    g.fill3DRect(0,0,max_x+1,max_y+1,true);

    g.setColor(new Color(0,0,128));
    g.fill3DRect(1,1,max_x-2, 20,false);
    g.setColor(Color.white);
    g.setFont( new Font("Arial",Font.BOLD|Font.ITALIC,13) );
    g.drawString(PlayerTitle,15,15);

    g.setColor( Color.black );
    g.fill3DRect( 20,40,max_x-40, 100, false );

    g.setColor( Color.darkGray );
    g.drawLine( 20,        40, max_x-20, 40 );
    g.drawLine( 20,        41, max_x-20, 41 );
    g.drawLine( 20,        40,       20, 140 );
    g.drawLine( 21,        40,       21, 140 );
    g.setColor( Color.white );
    g.drawLine( max_x-20, 40, max_x-20, 140 );
    g.drawLine( max_x-21, 41, max_x-21, 139 );
    g.drawLine(       20, 140, max_x-20, 140 );
    g.drawLine(       21, 139, max_x-21, 139 );

    g.setColor( Color.cyan );
    g.setFont( new Font("Arial",Font.PLAIN,13) );
    g.drawString( FileName, 30,60 );
    String str= Double.toString(totalTime);
    int pos_dot=str.lastIndexOf('.');
    // Keeps one decimal digit by cutting the string one place past the last dot, so "12.3456"
    // becomes "12.3".
    str=str.substring(0,pos_dot+2);
    g.drawString(str+" sec / "+(int)totalSize+" bytes", 130,60);

    if(Error.length()>0) 
    {
       g.setFont( new Font("Arial",Font.PLAIN,9) );
       g.setColor( Color.red );
       // Messages longer than 46 characters are cut to fit the display and end with "...".
       if(Error.length()>46)
         g.drawString( "Error: "+Error.substring(0,46)+"...", 30,130 );
       else
         g.drawString( "Error: "+Error, 30,130 );
    }

    // Everything below draws only in button mode; the button shows a stop square while playing and
    // a play triangle otherwise.
    if(StartStopButton !=null)
    {
      Graphics g1= StartStopButton.getGraphics();
      if(playing) 
      {
        g1.setColor( Color.black );
        g1.fillRect( 7,7,10,10 );
      } 
      else 
      {
        g1.clearRect(7,7,10,10);
        g1.setColor( new Color( 0,0,200 ) );
        int xx[]={ 8,18,8 };
        int yy[]={ 7,12,17 };
        g1.fillPolygon(xx,yy,3);
      }
      g1.dispose();


     if(playing)
     {
       g.setColor( Color.cyan );
       g.drawString("Download progress: "+totalDownload+" bytes",30,77);
     }

      if(sliderAvailable)
     {
      // Maps the slider position to seconds; at current_x 119 with total_time 5000 ms this gives
      // 119/239*5 ≈ 2.4 sec.
      float current_secs =
      (float)fptlp.current_x /sliderLen *((float)fptlp.total_time /1000);
      String s=Float.toString(current_secs);
      s=s.substring(0,s.lastIndexOf('.')+2);
      g.drawString("Playback: "+s+" sec",30,92);
     }

      // Without a slider, playback time is how long has passed since the first half-buffer started
      // playing.
      if(sliderAvailable==false && playing && startTime!=0)
      {
        String pbTime = Double.toString((System.currentTimeMillis()-startTime)/1000);
        pos_dot=pbTime.lastIndexOf('.');
        pbTime=pbTime.substring(0,pos_dot+2);
        g.drawString("Playback: "+pbTime+" sec",30,95);

      }
    
      if(sliderAvailable)
      {
        g.setColor( new Color( 0,100,100 ) );
        g.fill3DRect( 30,100,sliderLen,10,true );
        if(fptlp!=null) fptlp.show(g, max_x,max_y,0);
      }
      
      g.setColor( Color.black );
      g.fill3DRect( 150,145,max_x-20-150, 30, false );

      g.setColor( Color.darkGray );
      g.drawLine( 150,       145, max_x-20, 145 );
      g.drawLine( 151,       146, max_x-21, 146 );
      g.drawLine( 150,       145,       150, 175 );
      g.drawLine( 151,       146,       151, 174 );
      g.setColor( Color.white );
      g.drawLine( 150, 175, max_x-20, 175 );
      g.drawLine( 151, 174, max_x-21, 174 );
      g.drawLine(max_x-20, 145,   max_x-20, 175 );
      g.drawLine(max_x-21, 146,   max_x-21, 174 );

      g.setColor( Color.cyan );
      g.setFont( new Font("Arial",Font.PLAIN,9) );
      g.drawString( "Download progress: ", 155,157 );
      g.drawString( "Playback progress: ", 155,169 );

      g.setColor( new Color( 0,180,180 ) );
      g.fillRect( 240,151,7,7 );
      g.setColor( new Color( 0,255,255 ) );
      g.fillRect( 240,163,7,7 );

      // 11 kHz source is played back at 8 kHz
      if(SamplesPerSec==11025)
      {
        g.setColor( Color.green );
        g.drawString("11    8",219,95);
        g.drawLine(230,91,237,91);
        g.drawLine(237,91,235,88);
        g.drawLine(237,91,235,94);
      }
    }
  }


  public void play_stop()
  {
    if(fptlp!=null) fptlp.stop();
    if(workThread!=null && workThread.isAlive()) 
    {
      workThread.stop();
      workThread=null;
    }
  }


  /**
   * Paints into the back buffer instead of clearing the screen, so init must have created
   * OffscreenGraphics first.
   */
  public synchronized void update(Graphics g) {
        paint(OffscreenGraphics);
        g.drawImage(OffscreenImage, 0, 0, this);
  }


  public void start()
  {
    anim.start();

    // With no layout manager, the button keeps the size and position set below.
    setLayout(null);

    if(playerImage==null) 
    {
      StartStopButton=new Button();
      StartStopButton.resize(25,25);
      StartStopButton.move(20,150);
      add(StartStopButton);
    }
    show();

    // With PlayOnLoad set to yes, playback starts as if the user had clicked: a synthetic event in
    // button mode, or a click at the corner of the click area in image mode.
    String PlayOnLoad=getParameter("PlayOnLoad");
    if(PlayOnLoad!=null && PlayOnLoad.equalsIgnoreCase("yes"))
    {
      if(playerImage==null) 
      {
        action(new Event(StartStopButton,Event.MOUSE_DOWN,StartStopButton),"");
      }
      else mouseDown(null,clickArea.x,clickArea.y);
    }
  }


  /**
   * In button mode, clicks only seek on the slider; in image mode, a click in the click area
   * toggles between playing and stopped, like action.
   */
  public boolean mouseDown(Event evt, int x, int y) 
  {
    if(playerImage==null)
    {
      if(sliderAvailable==false) return true;

      // The extra pixel lets a click at x=269 set the position to exactly sliderLen, the end of
      // the track.
      Rectangle R=new Rectangle(30,100,sliderLen+1,10);
      if(R.inside(x,y)==false) return true;
      // Seeking is only allowed while stopped; the offset in pixels becomes the start offset in
      // milliseconds.
      if(playing==false)
      {
        fptlp.current_x=x-30;
        fptlp.set_startTime(x-30,sliderLen);
      }
      repaint();
      if(fptlp!=null) fptlp.show(getGraphics(),max_x,max_y,0);
      return true;
    }

    // Returning false leaves clicks outside the area to the default handling.
    if(clickArea.inside(x, y) == false)
    { 
      return false;
    }

    // A null muzip means init failed, so nothing can start.
    if (playing == false && muzip!=null) 
    {
      Error="";
      totalDownload=0;
      playing=true;
      System.out.println("workThread=new Thread(this)");
      workThread=new Thread(this);
      workThread.start();
      System.out.println("workThread.start()");
      return true;
    }

    // Stopping resets both progress counters, kills the worker thread, and in image mode opens
    // GotoURL if one was given.
    if (playing) 
    {
      playing = false;
      if(fptlp!=null) fptlp.current_x=fptlp.startTime=0;
      startTime=0;
      show();
      play_stop();
      totalDownload=0;               
      fptlp.currentTimeDecompress=0;

      if(GotoURL!=null)getAppletContext().showDocument(GotoURL);
      return true;
    }
    return false;
  }


  /**
   * Button handler: the first press starts a worker thread, the next one stops it and closes the
   * decoder's input.
   */
  public boolean action(Event evt, Object obj) 
  {
    if (playing == false && muzip!=null) 
    {
      Error="";
      totalDownload=0;
      playing=true;
      System.out.println("workThread=new Thread(this)");
      workThread=new Thread(this);
      workThread.start();
      System.out.println("workThread.start()");
      return true;
    }

    if (playing) 
    {
      playing = false;
      if(fptlp!=null) fptlp.current_x=fptlp.startTime=0;
      startTime=0;
      show();
      play_stop();
      totalDownload=0;               
      fptlp.currentTimeDecompress=0;
      try
      {
        // Errors on close are ignored, since the stream may already be closed.
        muzip.fpdat.close();
      } catch( Exception e ) { ; }
      return true;
    }
    return false;
  }


  public void run() 
  {
    // Runs the decoder on the worker thread, so the applet's event thread is never blocked by
    // decoding.
    muzip.start();
  }


  public void init() 
  {
    codeBase=getCodeBase();
    FileName=getParameter("FileName");
    if(getParameter("PlayerImage")!=null) 
    {
      playerImage=getImage(getCodeBase(),getParameter("PlayerImage"));
      prepareImage(playerImage, this);
      // Integer.parseInt throws if any of the four ClickArea parameters is absent or not a number,
      // so image mode needs all four.
      clickArea=new Rectangle(Integer.parseInt(getParameter("ClickAreaX")), 
                 Integer.parseInt(getParameter("ClickAreaY")),
                 Integer.parseInt(getParameter("ClickAreaWidth")), 
                 Integer.parseInt(getParameter("ClickAreaHeight")));
      try
      {
        // A missing or malformed GotoURL just leaves GotoURL null, so no page is opened after
        // playback.
        GotoURL = new URL(getParameter("GotoURL"));
      }
      catch( Exception e )
      {
        GotoURL=null;
      }
      System.out.println(GotoURL);
    }

    OffscreenImage = createImage(max_x+1,max_y+1);
    OffscreenGraphics = OffscreenImage.getGraphics();
    resize(max_x+1,max_y+1);
    anim = new Anim(this);

    v_file header_file=null;
    try 
    {
      // fptlp is the output side that plays sound and draws the slider; header_file is a separate
      // stream used only to read the header.
      fptlp = new v_file(this);
      header_file = new v_file(getCodeBase(),FileName,this);
    } catch( Exception e )
    {
      System.err.println( "Error .tlp fopen : "+e.toString() );
      // On failure, init returns early and muzip stays null, so clicks can never start playback
      // and paint shows the error.
      Error="File not found";
      return;
    }

    header=new byte[60];
    try
    {
      if( header_file.read( header, 0, header.length )!=header.length ) throw new Exception("short file");
    }
    catch( Exception e )
    { 
      System.err.println("fread of header: "+e.toString());
      Error="Header not read";
      return;
    }
    try { header_file.close(); } catch( Exception e ) { ; }
    header_file=null;

    // header bytes 56..59 hold the source size, little-endian
    for (int i = 0; i < 4; i++) 
    {
       // Reads from byte 59 down to 56; for bytes 56..59 equal to 0x10,0x27,0,0 the result is
       // 10000.
       dwSrcSize = (dwSrcSize << 8) + (header[59-i] & 0xff);
    }
    totalSize=((header[59]&0xff)<<24)+((header[58]&0xff)<<16)+
                  ((header[57]&0xff)<<8)+(header[56]&0xff);

    // header bytes 24..27 hold the sample rate, little-endian
    for(int i=27;i>23;i--) 
          SamplesPerSec=(SamplesPerSec<<8)|(header[i]&0xff);

    // Maps the code in header byte 44 to a size multiplier; any other code leaves coef at 0, which
    // makes both durations zero.
    int coef=0;
    switch(header[44])
    { 
       case 8:  { coef=8;  break; }
       case 9:  { coef=12; break; }
       case 10: { coef=15; break; }
       case 11: { coef=16; break; }
       case 12: { coef=24; break; }
       case 13: { coef=10; break; }
       default: ;
    }
    // Duration in ms; for totalSize 10000, coef 8 and 8000 samples/s this is 1000*10000*8/16000 =
    // 5000 ms, and totalTime is 5.0 sec.
    fptlp.total_time=(int)((float)(1000*totalSize*coef)/(SamplesPerSec*2));
    totalTime=(float)totalSize*coef/(SamplesPerSec*2);
    muzip = new DECODER(this);

    // Start and stop make their own threads, so this one is only used if play_stop is called
    // before any start.
    workThread=new Thread(this);
  }


  /**
   * Dragging seeks only while stopped and with no error, and only inside the slider's 239-pixel
   * track.
   */
  public boolean mouseDrag(Event evt, int x, int y) 
  {
    if(playing) return true;
    if(Error.length()!=0 ) return true;
    mouse_x= x;
    mouse_y= y;
    Rectangle R=new Rectangle(30, 100, sliderLen, 10);
    if(R.inside(x, y)) mouseDown(evt, x, y);
    return true;
  }


}
