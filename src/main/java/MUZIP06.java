/**
 * Holds the fixed parameters and precomputed tables for an audio codec. These include error and
 * flag codes, frame and transform sizes, fixed-point scale positions, quantization tables, and
 * wavelet and upsampling filter taps, plus a static lookup that maps an info code to a text
 * string. Most fields are final instance fields derived from earlier ones: the bit limits come
 * from the byte limits, and the integer filter taps come from A or one_UPFPP. The static members
 * (error codes, decode flags, info codes and info strings) are the only ones usable without an
 * instance, and the only ones GetInfo can read. The empty constructor adds nothing beyond these
 * field initializers.
 */
class MUZIP06 {

    // Error codes
    static final int ERR_NOERR = 0, ERR_NOTINIT = 1, ERR_INVALIDPARAM = 2,
			ERR_NORESOURCE = 3, ERR_RESOURCENOTFREE = 4, ERR_INVALIDDATA = 5,
			ERR_NOINSTANCE = 6, ERR_INVALIDINSTANCE = 7, ERR_UNSUPPORTED = 8;

    // Bits in the decode flags mask
    static final int DECODE_LASTBLOCK = 1, DECODE_SKIP_TO_NEXT_KEY = 2;

    // Sample rates
    protected final int FRQ8 = 8000, FRQ11 = 11025;

    // Number of frequencies and quantizer settings for three precisions
    protected final int N_OF_FRQ8 = 54, Q_M8 = 12, N_OF_FRQ12 = 44, Q_M12 = 10,
			N_OF_FRQ15 = 36, Q_M15 = 6;

    // History size
    protected final int HISTORY_SIZE = 8;

    // Codec mode identifiers
    protected final int MZIP_1_8 = 8, MZIP_1_12 = 9, MZIP_1_15 = 10,
			MZIP_1_16 = 11, MZIP_1_24 = 12, MZIP_1_10 = 13;

    /**
     * Four entries, one per index reached by the codec identifiers CODEC_CTP03 through CODEC_CTP06
     * (0 to 3), which matches N_OF_CODECS. Unlike the neighbouring constants, this array is not
     * final, so each instance holds its own copy that can be replaced.
     */
    protected String Possible_codec[] = { "", "", "", "" };

    // Frame sizes and their LOG2 values
    protected final int SIZE_F_512 = 512, SIZE_F_256 = 256,
			LOG2512 = 9, LOG2256 = 8,
			FRAME06 = 512;

    // Size of FFT transform
    protected final int SIZE_FFT = 512;

    // Frame sizes
    protected final int SIZE_F = 256, HFRAME06 = 256;
    /**
     * FRAME06, HFRAME06 and QFRAME06 form a 512, 256, 128 series, with each value half the
     * previous one, so a quarter frame is FRAME06 >> 2.
     */
    protected final int QFRAME06 = 128;

    // LOG2 of the FFT size and that value minus one
    protected final int LOG2N = 9, LOG2NM1 = 8;

    // Source block alignment
    protected final int SRC_BLOCK_ALIGN = 2560;

    // Window size and its shift
    protected final int WIN_SIZE = 16, WIN_SHIFT = 4;

    /**
     * G_SIZE must stay equal to 1 << G_BITS, giving 8 = 2^3; changing one without the other breaks
     * that pairing.
     */
    protected final int G_SIZE = 8;
    protected final int G_BITS = 3;

    // Channel modes
    protected final int MONO = 0,STEREO = 1;

    /**
     * Consecutive values from 0, usable directly as indexes into Possible_codec.
     */
    protected final int CODEC_CTP03 = 0, CODEC_CTP04 = 1, CODEC_CTP05 = 2,
			CODEC_CTP06 = 3;

    /**
     * Equals the count of CODEC_ identifiers above and the length of Possible_codec.
     */
    protected final int N_OF_CODECS = 4;

    protected final int NORM_VALUE = 11;

    // The following values are for FFT Psy model
    protected final int C_FPP = 14,		   // decimal position in cosine table
			cos_FPP = (1 << C_FPP),	   // full cosine scale factor
			SP_LIMIT = 13000;	   // psy spreading function limit
    // spreading function table
    protected final String snwtab = "";

    /**
     * one_WLFPP works out to 4096, the value that A and the wavelet filters are scaled by.
     */
    protected final int WVL_FPP = 12,	          // decimal pos. in h01 and h11
	                one_WLFPP = (1 << WVL_FPP);	  // full wavelet scale factor
    /**
     * A works out to roughly 724.08. The (int) casts in the filter tables truncate toward zero, so
     * -A becomes -724, 2*A becomes 1448, 4*A becomes 2896 and 6*A becomes 4344.
     */
    protected final double A = one_WLFPP * 0.1767766952966369;

    // Fixed point position and scale factor
    protected final int WFPP = 14, ONEWFPP = (1 << WFPP);

    /**
     * As a Java int, MASKS06 is -32, so x & MASKS06 clears the low five bits and rounds a
     * non-negative x down to a multiple of PART_LEN + 1. For example, 100 & MASKS06 gives 96.
     * SCALE_DVDR06 below equals 1 << SHIFT06, which is 8.
     */
    protected final int PART_LEN = 31,
		        MASKS06 = 0xFFFFFFE0,
		        SCALE_DVDR = 2,
		        SHIFT06 = 3;  // quantization scale scale factor = 2^shift06

    // Number of entries in scale06
    protected final int SIZE_OF_SCALE = 54;

                        // quantization scale scale dvd_rng 
    protected final int SCALE_DVDR06 = 8;
  
                       // quantization scale factor
    protected final float SCALF06 = 30.761719f;

    //--------------------------------------------------------------------
    // Quantization scale table
    protected final int[] scale06 = { (int)( 0.10 * SCALF06),
                                      (int)( 0.25 * SCALF06),
                                      (int)( 0.50 * SCALF06),
                                      (int)( 0.75 * SCALF06),
                                      (int)( 1.00 * SCALF06),
                                      (int)( 2.00 * SCALF06),
                                      (int)( 3.00 * SCALF06),
                                      (int)( 4.00 * SCALF06),
                                      (int)( 5.00 * SCALF06),
                                      (int)( 6.00 * SCALF06),
                                      (int)( 8.00 * SCALF06),
                                      (int)( 10.00 * SCALF06),
                                      (int)( 12.00 * SCALF06),
                                      (int)( 16.00 * SCALF06),
                                      (int)( 20.00 * SCALF06),
                                      (int)( 26.00 * SCALF06),
                                      (int)( 33.00 * SCALF06),
                                      (int)( 40.00 * SCALF06),
                                      (int)( 48.00 * SCALF06),
                                      (int)( 56.00 * SCALF06),
                                      (int)( 66.00 * SCALF06),
                                      (int)( 78.00 * SCALF06),
                                      (int)( 90.00 * SCALF06),
                                      (int)( 105.00 * SCALF06),
                                      (int)( 120.00 * SCALF06),
                                      (int)( 135.00 * SCALF06),
                                      (int)( 150.00 * SCALF06),
                                      (int)( 170.00 * SCALF06),
                                      (int)( 190.00 * SCALF06),
                                      (int)( 210.00 * SCALF06),
                                      (int)( 235.00 * SCALF06),
                                      (int)( 260.00 * SCALF06),
                                      (int)( 285.00 * SCALF06),
                                      (int)( 310.00 * SCALF06),
                                      (int)( 335.00 * SCALF06),
                                      (int)( 360.00 * SCALF06),
                                      (int)( 390.00 * SCALF06),
                                      (int)( 420.00 * SCALF06),
                                      (int)( 450.00 * SCALF06),
                                      (int)( 480.00 * SCALF06),
                                      (int)( 520.00 * SCALF06),
                                      (int)( 560.00 * SCALF06),
                                      (int)( 600.00 * SCALF06),
                                      (int)( 640.00 * SCALF06),
                                      (int)( 680.00 * SCALF06),
                                      (int)( 720.00 * SCALF06),
                                      (int)( 760.00 * SCALF06),
                                      (int)( 800.00 * SCALF06),
                                      (int)( 840.00 * SCALF06),
                                      (int)( 880.00 * SCALF06),
                                      (int)( 920.00 * SCALF06),
                                      (int)( 960.00 * SCALF06),
                                      (int)( 1000.00 * SCALF06),
                                      (int)( 1040.00 * SCALF06)
	                            };
    
    protected final int N_OF_FRQM = 85; 

    // Returns the requested codec info string
    static String GetInfo(int InfoType) {
	
	// Starts as an empty string, so an InfoType matching none of the four codes still returns a
	// non-null result.
	String szRetCode = "";
	
	// The INFO_ codes are compared by value at each call. Because they are not final, reassigning
	// them changes which branch a given number selects.
	if (InfoType == INFO_SHORTNAME) {
	    szRetCode = szInfoShortName;
	}
	else if (InfoType == INFO_LONGNAME) {
	    // Returns the same shared String constant on every call for this code.
	    szRetCode = szInfoLongName;
	}
	else if (InfoType == INFO_VERSION) {
	    szRetCode = szInfoVersion;
	}
	else if (InfoType == INFO_COPYRIGHT) {
	    szRetCode = szInfoCopyright;
	}
	
	// A single exit point, whichever branch was taken.
	return szRetCode;
    } // end.
    
    /**
     * Numbered 0 to 3 in the same order as the branches in GetInfo. These codes are static but not
     * final, unlike the surrounding constants.
     */
    static int INFO_SHORTNAME = 0,
	INFO_LONGNAME = 1,
	INFO_VERSION = 2,
	INFO_COPYRIGHT = 3;
    
    /**
     * Declared static so that the static GetInfo can return them without a MUZIP06 instance.
     */
    static final String szInfoShortName = "";
    static final String szInfoLongName = "MUZIP CODEC 8,11,22 kHz MONO/STEREO";
    static final String szInfoVersion = "";
    static final String szInfoCopyright = "Copyright 1997-1999 Sample Sound Co.";
    
    // Max number of bytes per frame
    protected final int MAXBYTS24 = 64,
		        MAXBYTS16 = 64,
		        MAXBYTS15 = 68,
		        MAXBYTS12 = 84,
		        MAXBYTS10 = 102,
		        MAXBYTS08 = 128,
		        // Max number of bits per frame
		        MAXBITS24 = ((MAXBYTS24)*8),
		        MAXBITS16 = ((MAXBYTS16)*8),
		        MAXBITS15 = ((MAXBYTS15)*8),
		        MAXBITS12 = ((MAXBYTS12)*8),
		        MAXBITS10 = ((MAXBYTS10)*8),
		        MAXBITS08 = ((MAXBYTS08)*8),
		        
		        // Frame bit flags
		        LAST_FRAME_FLAG = 0x0001,
		        EMPTY_FRAME_FLAG = 0x0002,
		        TRUE_FRAME_FLAG_LEFT = 0x0004,
		        TRUE_FRAME_FLAG_RIGHT = 0x0008;
    
    protected final int N0 = 4,
                        L_INPUT = 64,
                        N_STATES = 8,
	                N_PR_STATES = 4;
    
    // Number of frequencies in the output arrays for the
    // different frequency precisions
    protected final int N_OF_FRQ8_06  = 65,
			Q_M8_06      = Q_M8,
			N_OF_FRQ12_06 = 54,
			Q_M12_06     = Q_M12,
			N_OF_FRQ15_06 = 38,
			Q_M15_06     = 8;

    // Lengths of the output arrays
    protected final int DEC_LENGTH0006 = (SIZE_FFT/4)/ 8*8,
	    		DEC_LENGTH0106 = (SIZE_FFT/4)/16*8 * 2,
			DEC_LENGTH106  = (SIZE_FFT/2)/16*8;

    // sqrt(2)/sqrt(256)
    protected final float SQR2D256 = 0.088388346f;
    // Integer version of sqrt(2) with 16 fraction bits
    protected final int ISQR2D256 = 92681;

    /**
     * KFPP gives ONEKFPP = 16384. Each composition table ends in 0, and its length matches a Q_M
     * constant: composition8_06 has 12 entries (Q_M8_06), composition12_06 has 10 (Q_M12_06) and
     * composition15_06 has 8 (Q_M15_06). Excluding the terminating 0, the entries add up to 48, 35
     * and 26. Only the array references are final, so the contents can still be written.
     */
    protected final int KFPP = 14,                // decimal position of linear prediction
			ONEKFPP = (1 << KFPP),     // full linear prediction scale factor
			UNPROC_FREQS = 1,       // quantity of not processed by psy model high freqs of SIZE_F
			
			composition8_06[] = { 1, 1, 1, 1, 1, 1, 2, 4,  8, 12, 16, 0 },
			composition12_06[] = { 1, 1, 1, 1, 1, 2, 4,  8, 16, 0 },
			composition15_06[] = { 1, 1, 2, 3, 3, 6, 10, 0 };

    /**
     * t5_pr has 16 entries and t6_pr has 8, all in the range 0 to 3. t5_symbols has 64 entries and
     * t6_symbols has 32, all of them -1, 0 or 1. t6_symbols reads as four rows of 8, each with +1
     * and then -1 four places later, shifting right by one each row. The w_bits table after them
     * gives, for each index 0 to 31, the number of bits needed to write that index; for example,
     * w_bits[5] is 3 and w_bits[16] is 5.
     */
    protected final int t5_pr [] = { 0,0,1,1,2,2,3,3,0,0,1,1,2,2,3,3 },

	   t5_symbols[] = { 1,0,0,0,-1,0,0,0,0,0,1,0,0,0,-1,0,0,1,0,0,0,-1,0,0,0,0,0,1,0,0,0,-1,0,0,1,0,0,0,-1,0,1,0,0,0,-1,0,0,0,0,0,0,1,0,0,0,-1,0,1,0,0,0,-1,0,0 },
	   
	       t6_pr[] = { 0,1,2,3,0,3,2,1 },

	       t6_symbols[] = { 1,0,0,0,-1,0,0,0,0,1,0,0,0,-1,0,0,0,0,1,0,0,0,-1,0,0,0,0,1,0,0,0,-1 };

	       // Wavelet dps
    int w_bits[] = { 0,1,2,2,3,3,3,3,4,4,4,4,4,4,4,4,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5 };

// Wavelet filters

    protected final int h01[] = {  (int) (-A), (int) (2*A), (int) (6*A), (int) (2*A), (int) (-A) },
	                h11[] =  { (int) (-2*A),  (int) (4*A),  (int) (-2*A)         },
	                h02[] =  {  (int) (-A), (int) (2*A), (int) (6*A), (int) (2*A), (int) (-A) },
	                h12[] =  { (int) (-2*A),  (int) (4*A),  (int) (-2*A)         },
	                g01[] =  { (int) (2*A),  (int) (4*A),  (int) (2*A)           },
	                g11[] =  { (int) (-A), (int) (-2*A), (int) (6*A), (int) (-2*A), (int) (-A)   },
	                g02[] =  { (int) (2*A),  (int) (4*A),  (int) (2*A)           },
	                g12[] =  { (int) (-A), (int) (-2*A), (int) (6*A), (int) (-2*A), (int) (-A)   };

    /**
     * Each length equals the entry count of the matching filter array (h01 has 5 taps, h11 has 3,
     * and so on), so these must change together with the tables. Each DEC_LENGTH value above works
     * out to 128. As a result, DEC_PARTS0006 and DEC_PARTS0106 are 1 and DEC_PARTS106 is 2.
     */
    protected final int lh01=5, lh11=3, lh02=5, lh12=3, 
		        lg01=3, lg11=5, lg02=3, lg12=5;

    // Number of decoding parts
    protected final int DEC_PARTS0006 = ((SIZE_FFT/4)/DEC_LENGTH0006),	
			DEC_PARTS0106 = ((SIZE_FFT/4)/DEC_LENGTH0106),
			DEC_PARTS106  = ((SIZE_FFT/2)/DEC_LENGTH106);

    // Table for quantization
    protected final int va_scale0006[] = { 0,1,1,2,2,3,6,8,
				       12,16,20,24,29,34,39,44,
				       51,56,62,69,77,85,95,104,
				       117,130,142,165,192,217,275,332 },			
			va_scale0106[]	  = { 0,3,6,9,12,15,18,21,24,27,30,33,
				    	       36,39,45,51,60,66,75,84,
					       93,102,114,126,141,156,171,198,
					       231,261,330,399 },
  
			va_scale106[]   = { 0,2,4,6,8,10,12,14,16,18,20,22,
				    	       24,26,28,30,34,36,40,46,
					       50,56,62,68,78,84,94,110,
					       128,144,182,220 };
    
    // Counter lengths for high quality quantization
    protected final int VA_E00 = 1, VA_E01 = 1, VA_E1  = 1;

    /**
     * The switches hold 0 or 1, the same values as OFF and ON below. The masks that follow
     * evaluate to SP_MASK = 0x7FFFF000 and IN_MASK = 0xFFF. They split a non-negative value into
     * its upper bits and its low 12 bits without overlap.
     */
    protected final int USE_VA00 = 0, USE_VA01 = 1, USE_VA1 = 1;

    // Masks for the upper and the lower 12 bits
    protected final int SP_MASK  = ~( (1 << 12) - 1 ) & 0x7FFFFFFF,
                        IN_MASK  =  ( (1 << 12) - 1 ),
			// Resolution limit of input
			RES_LIMIT=6,
			// Shift value to insure equal precision of different methods
			SHIFT_ADD=5;

    /**
     * 32 is the length of each va_scale table and equals 1 << VA_GAIN_BITS06. Any 5-bit gain index
     * therefore falls inside those tables.
     */
    protected final int VA_SCALE_SIZE06 = (31 + 1);

    /**
     * The three DVDR values (4, 3 and 2) line up with the three va_scale tables by their 0006,
     * 0106 and 106 suffixes.
     */
    protected final int VA_GAIN_BITS06 = 5,
                        DVDR0006 = 4,  // scale dynamic range reduction
	                DVDR0106 = 3,
	                DVDR106 = 2;

    /**
     * Larger than every Q_M constant in the class (the largest is 12). An array sized by Q_MMAX
     * can therefore hold the entries for any of the precisions.
     */
    protected final int Q_MMAX        = 16;
	
// Fields

int[] ih_wind = new int[SIZE_F];

    // Upsampling filter fixed point position, scale factor and lengths
    protected final int UPFPP = 13,
                        one_UPFPP = (1 << UPFPP),
                        UPH_LENGTH = 40,
                        DH_LENGTH = 40;

/**
 * Two rows of 40 taps each, matching UPH_LENGTH, with every tap scaled by one_UPFPP (8192) and
 * truncated toward zero. For example, 0.824795753112052 becomes 6756, which appears at index 20 in
 * both rows. Small taps collapse: 0.000034819138140 gives 0, and -0.000151155655443 gives -1. Both
 * rows start and end with 0.
 */
protected final int[][] h_up = new int[][] {
		    { (int) (0.000000000000000 * one_UPFPP),
	 	      (int) (0.000034819138140 * one_UPFPP),
	 	      (int) (-0.000151155655443 * one_UPFPP),
	 	      (int) (0.000375738916038 * one_UPFPP),
	 	      (int) (-0.000748446842031 * one_UPFPP),
	 	      (int) (0.001323500374287 * one_UPFPP),
	 	      (int) (-0.002170337844951 * one_UPFPP),
	 	      (int) (0.003374526516357 * one_UPFPP),
	 	      (int) (-0.005039368082118 * one_UPFPP),
	 	      (int) (0.007289334201963 * one_UPFPP),
	 	      (int) (-0.010277313919140 * one_UPFPP),
	 	      (int) (0.014199300487454 * one_UPFPP),
	 	      (int) (-0.019323655311458 * one_UPFPP),
	 	      (int) (0.026050290308613 * one_UPFPP),
	 	      (int) (-0.035036333441277 * one_UPFPP),
	 	      (int) (0.047487039264049 * one_UPFPP),
	 	      (int) (-0.065925687536328 * one_UPFPP),
	 	      (int) (0.096696989537889 * one_UPFPP),
	 	      (int) (-0.161479942603251 * one_UPFPP),
	 	      (int) (0.412397876557071 * one_UPFPP),
	 	      (int) (0.824795753112052 * one_UPFPP),
	 	      (int) (-0.201849928253877 * one_UPFPP),
	 	      (int) (0.110510845185124 * one_UPFPP),
	 	      (int) (-0.072518256288921 * one_UPFPP),
	 	      (int) (0.051139888437694 * one_UPFPP),
	 	      (int) (-0.037226104280678 * one_UPFPP),
	 	      (int) (0.027421358219923 * one_UPFPP),
	 	      (int) (-0.020202003279057 * one_UPFPP),
	 	      (int) (0.014767272505990 * one_UPFPP),
	 	      (int) (-0.010644360844379 * one_UPFPP),
	 	      (int) (0.007524474014399 * one_UPFPP),
	 	      (int) (-0.005187584789918 * one_UPFPP),
	 	      (int) (0.003465729935003 * one_UPFPP),
	 	      (int) (-0.002224596291008 * one_UPFPP),
	 	      (int) (0.001354279452816 * one_UPFPP),
	 	      (int) (-0.000764717426316 * one_UPFPP),
	 	      (int) (0.000383407056766 * one_UPFPP),
	 	      (int) (-0.000154062500000 * one_UPFPP),
	 	      (int) (0.000035452213199 * one_UPFPP),
	 	      (int) (0.0 * one_UPFPP) },

		    { (int) (0.000000000000000 * one_UPFPP),
	 	      (int) (-0.000033618477501 * one_UPFPP),
	 	      (int) (0.000145659090571 * one_UPFPP),
	 	      (int) (-0.000361287418991 * one_UPFPP),
	 	      (int) (0.000717897991545 * one_UPFPP),
	 	      (int) (-0.001265956879737 * one_UPFPP),
	 	      (int) (0.002069391897545 * one_UPFPP),
	 	      (int) (-0.003205800190140 * one_UPFPP),
	 	      (int) (0.004766969807420 * one_UPFPP),
	 	      (int) (-0.006860549836872 * one_UPFPP),
	 	      (int) (0.009614261407716 * one_UPFPP),
	 	      (int) (-0.013185064738414 * one_UPFPP),
	 	      (int) (0.017777762885776 * one_UPFPP),
	 	      (int) (-0.023682082099103 * one_UPFPP),
	 	      (int) (0.031348298341847 * one_UPFPP),
	 	      (int) (-0.041551159356098 * one_UPFPP),
	 	      (int) (0.055783274068916 * one_UPFPP),
	 	      (int) (-0.077357591629974 * one_UPFPP),
	 	      (int) (0.115342816144997 * one_UPFPP),
	 	      (int) (-0.206198938278266 * one_UPFPP),
	 	      (int) (0.824795753112052 * one_UPFPP),
	 	      (int) (0.403699856506978 * one_UPFPP),
	 	      (int) (-0.154715183258357 * one_UPFPP),
	 	      (int) (0.090647820361414 * one_UPFPP),
	 	      (int) (-0.060438049972040 * one_UPFPP),
	 	      (int) (0.042544119178065 * one_UPFPP),
	 	      (int) (-0.030647400362629 * one_UPFPP),
	 	      (int) (0.022222203607189 * one_UPFPP),
	 	      (int) (-0.016051383159177 * one_UPFPP),
	 	      (int) (0.011463157832179 * one_UPFPP),
	 	      (int) (-0.008043403256899 * one_UPFPP),
	 	      (int) (0.005511808839009 * one_UPFPP),
	 	      (int) (-0.003663771645679 * one_UPFPP),
	 	      (int) (0.002341680306000 * one_UPFPP),
	 	      (int) (-0.001420341864769 * one_UPFPP),
	 	      (int) (0.000799477308524 * one_UPFPP),
	 	      (int) (-0.000399722251122 * one_UPFPP),
	 	      (int) (0.000160225000000 * one_UPFPP),
	 	      (int) (-0.000036790032501 * one_UPFPP),
	 	      (int) (0.0 * one_UPFPP)
		    } // [] end.
};

    // clipping limit for 16-bit signed data
    protected final int MY_MAX = 32700;
    
    // Bitrate flags
    protected final int CHANGE_BITRATE  =  1,
	    KEEP_BITRATE  =  0,

    // on/off switches
    ON = 1, OFF = 0;

// Methods

    // Constructor
    MUZIP06(){  
    } // Constructor end.

} // class end.
