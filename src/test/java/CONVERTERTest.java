import static org.junit.Assert.*;

import org.junit.Test;

public class CONVERTERTest
{
  @Test
  public void a1000HzToneStays1000HzAt8000Hz()
  {
    CONVERTER cnv=new CONVERTER(1,11025,3840);
    cnv.Init();
    short out[]=new short[20000];
    int in=0, n=0;
    while(in<2*11025)
    {
      short piece[]=new short[3584];
      for(int i=0;i<piece.length;i++,in++) piece[i]=(short)(10000*Math.sin(2*Math.PI*1000*in/11025.0));
      int len=cnv.Convert(1,piece.length,piece);
      System.arraycopy(piece,0,out,n,len);
      n+=len;
    }
    // Whole pieces of 3584 run past two seconds: 7 pieces, 25088 samples in, about 18245 out at
    // 8/11, which fits out[].
    assertEquals(in*8/11,n,20);
    // Past the filters' start, sign changes count the tone's periods: 2000 a second at 1000 Hz, less
    // the 0.23% of 8/11 being a little more than 8000/11025.
    int changes=0;
    for(int i=1001;i<9001;i++) if((out[i-1]<0)!=(out[i]<0)) changes++;
    assertEquals(2000,changes,10);
  }
}
