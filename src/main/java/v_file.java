/*
 * Handles the streamed input file and the audio output for the player. One constructor opens a URL
 * stream that read fills in full blocks while counting bytes into the parent's download total. The
 * other prepares output: write turns 16-bit little-endian PCM into 8-bit samples in a two-half
 * ring buffer played by the sound player, sleeping so the decoder stays one half ahead of
 * playback. close flushes the last part, waits for it to finish and resets the player's shared
 * state, and show draws the download and playback bars from timestamps taken when playback starts
 * and stops.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.io.InputStream;
import java.net.URL;

import sun.audio.AudioData;
import sun.audio.AudioPlayer;
import sun.audio.ContinuousAudioDataStream;

class v_file 
{
  InputStream stream_from_Internet=null;

  boolean wav_file=false;
  boolean file_is_open=false;

  /**
   * Each half holds 80000 one-byte samples, ten seconds at the 8 samples per millisecond that all
   * timing here assumes.
   */
  int buf_length=160000; 
  int half_buf_length=buf_length/2;
  /**
   * Index of the half not being filled; the fill limit is buf_length - n_half*half_buf_length,
   * which is 80000 when n_half is 1 and 160000 when it is 0.
   */
  int n_half=1;
  byte buf[]=new byte[buf_length];

  boolean first_start=true;
  int adr_in_buf=0;
  long next_start;

  /**
   * Start time and expected end time of playback in ms; show moves the slider only between the
   * two.
   */
  long time_StartStop_of_play[]=new long[2];

  ContinuousAudioDataStream audio_data_stream=null;

  int total_time;
  int piece_for_show=30000;

  boolean unknown_total_time;                
  int currentTimeDecompress;
  int current_x=0;
  int startTime=0;
  MuzipNS parent;

  /**
   * Setting adr_in_buf to -1 makes the next write call init, so a restart begins a new stream from
   * the first half.
   */
  void stop() 
  {
   time_StartStop_of_play[1]=System.currentTimeMillis();
   AudioPlayer.player.stop(audio_data_stream);
   adr_in_buf=-1;
  }

        // Converts 16-bit PCM samples to 8-bit mu-law samples
        void convert_wav_to_au(short[] WavFrame, byte[] AuFrame,int len)
        { 
          int i, sig, ex, tmp, out;
          float f;

          for(i=0;i<len;i++)
  	  { tmp=WavFrame[i];
	    sig=(tmp<0)? -1: 1;
	    // Example: an input of 0 becomes 132, which is 8 bits long, so ex is 8, f is 0.515625 and
	    // out is 64-128-16+335 = 255; full-scale positive gives 128 and full-scale negative gives
	    // 0.
	    tmp=((Math.abs(tmp)>32635)?
		        32635: Math.abs(tmp))+132;
	    f=tmp;
	    ex=0;
	    while (tmp != 0) {tmp>>=1; ex++;}
	    f /= 1<<ex;
	    out=(sig*64)-(16*ex)-(int)(32*f)+335;
	    AuFrame[i]= (byte)(out & 0xff);           
          }
          for(i=len;i<WavFrame.length;i++) AuFrame[i]=0;
        }

  void close()
  throws Exception
  {
    file_is_open=false;
    if(wav_file)
    {
      try
      { int old_n_half;
        // Zeroes the rest of the half being filled, so the player does not repeat old samples
        // after the last real ones.
        for(int i=adr_in_buf;i<buf_length-n_half*half_buf_length;i++) buf[i]=0;
        if(first_start == true)
        { AudioData audio_data = new AudioData(buf);
          audio_data_stream = new ContinuousAudioDataStream(audio_data);
          AudioPlayer.player.start(audio_data_stream);
          first_start = false;
          long currentTime=System.currentTimeMillis();
          time_StartStop_of_play[0]=currentTime;
          next_start=currentTime + (adr_in_buf)/8;
          time_StartStop_of_play[1]=next_start;
          adr_in_buf=-1;
          // Playback never reached a full half, so only adr_in_buf samples are played: that many
          // eighths of a millisecond of sleep, then stop.
          Thread.sleep(next_start-currentTime);
          AudioPlayer.player.stop(audio_data_stream);
        }
        else 
        { long currentTime=System.currentTimeMillis();
          // old_n_half*half_buf_length is the start of the half being filled, so the delay covers
          // the half already queued plus the part written into this one.
          old_n_half=(n_half+1)%2;
          long delay=(next_start - currentTime)+
                     (adr_in_buf-old_n_half*half_buf_length)/8;
          next_start+=((adr_in_buf-old_n_half*half_buf_length)/8);
          time_StartStop_of_play[1]=next_start;
          adr_in_buf=-1;
          if(delay>0) Thread.sleep(delay);
          AudioPlayer.player.stop(audio_data_stream);
        }
        // Resets the parent's playback state so the next click starts from the beginning.
        parent.playing=false;
        parent.totalDownload=0;
        current_x=0;
        startTime=0;
        currentTimeDecompress=0;
        parent.startTime=0.0;
        if(parent.fptlp!=null) parent.fptlp.stop();
        if(parent.GotoURL!=null)
          parent.getAppletContext().showDocument(parent.GotoURL);
        if(parent.workThread!=null && parent.workThread.isAlive()) 
        {
          parent.workThread.stop();
          parent.workThread=null;
        }
      }
      catch (Exception e) 
      { throw new Exception(e.toString());
      }
    }
    // Closes the input stream only if this object opened one.
    if(stream_from_Internet!=null) stream_from_Internet.close();
  }

  v_file(MuzipNS par) 
  throws Exception
  {
    // Output object: init sets up the ring buffer, and unknown_total_time stays true until the
    // first show.
    file_is_open=true;
    wav_file=true;
    unknown_total_time=true;
    parent=par;
    init();
  }

  v_file(URL CodeBase, String name, MuzipNS par) 
  throws Exception
  { 
    parent=par;
    URL soundURL=null;
    wav_file=false;
    try
    {
      soundURL = new URL(CodeBase,name);
      System.out.println(" v_file"+soundURL.toString()+name);
      stream_from_Internet=soundURL.openStream();
    }
    catch( Exception e )
    { 
      throw new Exception(soundURL+e.toString());
    }
  }

  int read(byte [] InBuffer,int off,int len) 
  throws Exception
  { int total_read=0,len_tmp=0;
    try
    { int adr_in_InBuffer=off;
      while(total_read<len) 
      { len_tmp=stream_from_Internet.read(InBuffer,adr_in_InBuffer,len-total_read);
        // Loops because one stream read may return fewer bytes; -1 is returned only when the
        // stream ends before any byte of this call.
        if(len_tmp==-1) { if(total_read==0) total_read=-1; break; }
        adr_in_InBuffer+=len_tmp;
        total_read+=len_tmp;
      }
      if(total_read>0) parent.totalDownload+=total_read;
    }
    catch( Exception e )
    { 
      System.out.println("InBuffer.length="+InBuffer.length+" total_read="+total_read+" off="+off+" len="+len+" len_tmp="+len_tmp);
      throw new Exception(e.toString());
    } 
    return total_read;
  }

  void set_startTime(int Mouse_x,int slider_len)
  {
      // Converts a pixel offset into ms: 119 px of 239 on a 5000 ms track gives 2489.
      startTime=Mouse_x*total_time/slider_len;
  }

  // Fills a two-half ring buffer; playback starts once the first half is full
  void write(byte [] inp_buf,int off,int inp_len) 
  throws Exception
  { 
     // Two input bytes make one sample, so len counts samples and also the output bytes.
     int len=inp_len/2;
     if(wav_file)
     {
     if(adr_in_buf<0) init();
     if(len>=0) 
     {
       // Each 8 samples add one millisecond of decoded time.
       currentTimeDecompress+=(len/8);
       short [] Wav_buf= new short[len];
       byte [] Au_buf=new byte[len];
       int i=0, j=0;
       while(i<inp_len) 
		Wav_buf[j++] =(short)((inp_buf[off+i++]&0xff)|
                              (inp_buf[off+i++]<<8&0xff00));
       convert_wav_to_au(Wav_buf,Au_buf,len);
       try
       { int len_tmp=buf_length-n_half*half_buf_length-adr_in_buf;
         // len_tmp is the space left in the current half; a positive delta_len is the overflow
         // that goes at the start of the next half.
         int delta_len=len-len_tmp;                                        
         if(delta_len<0)
         { System.arraycopy(Au_buf,0,buf,adr_in_buf,len); 
           adr_in_buf+=len;
           return;
         }
         System.arraycopy(Au_buf,0,buf,adr_in_buf,len_tmp);
         adr_in_buf=n_half*half_buf_length;
         n_half=(n_half+1)%2;
         if(delta_len==0)System.out.println(" adr_in_buf="+adr_in_buf+" delta_len="+delta_len);
         if(first_start == true)
         { parent.startTime=System.currentTimeMillis();
           AudioData audio_data = new AudioData(buf);
           audio_data_stream = new ContinuousAudioDataStream(audio_data);
           AudioPlayer.player.start(audio_data_stream);
           first_start = false;
           long currentTime=System.currentTimeMillis();
           time_StartStop_of_play[0]=currentTime;
           // Example: with adr_in_buf 79000 and len 2000, 1000 samples finish the first half,
           // playback starts and the second half is due in (80000+1000)/8 = 10125 ms.
           next_start=currentTime + (half_buf_length+delta_len)/8;
         }
         else
         { long currentTime=System.currentTimeMillis();
           long delay=next_start - currentTime;
           // Each later half is due one half-buffer, 10000 ms, after the previous one.
           next_start+=(half_buf_length/8); 
           // Blocks the decoder, before the rest of the piece goes in, so it never overwrites the
           // half still being played.
           if(delay>0) Thread.sleep(delay);
         }
         if(delta_len>0) 
         { System.arraycopy(Au_buf,len_tmp,buf,adr_in_buf,delta_len);
           adr_in_buf+=delta_len;
         }
       }
       catch (Exception e) 
       { throw new Exception(e.toString());
       }
       }
       else{currentTimeDecompress-=(len/8);}

     }

  }

  void show( Graphics g,int max_x,int max_y,int y_string )
  {
    unknown_total_time=false;

    if(parent.playing)
    { g.setColor( new Color( 0,180,180 ) );
      // Download bar width is the fraction of bytes received times sliderLen; 5000 of 10000 bytes
      // fills 119 px.
      g.fill3DRect(30,100,
             (int)((float)parent.totalDownload/parent.totalSize*parent.sliderLen),10,true);
    }

    g.setColor( Color.cyan );
    if(time_StartStop_of_play[0]!=0)
    {
      long currentTime = System.currentTimeMillis();
      if( (currentTime > time_StartStop_of_play[0])&& 
                   (currentTime < time_StartStop_of_play[1]))
           current_x=(int)((currentTime-
             time_StartStop_of_play[0]+startTime)*parent.sliderLen /total_time);
    }
    g.fill3DRect( 30,102, Math.min(parent.sliderLen, 
                                                  current_x), 6, true ); 

    g.setColor( Color.lightGray);
    // The 8-pixel thumb is centred on the position and kept within the track.
    g.fill3DRect(Math.min(current_x,parent.sliderLen)-4+30,97,8,16,true);

  }

  void init()
  {
    adr_in_buf=0;
    n_half=1;
    first_start=true;
    time_StartStop_of_play[0]=0;
    // Long.MAX_VALUE as the end time lets show move the slider until a stop or close sets the real
    // end.
    time_StartStop_of_play[1]=Long.MAX_VALUE;
    currentTimeDecompress=0;
  }


}
