/*
 * Checks MUZIP_DECODER in three ways: against an exact floating-point DFT, against the number of
 * samples each compression code yields, and while it is fed in 2560-byte pieces with the unread
 * bytes carried into the next call. Configure must refuse codes 7 and 14.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * The decoder's transform, its compression codes and its byte counting, through its own methods.
 */
public class MUZIP_DECODERTest
{
  @Test
  public void fft128iGivesTheDftScaledDown()
  {
    MUZIP_DECODER d=new MUZIP_DECODER(1);
    d.Init();
    Random r=new Random(1);
    int re[]=new int[128], im[]=new int[128];
    for(int i=0;i<128;i++) { re[i]=r.nextInt(2000)-1000; im[i]=r.nextInt(2000)-1000; }
    // scl is an out-parameter that comes back holding the power of two by which the transform
    // divided its output, so each bin is compared with the exact DFT divided by 2 to the scl,
    // within 6.
    int re0[]=re.clone(), im0[]=im.clone(), scl[]=new int[1];
    d.fft128i(re,im,scl);
    for(int k=0;k<128;k++)
    {
      double sr=0, si=0;
      for(int n=0;n<128;n++)
      {
        double a=-2*Math.PI*n*k/128;
        sr+=re0[n]*Math.cos(a)-im0[n]*Math.sin(a);
        si+=re0[n]*Math.sin(a)+im0[n]*Math.cos(a);
      }
      assertEquals("re "+k,sr/(1<<scl[0]),re[k],6);
      assertEquals("im "+k,si/(1<<scl[0]),im[k],6);
    }
  }

  @Test
  public void eachCodeDecodesItsFrames()
  {
    for(int code=8;code<=13;code++)
    {
      int frame=(code==12)? 768: 512;
      // The first frame yields half a frame of samples and each later frame a whole one, so 10
      // mono frames at code 8 give 256+9*512 = 4864 samples.
      assertEquals("code "+code,frame/2+9*frame,Mzp.decode(code,1,Mzp.frames(code,1,10,false)).length);
    }
    MUZIP_DECODER d=Mzp.decoder(8,1);
    CONFIG c=new CONFIG();
    for(int code: new int[]{ 7,14 })
    {
      c.mzip_compression_ratio=code;
      assertEquals(MUZIP06.ERR_UNSUPPORTED,d.Configure(c));
    }
  }

  /** Decodes as DECODER.start does without key frames: 2560-byte pieces, the unread rest carried over. */
  int decodeInPieces(int channels,byte data[])
  {
    MUZIP_DECODER d=Mzp.decoder(8,channels);
    byte buf[]=new byte[2560], out[]=new byte[7680];
    int rem=0, pos=0, samples=0, src[]=new int[1], dst[]=new int[1];
    while(pos<data.length || rem>0)
    {
      int n=Math.min(2560-rem,data.length-pos);
      System.arraycopy(data,pos,buf,rem,n);
      pos+=n;
      // src goes in holding the bytes available and comes back holding those consumed, so
      // rem+n-src[0] bytes stay unread and are moved to the front of buf for the next call.
      src[0]=rem+n;
      dst[0]=out.length;
      assertEquals(0,d.Decode(buf,src,out,dst,new int[]{ 0 }));
      samples+=dst[0]/2;
      rem=rem+n-src[0];
      System.arraycopy(buf,src[0],buf,0,rem);
    }
    return samples;
  }

  @Test
  public void framesWithALengthByteAreCountedWhole()
  {
    // Odd frames carry a length byte, yet the count is the same as for full-length frames: half a
    // frame, then 59 whole ones per channel.
    assertEquals(256+59*512,decodeInPieces(1,Mzp.frames(8,1,60,true)));
    assertEquals(2*(256+59*512),decodeInPieces(2,Mzp.frames(8,2,60,true)));
  }
}
